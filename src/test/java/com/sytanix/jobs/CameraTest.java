/*
 * Follows a receipt photo from the list's camera button to a queued expense. openCameraFromList
 * signs in, installs a camera app and grants permissions, then taps the button and starts the
 * CameraActivity the list asked for. Photos feeds that screen a sharp or blurred image. A sharp
 * photo closes the camera at once and queues an expense. A blurred photo opens a preview whose
 * retake or accept decides the outcome, and for users with the ebunsho_user preference a different
 * preview checks blur again. The last tests pin the blur score split and the screen's behaviour
 * without camera permission or without a camera app.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dranetra.receipt.detection.nativemath.QualityAssessment;
import com.google.inject.Key;
import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.CameraActivity;
import com.sytanix.activity.EBunshoPreviewImageActivity;
import com.sytanix.activity.PreviewImageActivity;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.stubserver.StubStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;

/**
 * J5-J7: a receipt photo taken from the list's camera button, through the camera app, the blur
 * check on the native library, the blur preview and the compliance (EBunsho) preview, into a
 * local expense queued for upload that the next sync uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * The list from the last openCameraFromList call, kept so a test can start a retake from that
     * same list.
     */
    private Activity list;


    /** Signs in, installs a camera app, grants the permissions and taps the list's camera button. */
    private Activity openCameraFromList(String user, boolean complianceUser) {
        list = AppHost.signIn(user, Backend.PASSWORD);
        // The flag is written with commit, which finishes writing before it returns, so the camera
        // screen started below already sees it.
        if (complianceUser) {
            // The user's setting for e-document (EBunsho) compliance.
            AppHost.app().getSharedPreferences("com.sytanix.prefs", 0).edit().putBoolean("ebunsho_user", true).commit();
        }
        Photos.installCamera();
        Photos.grantCameraAndStorage();
        // The tap only asks for the camera screen. The test checks that it is CameraActivity and
        // starts it itself.
        list.findViewById(R.id.action_create_capture).performClick();
        Intent camera = AppHost.nextStarted(list);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        return AppHost.start(camera);
    }

    @Test
    public void sharpPhotoBecomesQueuedExpenseThatTheNextSyncUploads() throws Exception {
        String user = Backend.newUser();
        Activity camera = openCameraFromList(user, false);

        Photos.takePhoto(camera, Photos.sharp());

        // A sharp photo needs no preview: the camera closes and exactly one expense is queued. Its
        // image URL is a file URI pointing to a non-empty file.
        assertTrue(camera.isFinishing());
        List<Expense> queued = Photos.queued();
        assertEquals(1, queued.size());
        File photo = new File(Uri.parse(queued.get(0).getImageDataUrl()).getPath());
        assertTrue(photo.length() > 0);

        // The sync uploads the queued expense with its image and empties the queue.
        AppHost.sync();
        List<StubStore.Expense> onServer = Backend.server().expenses(user);
        assertEquals(1, onServer.size());
        assertTrue(onServer.get(0).image.length > 0);
        assertTrue(Photos.queued().isEmpty());
    }

    @Test
    public void blurredPhotoOpensThePreviewWhereAcceptStoresAndRetakeCapturesAgain() throws Exception {
        Activity camera = openCameraFromList(Backend.newUser(), false);

        Photos.takePhoto(camera, Photos.blurred());

        // A blurred photo keeps the camera open and queues nothing until the preview decides.
        assertFalse(camera.isFinishing());
        assertTrue(Photos.queued().isEmpty());
        Intent previewIntent = AppHost.nextStarted(camera);
        assertEquals(PreviewImageActivity.class.getName(), previewIntent.getComponent().getClassName());

        // Retake: the preview answers, the camera is asked again for a new file.
        Activity preview = AppHost.start(previewIntent);
        preview.findViewById(R.id.retake_btn).performClick();
        assertTrue(preview.isFinishing());
        // Results are not passed between screens here, so the preview's result code and intent are
        // handed to the camera by hand. After a retake nothing is queued and the camera waits for
        // another capture.
        shadowOf(camera).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        AppHost.idle();
        assertTrue(Photos.queued().isEmpty());

        // A second blurred photo, accepted this time.
        Photos.takePhoto(camera, Photos.blurred());
        // Accepting makes the camera store the blurred photo and close, which leaves one queued
        // expense.
        previewIntent = AppHost.nextStarted(camera);
        preview = AppHost.start(previewIntent);
        preview.findViewById(R.id.accept_btn).performClick();
        shadowOf(camera).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        AppHost.idle();
        assertTrue(camera.isFinishing());
        assertEquals(1, Photos.queued().size());
    }

    @Test
    public void complianceUserGetsTheEBunshoPreviewWhichRechecksBlurAndOffersRetakeOrAccept() throws Exception {
        Activity camera = openCameraFromList(Backend.newUser(), true);
        Photos.takePhoto(camera, Photos.blurred());
        Activity preview = eBunshoPreviewWithBlurWarning(camera);

        // Retake goes back to the camera it came from.
        preview.findViewById(R.id.retake_btn).performClick();
        assertTrue(preview.isFinishing());
        // Retake here returns no result to the camera. Instead the preview starts a fresh
        // CameraActivity and closes itself.
        Intent again = AppHost.nextStarted(preview);
        assertEquals(CameraActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(Photos.queued().isEmpty());

        camera = AppHost.start(again);
        Photos.takePhoto(camera, Photos.blurred());
        preview = eBunshoPreviewWithBlurWarning(camera);
        // Accept queues the expense from the preview itself, with no result passed back to the
        // camera.
        preview.findViewById(R.id.accept_btn).performClick();
        assertTrue(preview.isFinishing());
        assertEquals(1, Photos.queued().size());
    }

    /**
     * Starts the preview the camera asked for and checks that it is the EBunsho one. It then waits
     * up to 10000 ms for the blur warning, because that check completes after the screen is up.
     */
    private static Activity eBunshoPreviewWithBlurWarning(Activity camera) {
        Intent previewIntent = AppHost.nextStarted(camera);
        assertEquals(EBunshoPreviewImageActivity.class.getName(), previewIntent.getComponent().getClassName());
        final Activity preview = AppHost.start(previewIntent);
        assertTrue(AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return preview.findViewById(R.id.blur_warning_view).getVisibility() == View.VISIBLE;
            }
        }, 10000));
        return preview;
    }

    @Test
    public void sharpAndBlurredPhotosSplitAtTheThreshold() throws Exception {
        QualityAssessment assessment = new QualityAssessment();
        File dir = AppHost.app().getCacheDir();
        // Each image is written as a JPEG in the cache dir and scored by QualityAssessment. The
        // test pins the split at 0.0035: the sharp image must score above it, the blurred one from
        // 0 to 0.0035 inclusive.
        double sharp = assessment.assess(Photos.jpegFile(Photos.sharp(), new File(dir, "sharp.jpg")).getPath()).score;
        double blurred = assessment.assess(Photos.jpegFile(Photos.blurred(), new File(dir, "blurred.jpg")).getPath()).score;
        assertTrue("sharp " + sharp, sharp > 0.0035);
        assertTrue("blurred " + blurred, blurred >= 0 && blurred <= 0.0035);
    }

    @Test
    public void retakeReplacesTheExpenseItWasStartedFor() throws Exception {
        String user = Backend.newUser();
        Activity camera = openCameraFromList(user, false);
        Photos.takePhoto(camera, Photos.sharp());
        // The id of the first queued expense, which the retake is expected to replace.
        long oldId = Photos.queued().get(0).getId();

        // The list's retake on that expense, as the error options dialog calls it.
        RoboGuice.getInjector(list).getInstance(Key.get(NavigationService.class)).openCameraForExpense(oldId);
        // Uses the list field set by openCameraFromList. A photo taken for an existing expense
        // must mark the old one QUEUED_FOR_DELETE and queue one new expense with a different id.
        Activity retake = AppHost.start(AppHost.nextStarted(list));
        Photos.takePhoto(retake, Photos.sharp());

        assertEquals(ExpenseParseCode.QUEUED_FOR_DELETE, Photos.expenses().getExpenseById(oldId).getParsingStatusCode());
        List<Expense> queued = Photos.queued();
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).getId() != oldId);
    }

    @Test
    public void withoutCameraPermissionTheScreenWarnsAndTakesNoPicture() {
        // Unlike openCameraFromList, this test grants no permissions, so the camera screen shows
        // its warning, sends no capture request and stays open.
        Activity list = AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        Photos.installCamera();
        list.findViewById(R.id.action_create_capture).performClick();
        Activity camera = AppHost.start(AppHost.nextStarted(list));

        TextView warning = (TextView) camera.findViewById(R.id.camera_no_permission_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(camera.getString(R.string.enable_permission_msg, camera.getString(R.string.camera)),
                warning.getText().toString());
        assertNull(Photos.captureRequest(camera));
        assertFalse(camera.isFinishing());
    }

    @Test
    public void withNoCameraAppTheScreenSaysSoAndCloses() {
        Activity list = AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        // Permissions are granted but no camera app is installed, so the screen shows the
        // unavailable toast and closes without a capture request.
        Photos.grantCameraAndStorage();
        list.findViewById(R.id.action_create_capture).performClick();
        Activity camera = AppHost.start(AppHost.nextStarted(list));

        assertEquals(camera.getString(R.string.camera_unavailable_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());
        assertNull(Photos.captureRequest(camera));
    }
}
