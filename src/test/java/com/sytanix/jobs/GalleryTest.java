/*
 * Tests the gallery and camera routes of adding a receipt image, with the test playing the other
 * apps by answering the app's result requests by hand. A content provider registered under the
 * media store authority serves one JPEG at a fixed URI, and a gallery app is registered for
 * ACTION_PICK on content URIs. A pick from the list should queue exactly one expense, while a URI
 * the store cannot resolve queues none. The edit form's camera and gallery options instead hand
 * their image back as "extra_image_url", and the form shows it without queuing anything.
 * MediaStoreProvider.photo is static state that galleryWithPhoto must set before any query
 * arrives.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.CameraResultActivity;
import com.sytanix.activity.EditReceiptDetailActivity;
import com.sytanix.activity.GalleryActivity;
import com.sytanix.model.Expense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * J8, J9: an image picked in the gallery app becomes a queued expense; the edit form's camera and
 * gallery options return their image to the form, which shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {


    /** The media store's images: content://media/external/images/media/1 is the photo file. */
    public static class MediaStoreProvider extends Photos.OtherAppProvider {
        /**
         * Static so the provider instance Robolectric creates can read the file set by
         * galleryWithPhoto; while it is null, a query for the picked URI fails on
         * photo.getAbsolutePath().
         */
        static File photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor always carries these four columns, so any other URI gets an empty cursor
            // rather than null; that is how image 2 looks gone from the store.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED});
            if (uri.equals(pickedUri())) {
                // DATE_ADDED is in seconds, so the millisecond file time is divided by 1000: 5123
                // ms becomes 5.
                cursor.addRow(new Object[] {1, photo.getAbsolutePath(), photo.length(), photo.lastModified() / 1000});
            }
            return cursor;
        }
    }

    /**
     * The only URI the provider answers with a row: the external images URI with "1" appended.
     */
    static Uri pickedUri() {
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    }

    /** A photo in the phone's gallery and a gallery app that picks from it. */
    private static void galleryWithPhoto() throws Exception {
        // The photo goes to the public pictures directory, so the DATA column holds a real file
        // path that the app can open.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        MediaStoreProvider.photo = Photos.jpegFile(Photos.sharp(), new File(pictures, "receipt.jpg"));
        // Registered under MediaStore.AUTHORITY, so the app's resolver queries on media URIs reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // ACTION_PICK with the default category and a content scheme is what lets the app's pick
        // intent resolve to the installed gallery app.
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataScheme("content");
        Photos.installApp(Photos.GALLERY_APP, pick);
        Photos.grantCameraAndStorage();
    }

    /** Plays the gallery app: answers the pick request with the given media store URI. */
    private static void pick(Activity gallery, Uri picked) {
        // Taking the request removes it from the shadow's queue, so each call answers one pick.
        ShadowActivity.IntentForResult request = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // The result carries only the content URI; the app must look the file up through the
        // provider.
        shadowOf(gallery).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppHost.idle();
    }

    @Test
    public void galleryPickFromTheListBecomesQueuedExpense() throws Exception {
        galleryWithPhoto();
        Activity list = AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        // first an image gone from the media store since the gallery app listed it: nothing queued
        list.findViewById(R.id.action_create_gallery).performClick();
        // The first screen is fed image 2, which the provider has no row for.
        Activity gone = AppHost.start(AppHost.nextStarted(list));
        pick(gone, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"));
        // Even when the pick cannot be resolved, the screen finishes instead of waiting.
        assertTrue(gone.isFinishing());
        assertTrue(Photos.queued().isEmpty());

        list.findViewById(R.id.action_create_gallery).performClick();
        Intent started = AppHost.nextStarted(list);
        assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());
        Activity gallery = AppHost.start(started);

        pick(gallery, pickedUri());

        assertTrue(gallery.isFinishing());
        List<Expense> queued = Photos.queued();
        assertEquals(1, queued.size());
        // The queued expense holds a file URI built from the DATA path, not the content URI that
        // was picked.
        assertEquals(Uri.fromFile(MediaStoreProvider.photo).toString(), queued.get(0).getImageDataUrl());
    }

    /** Opens the list's new-expense form and its add-receipt options. */
    private static Activity openNewExpenseForm() {
        Activity list = AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        list.findViewById(R.id.action_create_manual).performClick();
        Intent started = AppHost.nextStarted(list);
        assertEquals(EditReceiptDetailActivity.class.getName(), started.getComponent().getClassName());
        Activity form = AppHost.start(started);
        // Opens the add-receipt options whose capture_layout and gallery_layout the form tests tap
        // next.
        form.findViewById(R.id.add_receipt_layout).performClick();
        return form;
    }

    /** Delivers the result of the screen the form started for a result, and waits for the image. */
    private static void returnToForm(final Activity form, ShadowActivity.IntentForResult request, Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The form gets back the same intent it started, so its result handling can match the
        // request.
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The assertion fails if, within the wait passed to AppHost.await, the receipt image never
        // becomes visible with a drawable set.
        assertTrue(AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView image = (ImageView) form.findViewById(R.id.receipt_img);
                return image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
            }
        }, 15000));
        // Once the image shows, the add-receipt options are hidden.
        assertEquals(View.GONE, form.findViewById(R.id.add_receipt_layout).getVisibility());
    }

    @Test
    public void editFormCameraOptionReturnsThePhotoToTheForm() throws Exception {
        // Without an app registered for ACTION_IMAGE_CAPTURE, the capture intent would not
        // resolve.
        Photos.installCamera();
        Photos.grantCameraAndStorage();
        Activity form = openNewExpenseForm();
        form.findViewById(R.id.capture_layout).performClick();
        // The form starts CameraResultActivity, which in turn sends the capture request that
        // takePhoto answers.
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CameraResultActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity camera = AppHost.start(request.intent);

        Photos.takePhoto(camera, Photos.sharp());

        String url = shadowOf(camera).getResultIntent().getStringExtra("extra_image_url");
        // The URL must point to a file the camera actually wrote, so its length is above zero.
        assertTrue(new File(Uri.parse(url).getPath()).length() > 0);
        returnToForm(form, request, camera);
        // An image taken for the form is not queued as a new expense.
        assertTrue(Photos.queued().isEmpty());
    }

    @Test
    public void editFormGalleryOptionReturnsThePickToTheForm() throws Exception {
        galleryWithPhoto();
        Activity form = openNewExpenseForm();
        form.findViewById(R.id.gallery_layout).performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity gallery = AppHost.start(request.intent);

        pick(gallery, pickedUri());

        // The gallery screen turns the picked content URI into the file URI of the photo before
        // returning it.
        assertEquals(Uri.fromFile(MediaStoreProvider.photo).toString(),
                shadowOf(gallery).getResultIntent().getStringExtra("extra_image_url"));
        returnToForm(form, request, gallery);
        assertTrue(Photos.queued().isEmpty());
    }
}
