package com.sytanix.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.inject.Key;
import com.sytanix.AppHost;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import roboguice.RoboGuice;

/**
 * The other apps and the person around the camera, gallery and share jobs: photos (a sharp one
 * with hard edges, a blurred one), a camera app and a gallery app installed on the phone, the user
 * granting the permissions, and the app's local expenses read back.
 */
final class Photos {
    static final String CAMERA_APP = "com.example.camera";
    static final String GALLERY_APP = "com.example.gallery";

    private Photos() {
    }

    /** A 800x600 checkerboard of 8-pixel squares: strong edges everywhere. */
    static Bitmap sharp() {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (int y = 0; y < 600; y += 8) {
            for (int x = (y / 8) % 2 * 8; x < 800; x += 16) {
                canvas.drawRect(x, y, x + 8, y + 8, black);
            }
        }
        return bitmap;
    }

    /** The same kind of pattern drawn 50 times smaller and scaled up smoothly: no sharp edge. */
    static Bitmap blurred() {
        Bitmap small = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 16; x++) {
                small.setPixel(x, y, (x + y) % 2 == 0 ? Color.WHITE : Color.BLACK);
            }
        }
        return Bitmap.createScaledBitmap(small, 800, 600, true);
    }

    static void writeJpeg(Bitmap bitmap, OutputStream out) throws IOException {
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("JPEG compression failed");
            }
        } finally {
            out.close();
        }
    }

    static File jpegFile(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        writeJpeg(bitmap, new FileOutputStream(file));
        return file;
    }

    /** Installs an app with an activity answering the intent filter's action. */
    static void installApp(String pkg, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(AppHost.app().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    static void installCamera() {
        installApp(CAMERA_APP, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    static void grantCameraAndStorage() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Plays the camera app: takes the capture request the activity started, writes the photo to
     * its EXTRA_OUTPUT (through the content resolver, as the camera app does with the granted URI)
     * and returns RESULT_OK.
     */
    static void takePhoto(Activity activity, Bitmap photo) throws IOException {
        ShadowActivity.IntentForResult request = captureRequest(activity);
        org.junit.Assert.assertNotNull("no capture request", request);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(photo, AppHost.app().getContentResolver().openOutputStream(output));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppHost.idle();
    }

    /** The camera request the activity started last, or null. */
    static ShadowActivity.IntentForResult captureRequest(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        while (request != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        return request;
    }

    static ExpensesDataService expenses() {
        return RoboGuice.getInjector(AppHost.app()).getInstance(Key.get(ExpensesDataService.class));
    }

    static List<Expense> withStatus(ExpenseParseCode code) {
        return expenses().queryExpensesByParseCodes(false, Collections.singletonList(code));
    }

    static List<Expense> queued() {
        return withStatus(ExpenseParseCode.QUEUED_FOR_UPLOAD);
    }

    /** Another app's content provider serving photos: reads only, of JPEG images. */
    abstract static class OtherAppProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
