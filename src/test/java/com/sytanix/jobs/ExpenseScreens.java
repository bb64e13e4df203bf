package com.sytanix.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.fragment.ReceiptListFragment;
import com.sytanix.model.Expense;

import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import roboguice.RoboGuice;

/**
 * What the expense-editing tests (J11-J14) share: a receipt put on the stand-in server as the
 * app's upload and the server's analysis do, opening a list row, and the activity manager's part
 * of startActivityForResult (starting the screen, handing its result back to the caller).
 */
final class ExpenseScreens {
    private ExpenseScreens() {
    }

    /** Uploads a receipt image for the user (POST /v3/ocr_expenses) and lets the server analyse it. */
    static long receiptOnServer(String user, String vendor, double amount, String currency, String date, String type) {
        long id = Backend.receipt(user);
        Backend.server().analyse(id, vendor, amount, currency, date, type, true);
        return id;
    }

    /** The expense as the app's local database holds it. */
    static Expense local(long id) {
        return RoboGuice.getInjector(AppHost.app()).getInstance(ExpensesDataService.class).getExpenseById(id);
    }

    /** Taps the list row of the expense, as a person does; returns the screen it opens. */
    static Activity openRow(final FragmentActivity list, final long id) {
        final ListView[] view = new ListView[1];
        final int[] row = {-1};
        boolean shown = AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (android.support.v4.app.Fragment fragment : list.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof ReceiptListFragment && fragment.isVisible()) {
                        ListView listView = ((ReceiptListFragment) fragment).getListView();
                        ListAdapter adapter = listView.getAdapter();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            Object item = adapter.getItem(i);
                            if (item instanceof ReceiptListFragment.ReceiptListItem
                                    && ((ReceiptListFragment.ReceiptListItem) item).getExpense() != null
                                    && ((ReceiptListFragment.ReceiptListItem) item).getExpense().getId() == id) {
                                view[0] = listView;
                                row[0] = i;
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        }, 10000);
        if (!shown) {
            throw new AssertionError("expense " + id + " is not in the list");
        }
        view[0].performItemClick(null, row[0], row[0]);
        AppHost.idle();
        return forResult(list);
    }

    /** Signs the user in, having granted storage as the person did when the app asked for it. */
    static Activity signIn(String user) {
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        return AppHost.signIn(user, Backend.PASSWORD);
    }

    /** Taps "manual" in the list's create menu (once the remote config has wired it); returns the editor. */
    static Activity createFromList(Activity list) {
        final View manual = list.findViewById(com.sytanix.R.id.action_create_manual);
        if (!AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manual.hasOnClickListeners();
            }
        }, 10000)) {
            throw new AssertionError("the create menu is not wired");
        }
        tap(manual);
        Activity editor = AppHost.follow(list);
        if (!(editor instanceof com.sytanix.activity.EditReceiptDetailActivity)) {
            throw new AssertionError("the editor did not open: " + editor);
        }
        return editor;
    }

    /** Starts the activity the caller started for a result, as the system does. */
    static Activity forResult(Activity caller) {
        ShadowActivity.IntentForResult next = shadowOf(caller).peekNextStartedActivityForResult();
        if (next == null) {
            throw new AssertionError("nothing was started for a result from " + caller.getClass().getSimpleName());
        }
        shadowOf(caller).getNextStartedActivityForResult();
        // the same start is also listed among the plain starts: taken too, so that no one follows it again
        Intent started = shadowOf(caller).peekNextStartedActivity();
        if (started != null && started.filterEquals(next.intent)) {
            shadowOf(caller).getNextStartedActivity();
        }
        return AppHost.start(next.intent);
    }

    /** Hands the finished screen's result back to its caller, as the system does. */
    static void returnResult(Activity caller, Activity finished, int requestCode) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
        }
        ShadowActivity shadow = shadowOf(finished);
        Intent request = new Intent(finished.getIntent());
        shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        AppHost.idle();
    }

    /** A finger down and up on the view, as a tap on a field with a touch listener arrives. */
    static void touch(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
    }

    /** The action bar's menu of the screen (its toolbar), as the person sees it. */
    static android.view.Menu menu(Activity activity) {
        activity.invalidateOptionsMenu();
        AppHost.idle();
        return ((android.support.v7.widget.Toolbar) activity.findViewById(com.sytanix.R.id.activity_toolbar)).getMenu();
    }

    /** Taps an action bar item. */
    static void select(Activity activity, int itemId) {
        android.view.MenuItem item = menu(activity).findItem(itemId);
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            throw new AssertionError("menu item " + activity.getResources().getResourceEntryName(itemId) + " is not offered");
        }
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        AppHost.idle();
    }

    /** The dialog shown under the tag, or null. */
    static android.app.AlertDialog dialog(FragmentActivity activity, String tag) {
        android.support.v4.app.DialogFragment fragment =
                (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : (android.app.AlertDialog) fragment.getDialog();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE / NEGATIVE) of the dialog shown under the tag. */
    static void answer(FragmentActivity activity, String tag, int button) {
        android.app.AlertDialog dialog = dialog(activity, tag);
        if (dialog == null) {
            throw new AssertionError("no dialog " + tag);
        }
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    /** The texts of a list's rows, as its adapter draws them. */
    static java.util.List<String> rows(android.widget.AbsListView list) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            collect(row, texts);
        }
        return texts;
    }

    private static void collect(View view, java.util.List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the list row showing the text (its first match). */
    static void tapRow(android.widget.AbsListView list, String text) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            collect(adapter.getView(i, null, list), texts);
            if (texts.contains(text)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** Types into the screen's search field (the expanded search action view), as a person does. */
    static void search(Activity activity, String query) {
        android.view.MenuItem item = menu(activity).findItem(com.sytanix.R.id.search);
        item.expandActionView();
        ((android.support.v7.widget.SearchView) item.getActionView()).setQuery(query, false);
        AppHost.idle();
    }

    static void tap(View view) {
        view.performClick();
        AppHost.idle();
    }
}
