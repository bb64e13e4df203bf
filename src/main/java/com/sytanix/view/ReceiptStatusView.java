package com.sytanix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sytanix.R;

/**
 * The status indicator of a receipt row (receipt_status_indicator). It holds the layouts that
 * ExpenseMasterBinder inflates into it, one per display state; the comment on each field names the
 * state the binder shows it for. A layout of an animated state has an ImageView animatedView
 * whose drawable and background are AnimationDrawables.
 */
public class ReceiptStatusView extends FrameLayout {

    /** OK_DONE, and any state not otherwise mapped. */
    public int doneStatusLayout = R.layout.status_indicator_done;
    /** PERMANENT_ERROR. */
    public int unrecoverableStatusLayout = R.layout.status_indicator_permanent_error;
    /** IN_PROGRESS (animated). */
    public int pendingStatusLayout = R.layout.status_indicator_in_progress;
    /** TEMPORARY_FAILURE (animated). */
    public int temporaryFailureStatusLayout = R.layout.status_indicator_temporary_failure;
    /** RECOVERABLE_ERROR. */
    public int recoverableErrorStatusLayout = R.layout.status_indicator_recoverable_error;
    /** EXPORTED. */
    public int completedStatusLayout = R.layout.status_indicator_exported;
    /** A checked row, whatever its state. */
    public int checkedStatusLayout = R.layout.status_indicator_checked;

    public ReceiptStatusView(Context context) {
        super(context);
    }

    public ReceiptStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReceiptStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
