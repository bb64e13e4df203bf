/*
 * Opens the gallery screen for a result from the injected activity with request code 3, and tracks
 * a photo-roll click.
 */
package com.sytanix.view.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sytanix.activity.GalleryActivity;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.ActivityIntents;
import com.sytanix.nativeui.NavigationService;

import javax.inject.Inject;

public class StartGalleryForResultListener implements View.OnClickListener {

    @Inject NavigationService navigationService;
    @Inject Activity activity;
    @Inject Metrics metrics;

    @Override public void onClick(final View v) {
        final Intent intent = ActivityIntents.createIntent(navigationService.context, GalleryActivity.class);
        // The boolean extra marks this launch as one that expects a result back; the receiving
        // screen must read the same key string.
        intent.putExtra("com.sytanix.extra.forResult", true);
        activity.startActivityForResult(intent, 3);
        metrics.track(Metrics.Category.CAMERA_OPENPHOTOROLL, Metrics.Event.CLICK);
    }

}
