package com.sytanix.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.sytanix.R;

/**
 * A settings row with a switch. A change made by the user (a tap on the switch or on the row) or
 * through setSwitchValue goes to the listener; setForcedSwitchValue only shows a stored value.
 */
public class SettingsSwitchItemView extends SettingsItemView {

    private SwitchCompat switchView;
    private OnSettingsSwitchItemListener onSwitchListener;
    private boolean forcing;

    public SettingsSwitchItemView(Context context) {
        this(context, null);
    }

    public SettingsSwitchItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        switchView = (SwitchCompat) findViewById(R.id.settings_item_switch);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!forcing && onSwitchListener != null) {
                    onSwitchListener.onSwitchChanged(SettingsSwitchItemView.this, isChecked);
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.settings_switch_item_view;
    }

    @Override
    protected void onRowClick() {
        switchView.toggle();
    }

    public final void setOnSwitchListener(OnSettingsSwitchItemListener listener) {
        this.onSwitchListener = listener;
    }

    /**
     * Sets the switch without telling the listener.
     */
    public final void setForcedSwitchValue(boolean value) {
        forcing = true;
        try {
            switchView.setChecked(value);
        } finally {
            forcing = false;
        }
    }

    /**
     * Sets the switch as a user change would; the listener hears of it if the value changes.
     */
    public final void setSwitchValue(boolean value) {
        switchView.setChecked(value);
    }

    public interface OnSettingsSwitchItemListener {
        void onSwitchChanged(SettingsSwitchItemView item, boolean newValue);
    }
}
