/*
 * Tests how the app reacts to shutdown flags set in the TagManager container. A
 * shutdown_warning_show_fix value shows a notice dialog with the configured message on the sign-in
 * screen. A shutdown_features_show value makes the home-screen widget log the user out and open
 * SplashActivity in place of the camera, shows the notice on the receipt list, and logs out from
 * the share target. Each test sets container values before starting the screen it checks, and the
 * last two poll for up to 20 seconds until no account of the app's type is left.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.tagmanager.TagManager;
import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.CameraActivity;
import com.sytanix.activity.ReceiptListActivity;
import com.sytanix.activity.ShareActivity;
import com.sytanix.activity.SplashActivity;
import com.sytanix.widget.CameraWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.concurrent.Callable;

/** J24: the remote shutdown notice, driven by the remote config's flags. */
@RunWith(RobolectricTestRunner.class)
public class ShutdownNoticeTest {

    @Test
    public void aWarningShowsTheNoticeOnTheSignInScreen() {
        // The values go in before launch so the sign-in screen sees them when it is created.
        TagManager config = TagManager.getInstance(AppHost.app());
        config.setContainerValue("shutdown_warning_show_fix", "1");
        config.setContainerValue("shutdown_warning_message", "This app retires soon.");
        Backend.server();
        FragmentActivity signIn = (FragmentActivity) AppHost.launch();
        // The notice is a DialogFragment found by its tag; a null result fails the next assertion.
        DialogFragment notice = (DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag("expitInCMFragment");
        assertNotNull("the notice is shown", notice);
        // The configured message is expected in the dialog's description view.
        TextView text = notice.getDialog().findViewById(R.id.sytanix_cm_description_gtm);
        assertEquals("This app retires soon.", text.getText().toString());
    }

    @Test
    public void disabledFeaturesLogOutFromTheWidgetInsteadOfOpeningTheCamera() {
        final String user = Backend.newUser();
        // Signing in first makes the logout observable as the account leaving AccountManager.
        AppHost.signIn(user, Backend.PASSWORD);
        TagManager.getInstance(AppHost.app()).setContainerValue("shutdown_features_show", "1");

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));
        // A widget from CameraWidgetProvider with the widget layout; clicking its start button
        // stands for the user's tap.
        int id = widgets.createWidget(CameraWidgetProvider.class, R.layout.widget_layout);
        widgets.getViewFor(id).findViewById(R.id.widget_btn_start_application).performClick();
        final String type = AppHost.app().getString(R.string.receipts_provider_name);
        // Gathers the component of every started activity across polls, because
        // getNextStartedActivity hands out each intent once; the list is also the failure message.
        final java.util.List<String> started = new java.util.ArrayList<>();
        assertTrue(started.toString(), AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent; (intent = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
                    started.add(String.valueOf(intent.getComponent()));
                }
                // Done only when no account of the app's type remains and SplashActivity is among
                // the started screens.
                return AccountManager.get(AppHost.app()).getAccountsByType(type).length == 0
                        && started.toString().contains(SplashActivity.class.getName());
            }
        }, 20000));
        // CameraActivity must not appear among the screens started while waiting.
        assertTrue(started.toString(), !started.toString().contains(CameraActivity.class.getName()));
    }

    @Test
    public void disabledFeaturesShowTheFinalNoticeOnTheListAndLogOutFromTheShareTarget() {
        AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        TagManager.getInstance(AppHost.app()).setContainerValue("shutdown_features_show", "1");
        // The flag is set before the list starts, so the notice fragment is expected under the
        // same tag as on sign-in.
        FragmentActivity list = (FragmentActivity) AppHost.start(ReceiptListActivity.createListIntent(AppHost.app()));
        assertNotNull("the notice is shown", list.getSupportFragmentManager().findFragmentByTag("expitInCMFragment"));

        // A single-image share addressed to ShareActivity by class name.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"))
                .setClassName(AppHost.app(), ShareActivity.class.getName());
        Activity sharing = AppHost.start(share);
        final String type = AppHost.app().getString(R.string.receipts_provider_name);
        assertTrue(AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The logout shows as no account of the app's type being left.
                return AccountManager.get(AppHost.app()).getAccountsByType(type).length == 0;
            }
        }, 20000));
        // Once the account is gone the share screen must be finishing.
        assertTrue(sharing.isFinishing());
    }
}
