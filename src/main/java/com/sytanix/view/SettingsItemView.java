/*
 * Builds a clickable settings row by inflating the layout from getLayoutResId into itself, finding
 * the label and info TextViews, filling them from optional XML attributes, and routing the row's
 * own click to onRowClick. The default onRowClick passes the row to the registered listener, and
 * subclasses can override it. The info line hides itself whenever its text is null or empty.
 */
package com.sytanix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanix.R;

/**
 * A clickable settings row: a label and an optional info line below it (hidden while empty).
 * Both texts can be given in XML (attributes settingsLabel and settingsInfo).
 */
public class SettingsItemView extends LinearLayout {

    private TextView labelView;
    private TextView optionalInfoView;
    private OnSettingsItemListener onSettingsItemListener;

    public SettingsItemView(Context context) {
        this(context, null);
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getLayoutResId runs here, inside the constructor, before a subclass's own fields are
        // set; an override must return a fixed layout that holds both TextView ids, or the setText
        // calls below throw NullPointerException.
        LayoutInflater.from(context).inflate(getLayoutResId(), this, true);
        labelView = (TextView) findViewById(R.id.settings_item_label);
        optionalInfoView = (TextView) findViewById(R.id.settings_item_info);

        String label = null;
        String info = null;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsItemView);
            label = typedArray.getString(R.styleable.SettingsItemView_settingsLabel);
            info = typedArray.getString(R.styleable.SettingsItemView_settingsInfo);
            // The array is recycled only after both strings are read. With no attrs both stay
            // null, so the label is cleared and the info line starts hidden.
            typedArray.recycle();
        }
        setLabel(label);
        setOptionalInfoText(info);

        setClickable(true);
        // A caller's later setOnClickListener would replace this listener, and onRowClick would
        // then no longer fire.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRowClick();
            }
        });
    }

    protected int getLayoutResId() {
        return R.layout.settings_item_view;
    }

    /**
     * A click on the row; the listener gets the row itself, so hosts can tell rows apart with ==.
     */
    protected void onRowClick() {
        if (onSettingsItemListener != null) {
            onSettingsItemListener.onItemClick(this);
        }
    }

    public final void setOnSettingsItemListener(OnSettingsItemListener listener) {
        this.onSettingsItemListener = listener;
    }

    public final void setLabel(String label) {
        labelView.setText(label);
    }

    public final String getOptionalInfoText() {
        // Gives an empty string, never null, once the info was set to null.
        return optionalInfoView.getText().toString();
    }

    public final void setOptionalInfoText(String text) {
        optionalInfoView.setText(text);
        // For example, "" or null gives GONE and "3 items" gives VISIBLE, so the row's height
        // follows whether there is info.
        optionalInfoView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public interface OnSettingsItemListener {
        void onItemClick(View view);
    }
}
