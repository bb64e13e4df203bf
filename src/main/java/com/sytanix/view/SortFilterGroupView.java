/*
 * Makes a group of SortFilterItemView children behave as single-choice radio options. Each item
 * child added through addView is kept in a list, and its content layout gets a click listener. A
 * click checks the clicked item, unchecks the others, refreshes each item's text colors and
 * reports the clicked item to the group listener. setSortFilterGroupListener has to be called
 * before any item can be clicked, because the click handler calls the listener unconditionally.
 */
package com.sytanix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SortFilterGroupView extends SortFilterBaseView {

    private ArrayList<SortFilterItemView> items = new ArrayList<>();
    private SortFilterGroupListener listener;

    public SortFilterGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortFilterGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SortFilterGroupView(Context context) {
        super(context);
    }

    @Override
    public void addView(final View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Only direct children that are SortFilterItemView are tracked; any other child is added
        // without a listener.
        if (child instanceof SortFilterItemView) {
            SortFilterItemView item = (SortFilterItemView) child;
            items.add(item);
            item.contentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (SortFilterItemView item : items) {
                        item.setChecked(item.contentLayout == view);
                        setTextColorForState(item.additionalInfoView, item.radioButton);
                        if (item.contentLayout == view) {
                            listener.onItemSelected(item);
                        }
                    }
                }
            });
        }
    }

    public void setSortFilterGroupListener(SortFilterGroupListener listener) {
        this.listener = listener;
    }

    public interface SortFilterGroupListener {

        void onItemSelected(SortFilterItemView item);

    }
}
