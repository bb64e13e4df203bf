/*
 * Base helper holding an injected NavigationService, extended by ReadWriteOperationsHelper.
 */
package com.sytanix.util;

import com.sytanix.nativeui.NavigationService;

import javax.inject.Inject;

public class ReadOnlyOperationsHelper {
    @Inject
    public NavigationService navigationService;
}
