/*
 * Hands the widget host a new receipt row factory, bound to the application context, on each
 * request.
 */
package com.sytanix.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetReceiptViewsFactory(getApplicationContext());
    }
}
