/*
 * Holds only a Context set by injection; it has no methods.
 */
package com.sytanix.nativeui;

import android.content.Context;

import javax.inject.Inject;

public class RemoteViewsProvider {
    @Inject
    public Context context;
}
