/*
 * Static helpers that build the explicit and implicit Intents the app uses, putting extras under
 * fixed private keys. They also check whether any activity can handle an intent. Receiving
 * activities must read the same key strings.
 */
package com.sytanix.nativeui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.sytanix.activity.CameraActivity;

public final class ActivityIntents {
    private static final String EXTRA_EXPENSE_ID = "com.sytanix.extra.expenseId";
    private static final String EXTRA_CREATE_EXPENSE = "com.sytanix.extra.createExpense";
    private static final String EXTRA_IMAGE_URI = "extra_image_uri";

    /**
     * With CLEAR_TOP and SINGLE_TOP, if newActivity is already in the task, the activities above
     * it are closed and that instance gets the intent in onNewIntent instead of being recreated.
     * The calling activity is finished either way.
     */
    public static void startActivityAndFinish(Activity activity, Class<?> newActivity) {
        Intent intent = new Intent(activity, newActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static Intent createIntent(Context context, Class<?> c) {
        return new Intent(context, c);
    }

    public static Intent createCameraIntentForExpense(Context context, long expenseId) {
        Intent intent = createIntent(context, CameraActivity.class);
        intent.putExtra(EXTRA_EXPENSE_ID, expenseId);
        return intent;
    }

    /**
     * Stores both the expense id and the create flag, so the target class has to read both keys.
     */
    public static Intent createEditExpenseIntent(Context context, long expenseId, boolean isCreateView, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(EXTRA_EXPENSE_ID, expenseId);
        intent.putExtra(EXTRA_CREATE_EXPENSE, isCreateView);
        return intent;
    }

    @NonNull
    public static Intent createUriIntent(Context context, Uri uri, Class<?> targetType) {
        Intent intent = new Intent(context, targetType);
        // The Uri goes in as a Parcelable extra under EXTRA_IMAGE_URI. Unlike the other keys, this
        // one has no package prefix.
        intent.putExtra(EXTRA_IMAGE_URI, uri);
        return intent;
    }

    public static Intent createPickImageIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * True when the package manager lists at least one activity for the intent, queried with flags
     * 0.
     */
    public static boolean canResolveIntent(Intent intent, Context context) {
        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }
}
