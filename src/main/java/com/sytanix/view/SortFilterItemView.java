/*
 * A single sort or filter option row inflated into this view: a radio button with its text, an
 * optional caret, optional extra info text and a check mark. The check mark appears only while the
 * row is checked and the caret is hidden. The info text gets end padding so that it clears
 * whichever indicator is showing. Text colors are reapplied through setTextColorForState after
 * every state change.
 */
package com.sytanix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sytanix.R;

public class SortFilterItemView extends SortFilterBaseView {

    protected ImageView caretView;
    protected RadioButton radioButton;
    protected TextView additionalInfoView;
    protected LinearLayout contentLayout;
    protected ImageView checkMarkView;

    public SortFilterItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortFilterItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initViews(context);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SortFilterItemView);
        // attribute indices: 0 = radio text, 1 = caret shown, 2 = additional info shown
        radioButton.setText(typedArray.getString(R.styleable.SortFilterItemView_itemText));
        // Both flags default to false, so without these attributes the caret and the info text are
        // GONE.
        caretView.setVisibility(typedArray.getBoolean(R.styleable.SortFilterItemView_showCaret, false) ? View.VISIBLE : View.GONE);
        additionalInfoView.setVisibility(typedArray.getBoolean(R.styleable.SortFilterItemView_showInfo, false) ? View.VISIBLE : View.GONE);
        typedArray.recycle();
        // Runs after the visibilities above are set, because the padding depends on which
        // indicator is visible.
        updateIndicatorPadding();
    }

    public SortFilterItemView(Context context) {
        super(context);
        // This constructor reads no attributes and sets no padding, so padding is first applied on
        // setChecked.
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view, so the lookups below search its newly
        // added children.
        View v = inflater.inflate(R.layout.sort_filter_item_view, this, true);
        contentLayout = (LinearLayout) v.findViewById(R.id.clickable_content);
        radioButton = (RadioButton) v.findViewById(R.id.radio_btn);
        caretView = (ImageView) v.findViewById(R.id.caret);
        additionalInfoView = (TextView) v.findViewById(R.id.additional_info);
        checkMarkView = (ImageView) v.findViewById(R.id.check_mark);
        setTextColorForState(additionalInfoView, radioButton);
    }

    public final void refreshLayout() {
        setTextColorForState(additionalInfoView, radioButton);
    }

    public void setChecked(boolean check) {
        radioButton.setChecked(check);
        // Checked with the caret GONE shows the check mark; checked with the caret VISIBLE, or
        // unchecked, hides it, so the two never show together. The padding update below must
        // follow this so it matches the new indicator.
        checkMarkView.setVisibility(!check || caretView.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
        updateIndicatorPadding();
        setTextColorForState(additionalInfoView, radioButton);
    }

    public final boolean isRadioChecked() {
        return radioButton.isChecked();
    }

    public void setAdditionalInfoText(String text) {
        additionalInfoView.setText(text);
    }

    private void updateIndicatorPadding() {
        // The caret takes precedence over the check mark, and with neither visible the info text
        // gets only the base padding.
        if (additionalInfoView != null && caretView != null && checkMarkView != null) {
            final int indicatorPadding = getResources().getDimensionPixelOffset(R.dimen.sixteen_dp_size);
            if (caretView.getVisibility() == View.VISIBLE) {
                applyEndPadding(caretView, indicatorPadding);
            } else if (checkMarkView.getVisibility() == View.VISIBLE) {
                applyEndPadding(checkMarkView, indicatorPadding);
            } else {
                additionalInfoView.setPadding(0, 0, indicatorPadding, 0);
            }
        }
    }

    /**
     * Posted because the indicator's width is known only after layout. For example, a 16dp offset
     * of 48px and a 24px wide caret give the info text 72px of end padding.
     */
    private void applyEndPadding(final View view, final int endPadding) {
        view.post(new Runnable() {
            @Override
            public void run() {
                additionalInfoView.setPadding(0, 0, endPadding + view.getWidth(), 0);
            }
        });
    }
}
