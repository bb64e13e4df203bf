package com.sytanix.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.dataservices.ImagesStorage;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;

/**
 * What the receipt-list and sync tests share: the user's side (sign in, grant storage, take a
 * picture into the app's storage), the server's side (receipts uploaded, deleted, exported or a
 * token dropped through the same HTTP calls the app makes) and reading the screens.
 */
final class Receipts {
    private Receipts() {
    }

    /** Signs a new user in, grants the storage permission the list asks for, runs the first sync. */
    static Activity signedInList(String user) {
        Activity list = AppHost.signIn(user, Backend.PASSWORD);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.sync();
        return list;
    }

    static <T> T app(Class<T> type) {
        return RoboGuice.getInjector(AppHost.app()).getInstance(type);
    }

    static String token() {
        AccountManager manager = AccountManager.get(AppHost.app());
        Account account = manager.getAccounts()[0];
        return manager.peekAuthToken(account, "authtoken");
    }

    /** A receipt image the signed-in user uploaded for analysis elsewhere; returns its id. */
    static long upload() {
        return Backend.receipt(AccountManager.get(AppHost.app()).getAccounts()[0].name);
    }

    /** A receipt uploaded and analysed by the server as parsed. */
    static long parsed(String vendor, double amount, String date, String type) {
        long id = upload();
        Backend.server().analyse(id, vendor, amount, "USD", date, type, true);
        return id;
    }

    /** A manual expense created on the server (exported at once, as the server does for "U"). */
    static void manual(String vendor, double amount, String date, String type) {
        call("POST", "/v2/expenses", "X-Authorization", "application/json",
                "{\"expense\":{\"processingEngine\":\"U\"},\"expenseItem\":{\"vendor\":\"" + vendor + "\",\"amount\":" + amount
                        + ",\"currency\":\"USD\",\"date\":\"" + date + "\",\"expenseTypeCode\":\"" + type + "\"}}");
    }

    static void export(long id) {
        call("POST", "/v2/expenses/" + id + "/export", "X-Authorization", "application/json", "{}");
    }

    static void deleteOnServer(long id) {
        call("DELETE", "/v2/expenses/" + id, "X-Authorization", null, null);
    }

    static void invalidateToken() {
        call("DELETE", "/v3/access_token", "Authorization", null, null);
    }

    private static String call(String method, String path, String header, String type, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Backend.server().baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty(header, "OAuth " + token());
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (c.getResponseCode() / 100 != 2) {
                throw new IllegalStateException(method + " " + path + " answered " + c.getResponseCode());
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            return reply.toString("UTF-8");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A picture the camera saved in the app's storage, handed to the app's image storage (queued for upload). */
    static void takePicture(String name) {
        try {
            File file = new File(AppHost.app().getFilesDir(), name);
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            app(ImagesStorage.class).storeUnchecked(Uri.fromFile(file));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every expense in the local database. */
    static List<Expense> local() {
        return app(ExpensesDataService.class).queryExpensesByParseCodes(true, Collections.singletonList(ExpenseParseCode.DEFAULT));
    }

    static Expense local(long id) {
        return app(ExpensesDataService.class).getExpenseById(id);
    }

    /** Puts a local expense into a queue, as the screens do. */
    static void queue(long id, ExpenseParseCode code) {
        app(ExpensesDataService.class).setParsingStatusForIds(Collections.singletonList(id), code);
    }

    /** Lets the loaders and background tasks settle, then returns the screen's texts. */
    static List<String> settle(Activity activity) {
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, 1500);
        return AppHost.texts(activity);
    }

    /** Waits until the screen shows (or no longer shows) the text. */
    static boolean shows(final Activity activity, final String text, final boolean shown) {
        return AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.texts(activity).contains(text) == shown;
            }
        }, 10000);
    }

    /** Pulls the current list down, as the user does to refresh it. */
    static void pullToRefresh(Activity list) {
        try {
            android.support.v4.widget.SwipeRefreshLayout layout = (android.support.v4.widget.SwipeRefreshLayout)
                    fragment(list, LIST).getView().findViewById(R.id.list_swipe_to_refresh);
            java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the list shows the pull-to-refresh spinner. */
    static boolean refreshing(Activity list) {
        return ((android.support.v4.widget.SwipeRefreshLayout) fragment(list, LIST).getView()
                .findViewById(R.id.list_swipe_to_refresh)).isRefreshing();
    }

    /** Pulls to refresh and lets the requested sync run; returns how many syncs ran. */
    static int refresh(Activity list) {
        pullToRefresh(list);
        return AppHost.sync();
    }

    static Fragment fragment(Activity activity, int id) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(id);
    }

    /** The row of a list fragment that shows the text. */
    static View row(Fragment fragment, String text) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The visible view of the screen that shows the text (a button, an action bar item). */
    static View viewShowing(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("nothing shows " + text);
        }
        return found;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the positive button of the confirmation dialog the fragment shows under the tag. */
    static void confirm(Fragment fragment, String tag) {
        AppHost.idle();
        DialogFragment dialog = (DialogFragment) fragment.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** The message of the latest dialog shown. */
    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }

    static String text(int id) {
        return AppHost.app().getString(id);
    }

    static String upper(int id) {
        return text(id).toUpperCase(java.util.Locale.getDefault());
    }

    static final int LIST = R.id.receipt_fragment;
    static final int HISTORY = R.id.history_fragment;
}
