/*
 * Exercises the settings screen reached from the receipt list's menu. openSettings grants the
 * storage permission, signs in, syncs and follows the settings menu item, failing unless
 * SettingsActivity opens. tapAndAnswer taps a row and answers the AlertDialog it raises. The
 * effects are checked in several places: the server's account flag and expenses, AccountManager,
 * the image loader's disk cache and the intents the screen starts.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.SettingsActivity;
import com.sytanix.activity.SignInActivityBase;
import com.sytanix.activity.SplashActivity;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.stubserver.StubStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;

/** J16: the settings screen, opened from the receipt list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Signs the user in (storage permission granted), lets the first sync run and opens settings from the list's menu. */
    static Activity openSettings(String user) {
        // The app syncs only with storage permission, which a person using it has granted.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity list = AppHost.signIn(user, Backend.PASSWORD);
        AppHost.sync();
        shadowOf(list).clickMenuItem(R.id.receipt_list_menu_settings);
        // Follows the activity that the menu click started.
        Activity settings = AppHost.follow(list);
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    /** Taps the settings row, then the given button of the confirmation it asks. */
    static void tapAndAnswer(Activity screen, int row, int button) {
        // Cleared so the latest dialog can only be one opened by this tap.
        ShadowAlertDialog.reset();
        screen.findViewById(row).performClick();
        AppHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a confirmation is asked", dialog);
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    @Test
    public void signOutAfterConfirmationLogsOutAndReturnsToTheStart() {
        final String user = Backend.newUser();
        final Activity settings = openSettings(user);
        List<String> texts = AppHost.texts(settings);
        // The account's primary address, masked, and the app's version.
        assertTrue(texts.toString(), texts.contains("us*****" + user.substring(7)));
        assertTrue(texts.toString(), texts.toString().contains("Android version "));

        tapAndAnswer(settings, R.id.sign_out, DialogInterface.BUTTON_POSITIVE);
        // peekNextStartedActivity leaves the intent queued, so follow below can still open it; the
        // poll waits up to twenty seconds for sign-out to finish.
        assertTrue(AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent started = shadowOf(settings).peekNextStartedActivity();
                return started != null && SplashActivity.class.getName().equals(started.getComponent().getClassName());
            }
        }, 20000));
        String type = settings.getString(R.string.receipts_provider_name);
        // No account of the provider's type is left.
        assertEquals(0, AccountManager.get(settings).getAccountsByType(type).length);
        Activity reached = AppHost.follow(settings);
        assertTrue(reached.getClass().getName(), reached instanceof SignInActivityBase);
    }

    @Test
    public void autoExportOnAfterConfirmationExportsThePendingExpenses() {
        String user = Backend.newUser();
        long id = Backend.receipt(user);
        // The receipt is parsed on the server before settings open, so turning on auto export has
        // something to export.
        Backend.server().analyse(id, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH", true);
        Activity settings = openSettings(user);

        tapAndAnswer(settings, R.id.auto_export, DialogInterface.BUTTON_POSITIVE);
        AppHost.sync();
        // The confirmed switch reaches the server only after the sync; the account's autoCTE then
        // reads true.
        assertTrue(Backend.server().account(user).path("autoCTE").asBoolean());
        StubStore.Expense expense = Backend.server().expense(id);
        assertTrue("exported on the server", expense.isExported());

        // Turned off, it is stored at once (no confirmation).
        settings.findViewById(R.id.auto_export).performClick();
        AppHost.sync();
        assertFalse(Backend.server().account(user).path("autoCTE").asBoolean());
    }

    @Test
    public void autoExportCancelledStoresAndExportsNothing() {
        String user = Backend.newUser();
        long id = Backend.receipt(user);
        Backend.server().analyse(id, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH", true);
        Activity settings = openSettings(user);

        tapAndAnswer(settings, R.id.auto_export, DialogInterface.BUTTON_NEGATIVE);
        // The switch lives inside the auto-export row.
        android.support.v7.widget.SwitchCompat toggle = settings.findViewById(R.id.auto_export)
                .findViewById(R.id.settings_item_switch);
        // Answering no puts the switch back to off.
        assertFalse("the switch moves back", toggle.isChecked());
        AppHost.sync();
        assertFalse(Backend.server().account(user).path("autoCTE").asBoolean());
        assertFalse(Backend.server().expense(id).isExported());
    }

    @Test
    public void clearCacheAfterConfirmationAndThePrivacyLink() throws Exception {
        Activity settings = openSettings(Backend.newUser());
        ImageLoader loader = RoboGuice.getInjector(AppHost.app()).getInstance(UniversalImageLoaderProvider.class).get();
        String url = "http://images.example/receipt.jpg";
        // Saves three bytes under the URL so the cache holds one file before clearing.
        loader.getDiskCache().save(url, new ByteArrayInputStream(new byte[] {1, 2, 3}), null);
        assertTrue(loader.getDiskCache().get(url).exists());
        tapAndAnswer(settings, R.id.clear_cache, DialogInterface.BUTTON_POSITIVE);
        // After confirmation the cache returns null for that URL.
        assertNull("the disk cache is empty", loader.getDiskCache().get(url));

        // With a browser on the phone, the privacy link opens its page.
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/hc/en-us/articles/227571368"));
        // Registers a browser activity for this exact intent, so the package manager can resolve
        // the privacy link.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(page, browser);
        settings.findViewById(R.id.privacy_link).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        // Only the data URI of the started intent is compared.
        assertEquals(page.getData(), opened.getData());
    }
}
