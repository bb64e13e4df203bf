/*
 * Shows one tooltip that points at a toolbar item, and removes it again. showToolTip finds the
 * toolbar from the menu view's root and picks an anchor child. It then finds the tooltip layout in
 * the same window and keeps the created view in tooltipView, the same field hideToolTip reads and
 * clears. Whenever a lookup fails, showToolTip returns without showing anything.
 */
package com.sytanix.nativeui;

import android.view.View;
import android.view.ViewGroup;

import com.sytanix.R;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

public final class ActionBarToolTip {

    /**
     * The tooltip this instance owns, or null. It is package-visible and shared by both methods.
     */
    ToolTipView tooltipView;

    void showToolTip(View menuView, String viewTitle, Class viewClass, int textResId, boolean showRight) {
        View rootView = menuView.getRootView();
        if (rootView == null) {
            return;
        }
        ViewGroup toolbar = (ViewGroup) rootView.findViewById(R.id.activity_toolbar);
        if (toolbar == null || toolbar.getChildCount() == 0) {
            return;
        }

        // anchor on the first toolbar child matching the content description and/or the class
        View anchorView = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The description is compared with its own CharSequence equals, and the class test
            // needs the exact class, so a subclass of viewClass is not matched.
            if (child.getContentDescription() != null && child.getContentDescription().equals(viewTitle)
                    && child.getClass().equals(viewClass)) {
                anchorView = child;
            } else if (child.getContentDescription() != null && child.getContentDescription().equals(viewTitle)) {
                anchorView = child;
            } else if (child.getClass().equals(viewClass)) {
                anchorView = child;
            }
            if (anchorView != null) {
                break;
            }
        }
        if (anchorView == null) {
            return;
        }

        ToolTipRelativeLayout toolTipLayout = (ToolTipRelativeLayout) anchorView.getRootView()
                .findViewById(R.id.activity_main_tooltipRelativeLayout);
        if (toolTipLayout == null) {
            return;
        }

        ToolTip toolTip = new ToolTip();
        toolTip.withText(textResId);

        // Only one tooltip exists at a time. An earlier one that is no longer on screen is removed
        // and forgotten before a new one is made.
        if (tooltipView != null) {
            // a tooltip that is still visible stays
            if (tooltipView.isShown()) {
                return;
            }
            tooltipView.remove();
            tooltipView = null;
        }

        // build the tooltip view and add it to the layout, pointing at the anchor
        tooltipView = toolTipLayout.showToolTipForView(toolTip, anchorView);
        // A click removes the tooltip view but leaves tooltipView pointing at it. Only hideToolTip
        // or a later showToolTip clears the field.
        tooltipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
            @Override
            public void onToolTipViewClicked(ToolTipView clickedView) {
                clickedView.remove();
            }
        });
    }

    /**
     * Removes the tooltip only if it is on screen, but always drops the reference, so the next
     * showToolTip builds a fresh one.
     */
    void hideToolTip() {
        if (tooltipView != null) {
            if (tooltipView.isShown()) {
                tooltipView.remove();
            }
            tooltipView = null;
        }
    }

}
