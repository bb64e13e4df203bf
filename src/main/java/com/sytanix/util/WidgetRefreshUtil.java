/*
 * Pushes updates to the large home-screen widgets. Both methods get HoneycombLargeWidgetUtil from
 * the RoboGuice injector and look up the ids of widgets backed by
 * HoneycombPlusLargeWidgetProvider. notifyWidgetDataChanged only tells the expense list its data
 * changed, while refreshWidgets hands the ids to updateWidget for a full update.
 */
package com.sytanix.util;

import android.content.ComponentName;
import android.content.Context;

import com.sytanix.R;
import com.sytanix.widget.HoneycombLargeWidgetUtil;
import com.sytanix.widget.HoneycombPlusLargeWidgetProvider;

import roboguice.RoboGuice;

public final class WidgetRefreshUtil
{
  public static void notifyWidgetDataChanged(Context context)
  {
    HoneycombLargeWidgetUtil instance = RoboGuice.getInjector(context).getInstance(HoneycombLargeWidgetUtil.class);
    // This package-name-and-class-name ComponentName names the same provider as the
    // context-and-class form used in refreshWidgets.
    int[] appWidgetIds = instance.appWidgetManager.getAppWidgetIds(new ComponentName(instance.context.getPackageName(),
      HoneycombPlusLargeWidgetProvider.class.getName()));
    // The notify call is skipped when no widget of this provider exists. Otherwise, only the
    // collection view large_widget_expense_list is told that its data changed.
    if (appWidgetIds != null && appWidgetIds.length > 0) {
      instance.appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.large_widget_expense_list);
    }
  }
  
  /**
   * Calls updateWidget even when no widget ids are found. Always returns true.
   */
  public static boolean refreshWidgets(Context context)
  {
    HoneycombLargeWidgetUtil instance = RoboGuice.getInjector(context).getInstance(HoneycombLargeWidgetUtil.class);
    int[] appWidgetIds = instance.appWidgetManager.getAppWidgetIds(new ComponentName(instance.context,
      HoneycombPlusLargeWidgetProvider.class));
    instance.updateWidget(instance.context, instance.appWidgetManager, appWidgetIds);
    return true;
  }
}
