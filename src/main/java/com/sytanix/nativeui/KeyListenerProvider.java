/*
 * Holds only a Keyboard set by injection; it has no methods.
 */
package com.sytanix.nativeui;

import javax.inject.Inject;

public class KeyListenerProvider {
    public KeyListenerProvider() {
    }

    @Inject
    Keyboard keyboard;

}
