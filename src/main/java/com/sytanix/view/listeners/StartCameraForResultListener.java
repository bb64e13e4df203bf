/*
 * Launches the camera screen for a result from the injected activity and records a take-photo
 * click. Request code 2 is what the activity receives back, and it differs from the gallery
 * listener's 3.
 */
package com.sytanix.view.listeners;

import android.app.Activity;
import android.view.View;

import com.sytanix.activity.CameraResultActivity;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.ActivityIntents;
import com.sytanix.nativeui.NavigationService;

import javax.inject.Inject;

public class StartCameraForResultListener implements View.OnClickListener {

    @Inject NavigationService navigationService;
    @Inject Activity activity;
    @Inject Metrics metrics;

    @Override public void onClick(final View v) {
        // The metric is tracked after the launch call, so a launch that throws records no click.
        activity.startActivityForResult(  ActivityIntents.createIntent(navigationService.context, CameraResultActivity.class),2);
        metrics.track(Metrics.Category.CAMERA_TAKEPHOTO, Metrics.Event.CLICK);
    }

}
