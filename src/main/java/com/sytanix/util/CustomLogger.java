package com.sytanix.util;

import android.app.Application;

import javax.inject.Inject;

import roboguice.util.LnImpl;

/**
 * The app's logger behind roboguice's Ln: tagged with the package name, verbose in debuggable
 * builds and from INFO up otherwise, as RoboGuice's own implementation does it.
 */
public class CustomLogger extends LnImpl {

    @Inject
    public CustomLogger(Application application) {
        super(application);
    }
}
