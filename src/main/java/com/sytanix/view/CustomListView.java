package com.sytanix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The list of receipt_list_fragment: a ListView that also reports a tap that lands on no row, for
 * example on the empty area below the last row.
 */
public class CustomListView extends ListView {

    private OnNoItemClickListener onNoItemClickListener;

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setOnNoItemClickListener(OnNoItemClickListener listener) {
        this.onNoItemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // Only the end of a tap counts, and only where no row (header, divider or expense) lies.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && onNoItemClickListener != null
                && pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
            onNoItemClickListener.onNoItemClick();
        }
        return handled;
    }

    public interface OnNoItemClickListener {
        void onNoItemClick();
    }
}
