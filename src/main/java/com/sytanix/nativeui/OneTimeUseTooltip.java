/*
 * Shows an action bar tooltip until the user touches an overlay once. It stores that touch in
 * SharedPreferences under a key built from the tooltip id, so that tooltip is not shown again.
 */
package com.sytanix.nativeui;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import javax.inject.Inject;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static java.util.Locale.getDefault;

public class OneTimeUseTooltip {

    @Inject public SharedPreferences sharedPreferences;
    /**
     * Set on each showTooltip call and used to build the key; -1 before the first call.
     */
    int tooltipId = -1;

    @Inject ActionBarToolTip mActionBarToolTip;

    public final void showTooltip(View menuView, String viewTitle, Class viewClass, int tooltipId, final View parentView, boolean showRight) {

        this.tooltipId = tooltipId;
        final String dismissedPreferenceKey = getDismissedPreferenceKey();

        // A missing key reads as true, so a tooltip shows until its key is stored as false.
        // parentView becomes a visible overlay, and its first touch dismisses the tooltip.
        if(sharedPreferences.getBoolean(getDismissedPreferenceKey(), true) && menuView != null) {

            mActionBarToolTip.showToolTip(menuView, viewTitle, viewClass, tooltipId, showRight);
            parentView.setVisibility(VISIBLE);

            parentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The key is the one of this tooltip, even when another was shown since.
                    sharedPreferences.edit().putBoolean(dismissedPreferenceKey, false).apply();
                    mActionBarToolTip.hideToolTip();
                    parentView.setVisibility(GONE);
                    view.performClick();
                    return false;
                }
            });

        }

    }

    public final String getDismissedPreferenceKey() {

        // For example, tooltipId 7 gives Tooltip-dismissed-7 in a locale with Western digits.
        return String.format(getDefault(), "Tooltip-dismissed-%d", tooltipId);
    }


}
