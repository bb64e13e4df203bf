/*
 * Robolectric tests for the full-size receipt image screen. openImage waits for the editor's
 * thumbnail to become clickable, taps it and returns the started screen; PickerTest reuses it.
 * shown waits for a bitmap, and doubleTap feeds a two-tap gesture and advances the main looper.
 * form returns the editor's fragment, whose receipt reflects what returnResult handed back. One
 * test rotates and zooms a receipt analysed on the server; the other removes the image of a manual
 * expense made from a failed receipt.
 */
package com.sytanix.jobs;

import static com.sytanix.jobs.ExpenseScreens.forResult;
import static com.sytanix.jobs.ExpenseScreens.local;
import static com.sytanix.jobs.ExpenseScreens.menu;
import static com.sytanix.jobs.ExpenseScreens.returnResult;
import static com.sytanix.jobs.ExpenseScreens.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.EditReceiptDetailActivity;
import com.sytanix.activity.ReceiptDetailActivity;
import com.sytanix.fragment.EditReceiptDetailFragment;
import com.sytanix.stubserver.StubStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * J12: the full-size receipt image (ReceiptDetailActivity), opened from the editor's thumbnail:
 * zoomable, rotated (the orientation goes back to the editor) and, for a manual draft, removed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptImageTest {

    /** Waits for the editor's thumbnail to load and taps it; returns the full-size screen. */
    static Activity openImage(Activity editor) {
        final View thumbnail = editor.findViewById(R.id.receipt_img);
        assertTrue("the thumbnail loads", AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The thumbnail only gets a click listener once it has loaded, so this is the
                // readiness signal, allowed up to 30 seconds.
                return thumbnail.hasOnClickListeners();
            }
        }, 30000));
        ExpenseScreens.tap(thumbnail);
        Activity image = forResult(editor);
        assertEquals(ReceiptDetailActivity.class, image.getClass());
        return image;
    }

    static Bitmap shown(Activity image) {
        final ImageView view = image.findViewById(R.id.receipt_detail_img);
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the drawable is a BitmapDrawable, because the return below casts it.
                // If the wait times out, that cast throws ClassCastException.
                return view.getDrawable() instanceof BitmapDrawable;
            }
        }, 15000);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Two quick taps in the middle of the view, then the zoom animation's time. */
    static void doubleTap(View view) {
        // Taps at the view's centre; a 400 by 600 view gives (200, 300).
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // Downs at t and t + 150 with ups 50 ms after each, so the second tap comes well within
        // the platform's double-tap timeout.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the main looper by one second lets the zoom animation's posted frames run
        // before callers check the result.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    static EditReceiptDetailFragment form(Activity editor) {
        return (EditReceiptDetailFragment) ((FragmentActivity) editor).getSupportFragmentManager()
                .findFragmentById(R.id.edit_receipt_fragment);
    }

    /** The EXIF orientation of an image turned a quarter clockwise. */
    private static final int ROTATE_90 = android.media.ExifInterface.ORIENTATION_ROTATE_90;

    @Test
    public void rotateTurnsTheImageAndTheOrientationComesBackToTheEditor() {
        String user = Backend.newUser();
        final long id = ExpenseScreens.receiptOnServer(user, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH");
        FragmentActivity list = (FragmentActivity) ExpenseScreens.signIn(user);
        AppHost.sync();
        Activity editor = ExpenseScreens.openRow(list, id);
        Activity image = openImage(editor);

        Bitmap upright = shown(image);
        // The unrotated receipt is portrait, taller than wide; the rotated check further down
        // expects the opposite.
        assertTrue(upright.getHeight() > upright.getWidth());

        // zoom: a double tap zooms in 3x and hides the expense's details, another zooms out
        final View details = image.findViewById(R.id.receipt_details);
        assertEquals(View.VISIBLE, details.getVisibility());
        doubleTap(image.findViewById(R.id.receipt_detail_img));
        assertTrue("zoomed in", AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.getVisibility() == View.GONE;
            }
        }, 10000));
        doubleTap(image.findViewById(R.id.receipt_detail_img));
        assertTrue("zoomed out", AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.getVisibility() == View.VISIBLE;
            }
        }, 10000));
        // An analysed server receipt offers no remove option.
        assertFalse(menu(image).findItem(R.id.receipt_detail_remove).isVisible());
        select(image, R.id.receipt_detail_rotate);
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Integer.valueOf(...).equals compares without unboxing, so a still-null local
                // orientation just means "not yet" instead of throwing.
                return Integer.valueOf(ROTATE_90).equals(local(id).getImageOrientation());
            }
        }, 10000);
        assertEquals(ROTATE_90, (int) local(id).getImageOrientation());
        final ImageView view = image.findViewById(R.id.receipt_detail_img);
        assertTrue("the turned image is shown", AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Once wider than tall, the bitmap shows the quarter turn.
                Bitmap turned = ((BitmapDrawable) view.getDrawable()).getBitmap();
                return turned.getWidth() > turned.getHeight();
            }
        }, 15000));

        image.onBackPressed();
        returnResult(editor, image, 5);
        // After back and returnResult, the editor's own receipt carries the new orientation.
        assertEquals(ROTATE_90, (int) form(editor).getReceipt().getImageOrientation());
    }

    @Test
    public void removingTheImageOfAManualDraftClearsItInTheEditor() {
        String user = Backend.newUser();
        long id = Backend.receipt(user);
        // The receipt is marked unreadable on the server, so its row opens the resolve screen, not
        // the editor.
        Backend.server().fail(id, StubStore.UNREADABLE, null, null);
        FragmentActivity list = (FragmentActivity) ExpenseScreens.signIn(user);
        AppHost.sync();
        Activity resolve = ExpenseScreens.openRow(list, id);
        // "enter manually": a new expense made from the failed receipt's image
        ExpenseScreens.tap(resolve.findViewById(R.id.receipt_resolve_options_manual));
        Activity editor = AppHost.follow(resolve);
        assertEquals(EditReceiptDetailActivity.class, editor.getClass());
        Activity image = openImage(editor);
        shown(image);
        // For this manual draft, unlike the analysed receipt, the remove option shows.
        assertTrue(menu(image).findItem(R.id.receipt_detail_remove).isVisible());

        select(image, R.id.receipt_detail_remove);
        returnResult(editor, image, 5);
        // After removal the editor's receipt has no images, the thumbnail is gone and the
        // add-receipt area shows instead.
        assertEquals(0, form(editor).getReceipt().getTotalImageCount());
        assertEquals(View.GONE, editor.findViewById(R.id.receipt_img).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.add_receipt_layout).getVisibility());
    }
}
