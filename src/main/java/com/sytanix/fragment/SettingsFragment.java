/*
 * Shows the settings screen and routes its actions. Taps on plain items and switch changes arrive
 * through onItemClick and onSwitchChanged. Signing out, clearing the cache and turning on auto
 * export each open a confirmation dialog, and the answer comes back through onPositiveClick or
 * onNegativeClick, matched by its request code. Work outside this screen goes to the host activity
 * through SettingsFragmentListener, set in onAttach, while preferences are read and written
 * through the injected data services. The sign-out row shows a partly masked address from
 * getMaskedEmail, set when the view is built and again on each AccountInfoChangedEvent received
 * while the fragment is resumed.
 */
package com.sytanix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.auth.User;
import com.sytanix.dataservices.os.AppVersionInformationDataService;
import com.sytanix.dataservices.prefs.ServerSettingsDataService;
import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.EmailAddress;
import com.sytanix.nativeui.DialogProvider;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.service.events.AccountInfoChangedEvent;
import com.sytanix.util.EmailHelper;
import com.sytanix.util.EventBusHelper;
import com.sytanix.util.IBackgroundTask;
import com.sytanix.util.ObservableRunnable;
import com.sytanix.util.ReadWriteOperationsHelper;
import com.sytanix.util.StringHelper;
import com.sytanix.view.SettingsItemView;
import com.sytanix.view.SettingsSwitchItemView;

import java.util.List;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Displays the Settings Fragment.
 *
 */
public class SettingsFragment extends RoboFragment implements ConfirmationDialogFragment.ConfirmationDialogListener,
        SettingsItemView.OnSettingsItemListener, SettingsSwitchItemView.OnSettingsSwitchItemListener {

    /*
     * The dialog action id's
     */
    private static final int DIALOG_REQUEST_ID_SIGN_OUT = 100;
    /**
     * Each request code is passed to its dialog and handed back with the answer, so the callbacks
     * can tell the dialogs apart; the three values must stay distinct.
     */
    private static final int DIALOG_REQUEST_ID_AUTO_EXPORT = 101;
    private static final int DIALOG_REQUEST_ID_CACHE = 102;

    @Inject
    EmailHelper emailHelper;
    @InjectView(R.id.push_notifications)
    SettingsItemView pushNotifications;
    @InjectView(R.id.clear_cache)
    SettingsItemView clearCache;
    @InjectView(R.id.sign_out)
    SettingsItemView signOut;
    @InjectView(R.id.auto_export)
    SettingsSwitchItemView autoExport;
    @InjectView(R.id.save_in_gallery)
    SettingsSwitchItemView saveInGallery;
    @InjectView(R.id.settings_version)
    TextView version;
    @InjectView(R.id.privacy_link)
    TextView privacyNotice;

    @Inject
    AppVersionInformationDataService appVersionInformationDataService;
    @Inject
    ReadWriteOperationsHelper readWriteOperationsHelper;
    @Inject
    AccountInfoDataService accountInfoDataService;
    @Inject
    UserDataService userDataService;
    @Inject
    ServerSettingsDataService serverSettingsDataService;
    @Inject
    DialogProvider dialogProvider;
    @Inject
    EventBusHelper eventBusWrapper;
    @Inject
    NavigationService navigationService;
    @Inject
    User user;
    @Inject
    IBackgroundTask backgroundTask;
    @Inject
    Metrics metrics;

    /**
     * Host activity, cast in onAttach; every navigation, cache and sign-out action goes through
     * it, so it must be set before any click can arrive.
     */
    private SettingsFragmentListener listener;

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.settings_fragment, container, false );
    }

    @Override
    public void onAttach( final Context activity )
    {
        super.onAttach( activity );
        // The cast throws ClassCastException if the hosting context does not implement
        // SettingsFragmentListener, so every host of this fragment must implement it.
        this.listener = (SettingsFragmentListener) activity;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause, so account change events are delivered only while
        // the fragment is resumed and its views exist.
        EventBusHelper.register( this );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        EventBusHelper.unregister( this );
    }

    public void onEventMainThread( final AccountInfoChangedEvent event )
    {
        // The masked address is null when the account has none.
        if( !TextUtils.equals( getMaskedEmail(), signOut.getOptionalInfoText() ) )
        {
            // The row is rewritten only when the masked text differs; TextUtils.equals treats two
            // nulls as equal, so a null stays unchanged.
            signOut.setOptionalInfoText( getMaskedEmail() );
        }
    }

    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        autoExport.setOnSwitchListener( this );
        saveInGallery.setOnSwitchListener( this );

        // Restores both switches from storage each time the view is built: save in gallery from
        // user data, auto export from account info.
        saveInGallery.setForcedSwitchValue( userDataService.isSaveInGallery() );
        autoExport.setForcedSwitchValue( accountInfoDataService.isAutoCte() );

        pushNotifications.setOnSettingsItemListener( this );
        signOut.setOnSettingsItemListener( this );
        clearCache.setOnSettingsItemListener( this );

        // Keeps only the text before the first hyphen of the version name, e.g. 1.4.2-beta becomes
        // 1.4.2; a name without a hyphen is kept whole.
        final String ver = appVersionInformationDataService.getVersionName().split( "-" )[0];
        final SpannableString spannable = new SpannableString( getString( R.string.sytanix_settings_version_android, ver ) );
        // Makes the first 13 characters of the formatted version text tap through to the app
        // website; the bounds are fixed, so the formatted string must be at least 13 characters
        // long or setSpan throws IndexOutOfBoundsException.
        spannable.setSpan( new ClickableSpan()
                           {
                               @Override
                               public void onClick( final View widget )
                               {
                                   listener.openAppWebsite();
                               }
                           }, 0, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        version.setText( spannable );
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        version.setMovementMethod( LinkMovementMethod.getInstance() );

        signOut.setOptionalInfoText( getMaskedEmail() );

        privacyNotice.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View v )
            {
                // The tap is tracked before the privacy help address is handed to the navigation
                // service.
                metrics.track( Metrics.Category.SIGNIN_PRIVACY_HELP, Metrics.Event.CLICK );
                navigationService.openUrl( "https://help.example/hc/en-us/articles/227571368" );
            }
        } );
    }

    @Override
    public final void onItemClick( final View view )
    {
        // Items are told apart by identity against the injected views; push notifications and
        // clear cache taps are tracked, the sign-out tap is not.
        if( view == pushNotifications )
        {
            listener.openPushNotificationSettings();
            metrics.track( Metrics.Category.SETTINGS_PUSH_NOTIFICATIONS, Metrics.Event.CLICK );
        }
        else if( view == clearCache )
        {
            // The cache is cleared only once the user confirms; the answer returns to
            // onPositiveClick with DIALOG_REQUEST_ID_CACHE.
            DialogProvider.showConfirmationDialog( this, DIALOG_REQUEST_ID_CACHE, "TAG_CLEAR_CACHE",
                                                   getString( R.string.sytanix_clear_cache_confirmation ), R.string.clear_cache,
                                                   R.string.cancel, null );
            metrics.track( Metrics.Category.SETTINGS_CLEAR_CACHE, Metrics.Event.CLICK );
        }
        else if( view == signOut )
        {
            DialogProvider.showSignOutDialog( this, DIALOG_REQUEST_ID_SIGN_OUT, getString( R.string.sign_out_confirmation ) );
        }
    }

    /**
     * The Activity callback for the positive button of the dialog.
     *
     * @param requestCode the dialog action
     * @param args if not null, contains extra's
     */
    @Override
    public final void onPositiveClick( final int requestCode, final Bundle args )
    {
        if( requestCode == DIALOG_REQUEST_ID_SIGN_OUT )
        {
            listener.signOut();
        }
        else if( requestCode == DIALOG_REQUEST_ID_AUTO_EXPORT )
        {
            // The switch already shows on; the choice is stored only now that the user has
            // confirmed. Pending expenses are then exported through the fragment-bound background
            // task, whose compute returns null because no result is used.
            setAutoExportEnabled( true );
            backgroundTask.addToFragment( this, new ObservableRunnable()
            {
                @Override
                public Object compute()
                {
                    readWriteOperationsHelper.exportPendingExpenses();
                    return null;
                }
            } );
        }
        else if( requestCode == DIALOG_REQUEST_ID_CACHE )
        {
            listener.clearImageCache();
        }
    }

    @Override
    public final void onNegativeClick( final int requestCode )
    {
        // The auto export switch was flipped on before its dialog opened, so cancelling turns it
        // back off; the other dialogs need no undo.
        if( requestCode == DIALOG_REQUEST_ID_AUTO_EXPORT )
        {
            autoExport.setSwitchValue( false );
        }
    }

    @Override
    public final void onSwitchChanged( final SettingsSwitchItemView item, final boolean newValue )
    {
        // Turning auto export on is stored only after confirmation in onPositiveClick, while
        // turning it off is stored at once.
        if( item.getId() == R.id.auto_export )
        {
            if( newValue )
            {
                DialogProvider.showConfirmationDialog( this, DIALOG_REQUEST_ID_AUTO_EXPORT, "TAG_AUTO_EXPORT",
                                                       getString( R.string.sytanix_auto_export_on_msg ), R.string.general_ok,
                                                       R.string.cancel, null );
            }
            else if( accountInfoDataService.isAutoCte() && !newValue )
            {
                // Runs only when the stored value is on. If the reset after a cancelled dialog
                // reaches this branch, nothing has been stored yet, so it neither writes nor
                // tracks a change.
                setAutoExportEnabled( false );
            }
        }
        else if( item.getId() == R.id.save_in_gallery )
        {
            // Save in gallery needs no confirmation: every change is stored and tracked right
            // away.
            userDataService.setSaveInGallery( newValue );
            final Metrics.Value metricsValue = newValue ?
                    Metrics.Value.SAVE_IN_GALLERY_ON :
                    Metrics.Value.SAVE_IN_GALLERY_OFF;

            metrics.trackWithValue( Metrics.Category.SETTINGS_SAVE_IN_GALLERY, Metrics.Event.CLICK,
                                    Metrics.Label.SETTINGS_SAVE_IN_GALLERY_NAME, metricsValue );
        }
    }

    /**
     * @param value value to set toggle to
     */
    private void setAutoExportEnabled( final boolean value )
    {
        // Any change, on or off, clears the first-time export flag. A missing preference counts as
        // true, so the first call writes false and later calls skip the write.
        if( user.getBooleanPreference( "PREFS_FIRST_TIME_EXPORT", true ) )
        {
            user.setBooleanPreference( "PREFS_FIRST_TIME_EXPORT", false );
        }

        accountInfoDataService.setAutoCte( value );

        final Metrics.Value newValue = value ? Metrics.Value.AUTOEXPORT_ON : Metrics.Value.AUTOEXPORT_OFF;
        metrics.trackWithValue( Metrics.Category.SETTINGS_AUTOEXPORT, Metrics.Event.CLICK, Metrics.Label.SETTINGS_AUTOEXPORT_NAME,
                                newValue );
    }

    /**
     * Takes the primary address from the account's list, scanning every entry so that the last
     * primary one wins. If there is no list, no primary address or an empty one, it uses the
     * stored user name instead, and it returns null when that is empty too.
     */
    private String getMaskedEmail()
    {
        String maskedEmail = null;
        String email = null;
        final List<EmailAddress> result = accountInfoDataService.getEmailAddresses();
        if( result != null )
        {
            for( int i = 0; i < result.size(); ++i )
            {
                final EmailAddress emailAddress = result.get( i );
                if( emailAddress.isPrimary() )
                {
                    email = emailAddress.getAddress();
                }
            }
        }

        if( !StringHelper.isNotNullOrEmpty( email ) )
        {
            email = userDataService.getUserName();
        }

        if( !StringHelper.isNullOrEmpty( email ) )
        {
            // keep the first two characters of the local part and mask the following ones up to the seventh
            final char[] emailChars = email.toCharArray();
            final int index = email.indexOf( '@' );
            final int sz = index == -1 ? emailChars.length : index;
            for( int i = 0; i < sz && i < 7; ++i )
            {
                if( (sz <= 2) || (sz > 2 && i >= 2) ) // a local part of two characters or less is masked entirely
                {
                    emailChars[i] = '*';
                }
            }
            maskedEmail = new String( emailChars, 0, emailChars.length );
        }

        return maskedEmail;
    }

    /**
     * Callbacks the host activity must implement; each is called only after a tap or a confirmed
     * dialog.
     */
    public interface SettingsFragmentListener
    {
        void signOut();

        void openPushNotificationSettings();

        void openAppWebsite();

        void clearImageCache();
    }
}
