/*
 * Drives the app's home-screen widgets under Robolectric. Each test either signs in against the
 * test backend or stays signed out, creates a widget through the shadow AppWidgetManager, reads
 * the views it renders, and taps them to check which activity intent goes out. The helpers build
 * on each other: tapped clears earlier intents, clicks and polls for the next one; tap reduces
 * that to a class name; showRows plays the launcher's list adapter so that texts can read the
 * rows. Tests that need rows or an export sign in and sync before creating the widget, so the
 * widget is built from data that is already there.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.CameraActivity;
import com.sytanix.activity.EditReceiptDetailActivity;
import com.sytanix.activity.ReceiptListActivity;
import com.sytanix.activity.SplashActivity;
import com.sytanix.activity.WidgetExportAllActivity;
import com.sytanix.widget.CameraWidgetProvider;
import com.sytanix.widget.HoneycombPlusLargeWidgetProvider;
import com.sytanix.widget.WidgetRemoteViewService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** J19 and J20: the camera widget, the large list widget and its export-all dialog. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Shadow of the application's AppWidgetManager: createWidget builds a widget from a provider
     * and a layout, and getViewFor returns its current inflated views, so a test fetches the view
     * again to see a refresh.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));

    /** Taps the widget's view and returns the activity intent it sends, or null. */
    private static Intent tapped(View view) {
        // A one-element array lets the anonymous Callable store the intent it finds, since a
        // captured local must be final.
        final Intent[] started = new Intent[1];
        // Clears intents started earlier in the test, so the polled intent is the one this click
        // produces and not an older one.
        drainStarted();
        view.performClick();
        // Polls until an activity intent appears, with 20000 as the limit passed to AppHost.await;
        // if await returns without one, started[0] is still null and so is the result.
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns from the shadow's queue, so
                // each intent is seen once.
                started[0] = shadowOf(AppHost.app()).getNextStartedActivity();
                return started[0] != null;
            }
        }, 20000);
        return started[0];
    }

    /** Taps the widget's view and returns the class name of the activity that opens, or null. */
    private static String tap(View view) {
        Intent started = tapped(view);
        // Relies on the widget sending explicit intents; the component's class name is what the
        // tests compare with Activity.class.getName().
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * Plays the launcher's part for the large widget's list: gets the rows from the widget's
     * RemoteViewsService and shows them in the widget's list view, as the host's adapter does.
     */
    private static void showRows(ListView list) {
        // setupService creates the service and runs its onCreate, as the system does before a host
        // binds to it.
        RemoteViewsService service = Robolectric.setupService(WidgetRemoteViewService.class);
        RemoteViewsService.RemoteViewsFactory factory =
                service.onGetViewFactory(new Intent(AppHost.app(), WidgetRemoteViewService.class));
        // The factory's onCreate and then onDataSetChanged load the rows before getCount and
        // getViewAt are read, as a host does on first bind.
        factory.onCreate();
        factory.onDataSetChanged();
        final List<RemoteViews> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // The host marks each row as a collection child (RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD).
            ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
            rows.add(row);
        }
        // The adapter inflates only each row's bare layout; the RemoteViews actions that fill in
        // texts, visibilities and clicks are applied afterwards with reapply, once the list has
        // made its children.
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return LayoutInflater.from(AppHost.app()).inflate(rows.get(position).getLayoutId(), parent, false);
            }
        });
        // A measure and layout pass at a fixed 1080 by 1920 makes the ListView create child views;
        // without it getChildCount stays zero and no row would be filled.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Child i matches row i only because the list is unscrolled, so its first visible position
        // is 0.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.get(i).reapply(AppHost.app(), list.getChildAt(i));
        }
    }

    /**
     * Collects the non-empty text of each visible TextView under the view, depth-first in child
     * order; a view that is not VISIBLE cuts off its whole subtree, so hidden parts of the widget
     * add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * getNextStartedActivity pops one intent per call, so looping until it returns null empties
     * the queue.
     */
    private static void drainStarted() {
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            continue;
        }
    }

    /**
     * Throws NullPointerException if the id is not in the inflated widget, which fails the test
     * instead of passing it.
     */
    private static int visibility(View widget, int id) {
        return widget.findViewById(id).getVisibility();
    }

    @Test
    public void cameraWidgetClickOpensTheCamera() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        int id = widgets.createWidget(CameraWidgetProvider.class, R.layout.widget_layout);
        assertEquals(CameraActivity.class.getName(),
                tap(widgets.getViewFor(id).findViewById(R.id.widget_btn_start_application)));
        // The tap must also have been tracked under WIDGET,CLICK, as read back by
        // PushSettingsTest.tracked.
        assertTrue(PushSettingsTest.tracked("WIDGET,CLICK"));
    }

    @Test
    public void signedOutEveryWidgetAreaOpensTheSplash() {
        // There is no sign-in in this test, so every widget area checked here must route to the
        // splash screen.
        int small = widgets.createWidget(CameraWidgetProvider.class, R.layout.widget_layout);
        assertEquals(SplashActivity.class.getName(),
                tap(widgets.getViewFor(small).findViewById(R.id.widget_btn_start_application)));
        int large = widgets.createWidget(HoneycombPlusLargeWidgetProvider.class, R.layout.large_widget_layout);
        View widget = widgets.getViewFor(large);
        // When signed out, the large widget shows its sign-in text view.
        assertEquals(View.VISIBLE, visibility(widget, R.id.large_widget_sign_int_text));
        assertEquals(SplashActivity.class.getName(), tap(widget.findViewById(R.id.large_widget_header)));
        assertEquals(SplashActivity.class.getName(), tap(widget.findViewById(R.id.large_widget_camera_button)));
    }

    @Test
    public void largeWidgetListsTheReceiptsNotYetExported() {
        // Two receipts for one user: one analysed on the server with merchant, amount, currency,
        // date and category, the other left in analysis, so the widget gets one row of each
        // layout.
        String user = Backend.newUser();
        long parsed = Backend.receipt(user);
        Backend.server().analyse(parsed, "Cafe Luna", 12.5, "USD", "2024-03-01", "LUNCH", true);
        Backend.receipt(user); // a second one, still being analysed
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.signIn(user, Backend.PASSWORD);
        // Syncs before creating the widget so that both receipts are present when its views and
        // rows are built.
        AppHost.sync();

        int id = widgets.createWidget(HoneycombPlusLargeWidgetProvider.class, R.layout.large_widget_layout);
        View widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, visibility(widget, R.id.large_widget_expense_list));
        assertEquals(View.VISIBLE, visibility(widget, R.id.large_widget_export_button));
        // With storage permission granted, the permission title stays hidden; the denied case is
        // tested below.
        assertEquals(View.GONE, visibility(widget, R.id.large_widget_permission_title));

        ListView list = widget.findViewById(R.id.large_widget_expense_list);
        showRows(list);
        // Each receipt gets exactly one row.
        assertEquals(2, list.getChildCount());
        // One row layout per state: the parsed receipt's fields, the other's status and ETA.
        int parsedRow = texts(list.getChildAt(0)).contains("Cafe Luna") ? 0 : 1;
        // Row order is not assumed: the parsed row is found by its merchant text, and the other is
        // 1 - parsedRow, which holds only with exactly two rows.
        List<String> parsedTexts = texts(list.getChildAt(parsedRow));
        List<String> analysingTexts = texts(list.getChildAt(1 - parsedRow));
        // Expected display forms: category LUNCH shows as Lunch, the date 2024-03-01 as Mar 1,
        // 2024, and the amount 12.5 with two decimals as 12.50.
        assertTrue(parsedTexts.toString(), parsedTexts.containsAll(Arrays.asList(
                "Lunch", "Cafe Luna", "Mar 1, 2024", "12.50", "USD")));
        assertEquals(View.VISIBLE, list.getChildAt(parsedRow).findViewById(R.id.receipt_ready_icon).getVisibility());
        assertTrue(analysingTexts.toString(), analysingTexts.containsAll(Arrays.asList(
                "Analyzing receipt…", "Estimated processing time", "1 minute")));

        // A row opens that expense's editor; the header opens the list; the camera button the camera.
        drainStarted();
        // Clicks the parsed row through the list itself, passing its position also as its id.
        list.performItemClick(list.getChildAt(parsedRow), parsedRow, parsedRow);
        // Runs pending main-looper work so that the started intent is queued before it is read.
        AppHost.idle();
        Intent editor = shadowOf(AppHost.app()).getNextStartedActivity();
        assertNotNull(editor);
        assertEquals(EditReceiptDetailActivity.class.getName(), editor.getComponent().getClassName());
        // The editor learns which expense to open from this extra, which must equal the server id
        // of the parsed receipt; the default of -1 covers a missing extra and cannot match.
        assertEquals(parsed, editor.getLongExtra("com.sytanix.extra.expenseId", -1));
        assertEquals(ReceiptListActivity.class.getName(), tap(widget.findViewById(R.id.large_widget_header)));
        assertEquals(CameraActivity.class.getName(), tap(widget.findViewById(R.id.large_widget_camera_button)));
    }

    @Test
    public void withoutStoragePermissionTheWidgetAsksForIt() {
        AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        // The permission is denied after sign-in but before the widget is created, so the widget
        // is built in its no-permission state.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int id = widgets.createWidget(HoneycombPlusLargeWidgetProvider.class, R.layout.large_widget_layout);
        View widget = widgets.getViewFor(id);
        assertEquals(View.GONE, visibility(widget, R.id.large_widget_expense_list));
        // The prompt is matched as an exact string, so any change to that text breaks this check.
        assertTrue(texts(widget).contains("Please allow the Storage permission in the app settings to continue."));
    }

    @Test
    public void exportAllExportsThePendingExpensesThenNothingIsExportable() {
        String user = Backend.newUser();
        long id = Backend.receipt(user);
        Backend.server().analyse(id, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH", true);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.signIn(user, Backend.PASSWORD);
        AppHost.sync();
        int widgetId = widgets.createWidget(HoneycombPlusLargeWidgetProvider.class, R.layout.large_widget_layout);
        View widget = widgets.getViewFor(widgetId);

        // Cancel closes and exports nothing.
        Activity dialog = AppHost.start(tapped(widget.findViewById(R.id.large_widget_export_button)));
        // tapped only returns the intent that the export button sends; AppHost.start then launches
        // it as the dialog activity.
        assertEquals(WidgetExportAllActivity.class, dialog.getClass());
        dialog.findViewById(R.id.widget_btn_cancel).performClick();
        assertTrue(dialog.isFinishing());
        // Syncing after cancel pushes any pending change, so an expense still not exported on the
        // server shows that cancel queued nothing.
        AppHost.sync();
        assertFalse(Backend.server().expense(id).isExported());

        // A fresh tap opens a second dialog, because the first one has already finished.
        dialog = AppHost.start(tapped(widget.findViewById(R.id.large_widget_export_button)));
        dialog.findViewById(R.id.widget_btn_ok).performClick();
        assertTrue(dialog.isFinishing());
        AppHost.sync();
        assertTrue("exported on the server", Backend.server().expense(id).isExported());
        // The sync refreshed the widget: nothing left to export.
        widget = widgets.getViewFor(widgetId);
        // With nothing left pending, the widget shows the disabled export button in place of the
        // active one.
        assertEquals(View.GONE, visibility(widget, R.id.large_widget_export_button));
        assertEquals(View.VISIBLE, visibility(widget, R.id.large_widget_export_disable_button));
    }
}
