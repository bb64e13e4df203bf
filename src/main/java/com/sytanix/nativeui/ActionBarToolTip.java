package com.sytanix.nativeui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanix.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

/**
 * Places one tooltip in the activity's tooltip layout, anchored to a toolbar child. It returns
 * without showing anything whenever a view it needs is absent.
 */
public final class ActionBarToolTip {

    /**
     * The last tooltip view added, or null after hideToolTip.
     */
    com.nhaarman.supertooltips.c tooltipView;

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
            // All three branches assign the same child and the loop stops at the first hit. A
            // child matching only the class therefore wins over a later child matching both. Class
            // equality is exact, and a null viewTitle matches no description.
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

        // Looked up from the anchor's root view, which must contain a layout with this id.
        ToolTipRelativeLayout toolTipLayout = (ToolTipRelativeLayout) anchorView.getRootView()
                .findViewById(R.id.activity_main_tooltipRelativeLayout);
        if (toolTipLayout == null) {
            return;
        }

        com.nhaarman.supertooltips.b toolTip = new com.nhaarman.supertooltips.b();
        toolTip.b = textResId;
        toolTip.a = null;

        // At most one tooltip is kept. A shown one blocks the new request, while a hidden one is
        // replaced.
        if (tooltipView != null) {
            // a tooltip that is still visible stays
            if (tooltipView.isShown()) {
                return;
            }
            tooltipView.b();
            tooltipView = null;
        }

        // build the tooltip view, inflating the left or right pointing layout
        com.nhaarman.supertooltips.c toolTipView = new com.nhaarman.supertooltips.c(toolTipLayout.getContext());
        toolTipView.c = toolTip;
        toolTipView.d = anchorView;
        int layoutId = showRight ? com.nhaarman.supertooltips.a.b.tooltip_right
                : com.nhaarman.supertooltips.a.b.tooltip_left;
        toolTipView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        toolTipView.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(toolTipView.getContext()).inflate(layoutId, toolTipView, true);
        toolTipView.a = (ViewGroup) toolTipView.findViewById(com.nhaarman.supertooltips.a.a_2.tooltip_contentholder);
        toolTipView.b = (TextView) toolTipView.findViewById(com.nhaarman.supertooltips.a.a_2.tooltip_contenttv);
        toolTipView.setOnClickListener(toolTipView);
        toolTipView.getViewTreeObserver().addOnPreDrawListener(toolTipView);
        if (toolTipView.c.a != null) {
            toolTipView.b.setText(toolTipView.c.a);
        } else if (toolTipView.c.b != 0) {
            toolTipView.b.setText(toolTipView.c.b);
        }
        toolTipView.a();
        toolTipLayout.addView(toolTipView);

        tooltipView = toolTipView;
        tooltipView.setOnToolTipViewClickedListener(new com.nhaarman.supertooltips.c.a() {
            @Override
            public void a(com.nhaarman.supertooltips.c clickedView) {
                clickedView.b();
            }
        });
    }

    /**
     * May be called when nothing is shown; the reference is always cleared.
     */
    void hideToolTip() {
        if (tooltipView != null) {
            if (tooltipView.isShown()) {
                tooltipView.b();
            }
            tooltipView = null;
        }
    }

}
