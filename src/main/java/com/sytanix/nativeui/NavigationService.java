/*
 * Starts the app's screens and the system camera and image picker. Instance methods use the
 * injected context, so injection must run first. Methods that expect a result call
 * startActivityForResult on the given activity, and the result arrives in that activity's
 * onActivityResult. Intents are mostly built by ActivityIntents; flags and extras are added here
 * under private keys that target screens must read by the same strings.
 */
package com.sytanix.nativeui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.widget.Toast;

import com.sytanix.R;
import com.sytanix.activity.CameraActivity;
import com.sytanix.activity.EBunshoPreviewImageActivity;
import com.sytanix.activity.EditReceiptDetailActivity;
import com.sytanix.activity.GalleryActivity;
import com.sytanix.activity.InsufficientPermissionsActivity;
import com.sytanix.activity.ReceiptListActivity;
import com.sytanix.activity.SearchActivity;
import com.sytanix.activity.SignInActivity;
import com.sytanix.activity.SplashActivity;

import java.io.Serializable;

import javax.inject.Inject;

/**
 * Class to provide possible navigations from one screen to another, with application domain knowledge
 */

public class NavigationService {
    private static final String EXTRA_EXPENSE_IS_HISTORICAL = "com.sytanix.extra.isHistoricalExpense";
    private static final String EXTRA_WIDGET_CAMERA = "com.sytanix.extra.widget.camera";
    private static final String EXTRA_SOURCE_ACTIVITY = "sourceActivity";
    private static final String EXTRA_BLUR_EBUNSHO = "isBlurred";
    private static final String EXTRA_SEARCH_TYPE = "com.sytanix.extra.search.type";
    private static final String EXTRA_CURRENT_SELECTED_ITEM = "com.sytanix.extra.current.selected.item";
    private static final String EXTRA_PERMISSION_TITLE = "com.sytanix.extra.permission.title";
    private static final String EXTRA_SIGNED_IN = "com.sytanix.extra.signin";

    /**
     * Request codes for results sent back to the calling activity. openSearch uses searchType as
     * its code instead, so a searchType equal to one of these would look the same in
     * onActivityResult.
     */
    private static final int CREATE_CAMERA_REQUEST_CODE = 1;
    private static final int PICK_IMG_REQUEST_CODE = 3;
    private static final int EDIT_EBUNSHO_REQUEST_CODE = 4;
    private static final int EDIT_EXPENSE_REQUEST_CODE = 6;

    @Inject
    public Context context;

    /**
     * Opens the detail screen with the create flag false and says whether the expense is
     * historical. The result comes back to activity under EDIT_EXPENSE_REQUEST_CODE.
     */
    public final void openEditReceiptDetail(Activity activity, long expenseId, boolean isHistoricalDetail) {
        Intent intent = ActivityIntents.createEditExpenseIntent(context, expenseId, false, EditReceiptDetailActivity.class);
        intent.putExtra(EXTRA_EXPENSE_IS_HISTORICAL, isHistoricalDetail);

        activity.startActivityForResult(intent, EDIT_EXPENSE_REQUEST_CODE);
    }

    /**
     * Same target as openEditReceiptDetail, but with the create flag true, no historical extra and
     * no result.
     */
    public final void openCreateExpense(long expenseId) {
        Intent intent = ActivityIntents.createEditExpenseIntent(context, expenseId, true, EditReceiptDetailActivity.class);
        context.startActivity(intent);
    }

    public static void replaceActivity(Activity activity, Class<?> newActivity) {
        ActivityIntents.startActivityAndFinish(activity, newActivity);
    }

    public final void openCamera() {
        context.startActivity(ActivityIntents.createIntent(context, CameraActivity.class));
    }

    /**
     * Marks the launch as coming from the widget. NEW_TASK lets it start from a context that may
     * not be an activity, and CLEAR_TOP closes any screens above an existing CameraActivity.
     */
    public final void openCameraWidget() {
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra(EXTRA_WIDGET_CAMERA, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public final void openCameraForExpense(long expenseId) {
        context.startActivity(ActivityIntents.createCameraIntentForExpense(context, expenseId));
    }

    public final void openGallery() {
        context.startActivity(ActivityIntents.createIntent(context, GalleryActivity.class));
    }

    public final void openSplash() {
        Intent intent = SplashActivity.createIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * First checks that some app can view the URL; if none can, it shows a long toast instead of
     * starting an activity.
     */
    public final void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));

        if (!ActivityIntents.canResolveIntent(intent, context)) {
            Toast.makeText(context, R.string.browser_unavailable_msg, Toast.LENGTH_LONG).show();
        } else {
            context.startActivity(intent);
        }

    }

    public final void openActivity(Class<?> activity) {
        context.startActivity(ActivityIntents.createIntent(context, activity));
    }

    public final void startActivityWithUri(Activity activity, Class<?> targetActivity, Uri imageUri) {
        activity.startActivityForResult(ActivityIntents.createUriIntent(context, imageUri, targetActivity), EDIT_EBUNSHO_REQUEST_CODE);
    }

    /**
     * The source screen's simple class name and the blur flag are added only when activity is not
     * null.
     */
    public final void openImagePreview(Activity activity, Uri uri, Boolean performBlur) {
        Intent intent = ActivityIntents.createUriIntent(context, uri, EBunshoPreviewImageActivity.class);
        if (activity != null) {
            intent.putExtra(EXTRA_SOURCE_ACTIVITY, activity.getClass().getSimpleName());
            intent.putExtra(EXTRA_BLUR_EBUNSHO, performBlur);
        }
        context.startActivity(intent);
    }

    public static void startSplashActivity(Activity activity) {
        final Intent intent = SplashActivity.createIntent(activity);
        activity.startActivity(intent);
    }

    /**
     * Both availability checks ask the package manager through ActivityIntents.canResolveIntent.
     */
    public final boolean isImageCaptureAvailable() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        return ActivityIntents.canResolveIntent(camera, context);
    }

    public final boolean isImagePickerAvailable() {
        return ActivityIntents.canResolveIntent(ActivityIntents.createPickImageIntent(), context);
    }

    /**
     * With EXTRA_OUTPUT set, the camera app saves the picture to photoUri. Completion reaches
     * activity's onActivityResult under CREATE_CAMERA_REQUEST_CODE.
     */
    public static void captureImageTo(Activity activity, Uri photoUri) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        activity.startActivityForResult(takePictureIntent, CREATE_CAMERA_REQUEST_CODE);
    }

    /**
     * The request code is searchType itself, so the caller can tell which search returned. The
     * slide animations replace the default transition.
     */
    public final void openSearch(Activity activity, int searchType, Serializable selectedItem) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(EXTRA_SEARCH_TYPE, searchType);
        intent.putExtra(EXTRA_CURRENT_SELECTED_ITEM, selectedItem);
        activity.startActivityForResult(intent, searchType);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Does nothing when the current activity is already upParentActivity. If no parent is
     * declared, getParentActivityIntent returns null, so the parent is started with clear-top and
     * the current activity finished. Otherwise NavUtils navigates up to the declared parent.
     */
    public static void navigateUpOrStart(Activity activity, Class<?> upParentActivity) {
        final Class<? extends Activity> currentClass = activity.getClass();
        if (!currentClass.equals(upParentActivity)) {
            final Intent upIntent = NavUtils.getParentActivityIntent(activity);
            if (upIntent == null) {
                ActivityIntents.startActivityAndFinish(activity, upParentActivity);
            } else {
                NavUtils.navigateUpTo(activity, upIntent);
            }
        }
    }

    public static void pickImage(Activity activity) {
        activity.startActivityForResult(ActivityIntents.createPickImageIntent(), PICK_IMG_REQUEST_CODE);
    }

    /**
     * The title extra is always the storage string.
     */
    public final void openInsufficientPermissions() {
        Intent intent = new Intent(context, InsufficientPermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSION_TITLE, context.getString(R.string.storage));
        context.startActivity(intent);
    }

    public static void openSignIn(Activity activity) {
        activity.startActivity(SignInActivity.createIntent(activity.getApplicationContext()));
    }

    /**
     * CLEAR_TOP and NEW_TASK close screens above an existing receipt list, and the signed-in extra
     * is set to true.
     */
    public static void openReceiptListSignedIn(Activity activity) {
        activity.startActivity(ReceiptListActivity.newIntent(activity.getApplicationContext())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_SIGNED_IN, true));
    }
}
