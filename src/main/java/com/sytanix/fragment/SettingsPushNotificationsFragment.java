/*
 * Shows the push notification settings and keeps the user's choices in three public fields, which
 * the two switches and the mode item update as the user taps; nothing is written back to storage
 * here. onViewCreated fills these fields in one of three ways. With push support and stored
 * account info, they come from storage. With push support but no account info, everything is on.
 * On a device without push support, they come from storage while only the unavailable notice is
 * shown.
 */
package com.sytanix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytanix.R;
import com.sytanix.dataservices.os.PushNotificationsCapability;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.sync.GcmRegistration;
import com.sytanix.view.SettingsItemView;
import com.sytanix.view.SettingsSwitchItemView;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class SettingsPushNotificationsFragment extends RoboFragment
        implements SettingsItemView.OnSettingsItemListener, SettingsSwitchItemView.OnSettingsSwitchItemListener
{

    @InjectView(R.id.amex_push_notifications)
    SettingsSwitchItemView amexPushNotificationsSwitch;
    @InjectView(R.id.push_notifications)
    SettingsSwitchItemView pushNotificationsSwitch;
    @InjectView(R.id.push_notification_mode)
    SettingsItemView pushNotificationMode;
    @InjectView(R.id.push_notification_settings)
    View pushNotificationSettingsView;
    @InjectView(R.id.push_is_unavailable)
    View pushIsUnavailableView;

    @Inject
    public GcmRegistration gcmRegistration;
    @Inject
    PushNotificationsCapability pushNotificationsCapability;
    @Inject
    public AccountInfoDataService accountInfoDataService;
    @Inject
    public Metrics metrics;

    /**
     * Working copies of the choices, read from outside the fragment; onSwitchChanged and
     * onItemClick change them and this class never saves them.
     */
    public boolean pushEnabled;
    public boolean allModesSelected;
    public boolean amexPushEnabled;

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.settings_push_notifications_fragment, container, false );
    }

    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // Both checks must pass; otherwise only the unavailable notice is shown, no listener is
        // attached and the fields keep the stored values.
        if( pushNotificationsCapability.device.isGooglePlayServicesAvailable()
                && pushNotificationsCapability.device.supportsPushNotifications() )
        {
            pushNotificationSettingsView.setVisibility( View.VISIBLE );
            pushNotificationsSwitch.setOnSwitchListener( this );
            pushNotificationMode.setOnSettingsItemListener( this );
            amexPushNotificationsSwitch.setOnSwitchListener( this );
            // With no account info stored, both switches start on and all modes are selected; the
            // mode label is not set in this branch, so it keeps the layout's text.
            if( !accountInfoDataService.hasAccountInfo() )
            {
                pushNotificationsSwitch.setForcedSwitchValue( true );
                allModesSelected = true;
                pushEnabled = true;

                amexPushEnabled = true;
                amexPushNotificationsSwitch.setForcedSwitchValue( true );
            }
            else
            {
                pushNotificationsSwitch
                        .setForcedSwitchValue( accountInfoDataService.getReceiptStatusPushSetting().toBoolean() );
                pushEnabled = accountInfoDataService.getReceiptStatusPushSetting().toBoolean();
                // A stored mode of 0 is read as all modes selected, and any other value as not
                // all.
                allModesSelected = accountInfoDataService.getPushNotificationMode() == 0;

                amexPushNotificationsSwitch
                        .setForcedSwitchValue( accountInfoDataService.getAmexPushSetting().toBoolean() );
                amexPushEnabled = accountInfoDataService.getAmexPushSetting().toBoolean();
                // Shows the label that matches the stored mode before the user can toggle it.
                updatePushModeLabel();
            }
        }
        else
        {
            pushIsUnavailableView.setVisibility( View.VISIBLE );
            // The host compares these with the stored settings on back; holding the stored values
            // keeps a screen without push support from rewriting them.
            pushEnabled = accountInfoDataService.getReceiptStatusPushSetting().toBoolean();
            allModesSelected = accountInfoDataService.getPushNotificationMode() == 0;
            amexPushEnabled = accountInfoDataService.getAmexPushSetting().toBoolean();
        }
    }

    @Override
    public final void onItemClick( final View view )
    {
        // The mode toggles only when an account info model exists; otherwise taps are ignored.
        // Each accepted tap flips between the two labels.
        if( pushNotificationMode == view && accountInfoDataService.hasAccountInfoModel() )
        {
            allModesSelected = !allModesSelected;
            updatePushModeLabel();
        }
    }

    private void updatePushModeLabel()
    {
        // Chooses one of two strings from allModesSelected; called after loading stored values and
        // after each toggle.
        pushNotificationMode.setLabel( allModesSelected ?
                                               getResources().getString( R.string.push_notification_ALL_setting_AutoCTE ) :
                                               getResources().getString( R.string.push_notification_ANY_setting_AutoCTE ) );
    }

    @Override
    public final void onSwitchChanged( final SettingsSwitchItemView item, final boolean newValue )
    {
        // Only the matching field is updated, and a switch that is neither one leaves both
        // unchanged.
        if( item == amexPushNotificationsSwitch )
        {
            amexPushEnabled = newValue;
        }
        else if( item == pushNotificationsSwitch )
        {
            pushEnabled = newValue;
        }
    }
}
