/*
 * Tests the sign-in form. A successful sign-in stores the account with its token, server name and
 * sync setting and opens the list. The tests also cover the server picker, the form refusing an
 * empty field, the error dialogs for a wrong password, maintenance and no network, the busy state
 * across pause and resume, and the help links. The static helpers at the end (form, phone, submit,
 * account, awaitNext, awaitDialogMessage, await) are package-visible so other tests in this
 * package can drive the same form, and their waits poll for up to 20 seconds.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.ReceiptListActivity;
import com.sytanix.dataservices.Servers;
import com.sytanix.dataservices.sql.AccountInfoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;

/** J2: signing in on the form against the stand-in server, the server picker and the error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInAddsTheAccountWithItsTokenAndOpensTheList() {
        String user = Backend.newUser();
        // AppHost.signIn returns the screen reached after signing in, which must be the receipt
        // list.
        Activity screen = AppHost.signIn(user, Backend.PASSWORD);

        assertEquals(ReceiptListActivity.class, screen.getClass());
        Account account = account();
        AccountManager accounts = AccountManager.get(AppHost.app());
        assertEquals(user, account.name);
        // The token stored under "authtoken" must be one the server accepts.
        assertTrue(Backend.server().isTokenValid(accounts.peekAuthToken(account, "authtoken")));
        // With no server picked, the account records the production server's name.
        assertEquals(Servers.PRODUCTION.getName(), accounts.getUserData(account, "PREFS_DEV_SERVER_NAME"));
        // 1 means syncing is on for this account, with its type used as the authority.
        assertEquals(1, ContentResolver.getIsSyncable(account, account.type));
        // The display name is read back through the data service from the app's injector.
        AccountInfoDataService info = RoboGuice.getInjector(AppHost.app()).getInstance(AccountInfoDataService.class);
        assertEquals(user, info.getAccountInfo().getDisplayName());
    }

    @Test
    public void aLongPasswordSignsIn() {
        String user = Backend.newUser();
        // with the user name, more than the 57 bytes that one Base64 line holds
        String password = "a passphrase much longer than six letters";
        // The server learns this user and password before the form submits them.
        Backend.server().addUser(user, password);
        assertEquals(ReceiptListActivity.class, AppHost.signIn(user, password).getClass());
    }

    @Test
    public void theServerPickersChoiceIsUsed() {
        String user = Backend.newUser();
        // Mounts storage as phone() does, then launches the form directly.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity form = AppHost.launch();
        Fragment fragment = form.getFragmentManager().findFragmentByTag("sign_in_fragment");
        // The dev-settings menu item goes straight to the sign-in fragment, which is expected to
        // open the picker as an AlertDialog.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.signin_dev_settings));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // nothing chosen yet: the production entry is checked
        assertEquals(Servers.SERVERS.size(), picker.getListView().getAdapter().getCount());
        assertEquals(Servers.SERVERS.indexOf(Servers.PRODUCTION), picker.getListView().getCheckedItemPosition());

        // Picking a row should close the picker once the main looper has run.
        shadowOf(picker).clickOnItem(Servers.SERVERS.indexOf(Servers.PRODUCTION));
        AppHost.idle();
        assertFalse(picker.isShowing());
        submit(form, user, Backend.PASSWORD);

        // awaitNext starts whatever the form opens and follows it to the list.
        assertEquals(ReceiptListActivity.class, awaitNext(form).getClass());
        // The choice made in the picker is what the new account records.
        assertEquals(Servers.PRODUCTION.getName(), AccountManager.get(AppHost.app()).getUserData(account(), "PREFS_DEV_SERVER_NAME"));
    }

    @Test
    public void theFormRefusesAnEmptyFieldAndShowsTheErrorDialogs() {
        String user = Backend.newUser();
        Activity form = form();

        // With an empty password the button is disabled, so the click does nothing and no dialog
        // appears.
        submit(form, user, "");
        assertFalse(form.findViewById(R.id.sign_in_btn).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        submit(form, user, "wrong");
        // null lets any showing dialog count, since none has been shown yet.
        assertEquals(form.getString(R.string.sytanix_incorrect_password), awaitDialogMessage(null));

        Backend.server().setMaintenance(true);
        try {
            // Keeping the dialog already shown makes awaitDialogMessage wait for a new one instead
            // of returning the wrong-password dialog at once.
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            submit(form, user, Backend.PASSWORD);
            assertEquals(form.getString(R.string.sytanix_server_maintenance_try_again_msg), awaitDialogMessage(shown));
        } finally {
            // Restored in finally so a failed assertion does not leave maintenance on for the
            // steps that follow.
            Backend.server().setMaintenance(false);
        }

        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next submit must end in the network error dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        submit(form, user, Backend.PASSWORD);
        assertEquals(form.getString(R.string.network_error_msg), awaitDialogMessage(shown));

        // None of the failed attempts added an account.
        assertNull(account());
    }

    @Test
    public void leavingTheFormWhileItSignsInKeepsItBusyUntilTheSignInEnds() {
        String user = Backend.newUser();
        Activity form = form();
        ((TextView) form.findViewById(R.id.sign_in_username)).setText(user);
        ((TextView) form.findViewById(R.id.sign_in_password)).setText("wrong");
        // A wrong password makes the sign-in end in an error, so the form stays on screen.
        form.findViewById(R.id.sign_in_btn).performClick();
        // the person leaves and comes back while the sign-in runs (it waits for the main thread,
        // which the test holds): the form stays busy
        AppHost.controller(form).pause().resume();
        // After pause and resume the button and the user name field must still be disabled.
        assertFalse(form.findViewById(R.id.sign_in_btn).isEnabled());
        assertFalse(form.findViewById(R.id.sign_in_username).isEnabled());

        // it ends while the person is away: back on the form, it can be used again
        AppHost.controller(form).pause();
        // The fragment's private verificationTask field is read by reflection to learn when the
        // sign-in has ended.
        final com.sytanix.util.SignInVerificationAsyncTask task = org.robolectric.util.ReflectionHelpers.getField(
                form.getFragmentManager().findFragmentByTag("sign_in_fragment"), "verificationTask");
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task.isDone();
            }
        }));
        // The form is resumed only after the task has ended, so it must enable itself again on
        // resume.
        AppHost.controller(form).resume();
        assertTrue(form.findViewById(R.id.sign_in_btn).isEnabled());
        assertTrue(form.findViewById(R.id.sign_in_username).isEnabled());
        // The progress view is hidden once the form is usable again.
        assertFalse(form.findViewById(R.id.susi_progress).isShown());
    }

    @Test
    public void theHelpLinksOpenTheirPages() {
        // a browser on the phone
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // Registers a browser with an https VIEW filter so the links' intents have an activity to
        // resolve to.
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        try {
            shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            // addIntentFilterForActivity declares a checked exception, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        Activity form = form();
        List<String> opened = new ArrayList<>();
        // Each view is tapped in turn and the intent it started is taken before the next tap, so
        // the list follows the order of the ids.
        for (int id : new int[] {R.id.sign_in_help, R.id.sign_in_description, R.id.privacy_link}) {
            form.findViewById(id).performClick();
            AppHost.idle();
            Intent page = AppHost.nextStarted(form);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            opened.add(page.getDataString());
        }
        assertEquals(3, opened.size());
        // The help link must open the sign-in page and the description the create-account page;
        // for the privacy link only an https address is checked.
        assertTrue(opened.get(0), opened.get(0).contains("sign-in"));
        assertTrue(opened.get(1), opened.get(1).contains("create-account"));
        assertTrue(opened.get(2), opened.get(2).startsWith("https://"));
    }

    // ---------------------------------------------------------------- shared with the other J1-J3, J23 tests

    /** The sign-in form the launcher reaches with no account. */
    static Activity form() {
        phone();
        // With no account, launching the app is expected to land on the form.
        return AppHost.launch();
    }

    /** A phone with its storage mounted and the stand-in server up. */
    static void phone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Backend.server() is called before launch, as the sign-in and share tests also do.
        Backend.server();
    }

    /** Types into the form and taps sign in. */
    static void submit(Activity form, String user, String password) {
        ((TextView) form.findViewById(R.id.sign_in_username)).setText(user);
        ((TextView) form.findViewById(R.id.sign_in_password)).setText(password);
        form.findViewById(R.id.sign_in_btn).performClick();
        // idle runs the main looper, so the work the click posts has run before the caller checks
        // anything.
        AppHost.idle();
    }

    /** The app's account in the system's AccountManager, or null. */
    static Account account() {
        Account[] accounts = AccountManager.get(AppHost.app())
                .getAccountsByType(AppHost.app().getString(R.string.receipts_provider_name));
        // The first account of the app's type, or null when there is none.
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** Waits for the screen the app opens from the given one and follows on from it. */
    static Activity awaitNext(Activity from) {
        // Waits up to 20000 ms for an intent started from the given screen, then starts that
        // intent and follows on from the new screen.
        Intent next = AppHost.awaitStarted(from, 20000);
        assertNotNull("no screen opened", next);
        return AppHost.follow(AppHost.start(next));
    }

    /** Waits for an alert dialog other than the given one and returns its message. */
    static String awaitDialogMessage(final AlertDialog previous) {
        assertTrue("no dialog", AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // Only a showing dialog that is a different object from previous counts; with
                // previous null any showing dialog does.
                return latest != null && latest != previous && latest.isShowing();
            }
        }, 20000));
        // String.valueOf turns a null message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static boolean await(Callable<Boolean> condition) {
        // Uses the same 20000 ms limit as the other waits in this class.
        return AppHost.await(condition, 20000);
    }
}
