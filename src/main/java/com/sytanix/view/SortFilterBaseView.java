package com.sytanix.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sytanix.R;

/**
 * Vertical base layout of the sort and filter group and item views.
 */
public class SortFilterBaseView extends LinearLayout {

    public SortFilterBaseView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public SortFilterBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public SortFilterBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    /**
     * Colours the additional info of an item by its radio button: highlighted while checked,
     * secondary text otherwise.
     */
    protected final void setTextColorForState(TextView infoView, RadioButton radioButton) {
        if (infoView != null && radioButton != null) {
            int colorId = radioButton.isChecked() ? R.color.sytanix_blue : R.color.text_positive_secondary;
            infoView.setTextColor(ContextCompat.getColor(getContext(), colorId));
        }
    }
}
