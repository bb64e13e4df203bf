/*
 * Tests that images another app shares into ShareActivity are copied into the app's images folder
 * and queued as expenses for upload. photosApp writes two JPEGs into a folder two levels above the
 * app's cache dir and registers PhotosProvider so content URIs reach them. share builds a SEND or
 * SEND_MULTIPLE intent from those URIs, starts the activity and waits up to 20 seconds for it to
 * finish. Each test signs in or not and grants permissions before sharing, then checks the latest
 * toast and the list that Photos.queued returns.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.ShareActivity;
import com.sytanix.model.Expense;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * J10: another app shares images into the app; each is copied into the app's images and queued
 * for upload.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Serves both as the provider's authority and as the folder name, so the URIs built in
     * photosApp resolve to files in that folder.
     */
    static final String PHOTOS_APP = "com.example.photos";

    /** The sharing app's provider: content://com.example.photos/NAME is the file NAME in its folder. */
    public static class PhotosProvider extends Photos.OtherAppProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so photosApp must set
         * this before any URI is opened.
         */
        static File folder;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** Two photos in the sharing app, served by its provider. */
    private static List<Uri> photosApp() throws Exception {
        // Going up from the cache dir twice puts the folder beside the parent of the app's cache
        // dir instead of inside it.
        PhotosProvider.folder = new File(AppHost.app().getCacheDir().getParentFile().getParentFile(), PHOTOS_APP);
        // a.jpg gets the sharp picture and b.jpg the blurred one, so the two copies have different
        // bytes and can be told apart later.
        Photos.jpegFile(Photos.sharp(), new File(PhotosProvider.folder, "a.jpg"));
        Photos.jpegFile(Photos.blurred(), new File(PhotosProvider.folder, "b.jpg"));
        // Registers the provider under the authority, so the content resolver routes these URIs to
        // openFile.
        Robolectric.setupContentProvider(PhotosProvider.class, PHOTOS_APP);
        return Arrays.asList(Uri.parse("content://" + PHOTOS_APP + "/a.jpg"), Uri.parse("content://" + PHOTOS_APP + "/b.jpg"));
    }

    /** Sends the images as the sharing app does (the chooser has picked this app) and waits for the screen to close. */
    private static Activity share(List<Uri> images) {
        // One image uses ACTION_SEND with a single Uri extra, and two or more use
        // ACTION_SEND_MULTIPLE with a list under the same key; setClass sends the intent straight
        // to ShareActivity.
        Intent send = new Intent(images.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setType("image/jpeg").setClass(AppHost.app(), ShareActivity.class);
        if (images.size() == 1) {
            send.putExtra(Intent.EXTRA_STREAM, images.get(0));
        } else {
            // Copied into an ArrayList because putParcelableArrayListExtra takes only that type,
            // and Arrays.asList or subList do not return one.
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(images));
        }
        final Activity activity = AppHost.start(send);
        // ShareActivity is expected to finish by itself; if it is still open after 20000 ms the
        // assertion fails.
        assertTrue(AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }, 20000));
        return activity;
    }

    @Test
    public void shareOfTwoImagesQueuesACopyOfEach() throws Exception {
        List<Uri> images = photosApp();
        AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        Photos.grantCameraAndStorage();

        Activity activity = share(images);

        // The plural for a count of 2, formatted with 2, must be the latest toast shown.
        assertEquals(activity.getResources().getQuantityString(R.plurals.image_queued_for_upload, 2, 2),
                ShadowToast.getTextOfLatestToast());
        List<Expense> queued = Photos.queued();
        assertEquals(2, queued.size());
        List<byte[]> copies = new ArrayList<>();
        for (Expense expense : queued) {
            // The image data URL is parsed as a URI whose path is the copy on disk, and that copy
            // must sit in a folder named images.
            File copy = new File(Uri.parse(expense.getImageDataUrl()).getPath());
            assertEquals("images", copy.getParentFile().getName());
            copies.add(FileUtils.readFileToByteArray(copy));
        }
        byte[] a = FileUtils.readFileToByteArray(new File(PhotosProvider.folder, "a.jpg"));
        byte[] b = FileUtils.readFileToByteArray(new File(PhotosProvider.folder, "b.jpg"));
        // The queue order is not fixed here, so either pairing passes: copy 0 equals a and copy 1
        // equals b, or the reverse.
        assertTrue(Arrays.equals(copies.get(0), a) ? Arrays.equals(copies.get(1), b)
                : Arrays.equals(copies.get(0), b) && Arrays.equals(copies.get(1), a));
    }

    @Test
    public void withNoAccountTheShareSaysSoAndQueuesNothing() throws Exception {
        List<Uri> images = photosApp();
        Photos.grantCameraAndStorage();

        // subList(0, 1) makes share take the single-image ACTION_SEND path.
        Activity activity = share(images.subList(0, 1));

        assertEquals(activity.getString(R.string.sharing_no_user_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(Photos.queued().isEmpty());
    }

    @Test
    public void imagesPrivateToTheAppAreSkipped() throws Exception {
        List<Uri> images = photosApp();
        AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        Photos.grantCameraAndStorage();
        File own = Photos.jpegFile(Photos.sharp(), new File(AppHost.app().getFilesDir(), "private.jpg"));
        Uri ownFile = Uri.fromFile(new File(AppHost.app().getFilesDir(), "../files/private.jpg"));
        // The same private file, reached through the app's own fileprovider authority.
        Uri ownProvider = Uri.parse("content://" + AppHost.app().getPackageName() + ".fileprovider/files/private.jpg");

        // The two URIs into the app's own files come before and after the sharing app's image.
        share(Arrays.asList(ownFile, images.get(0), ownProvider));

        List<Expense> queued = Photos.queued();
        // Only a.jpg from the sharing app is queued, and its copy has the same bytes as the
        // original.
        assertEquals(1, queued.size());
        assertArrayEquals(FileUtils.readFileToByteArray(new File(PhotosProvider.folder, "a.jpg")),
                FileUtils.readFileToByteArray(new File(Uri.parse(queued.get(0).getImageDataUrl()).getPath())));
        // Skipping the private URIs leaves the private file in place.
        assertTrue(own.exists());
    }
}
