/*
 * Supplies the AppWidgetManager for dependency injection, looking it up from the injected Context
 * on each get() call.
 */
package com.sytanix.util;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import javax.inject.Inject;
import javax.inject.Provider;

public class AppWidgetManagerProvider implements Provider<AppWidgetManager> {

    @Inject
    Context context;

    @Override
    public AppWidgetManager get() {
        return AppWidgetManager.getInstance(context);
    }

}
