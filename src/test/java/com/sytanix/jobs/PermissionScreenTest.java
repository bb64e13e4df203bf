/*
 * Tests the storage-permission screen by denying write access to a signed-in user and sharing an
 * image into the app. The share screen must start InsufficientPermissionsActivity. That screen
 * names the permission, requests it and stays open. After the permission is granted and the screen
 * resumes, it starts the splash screen and finishes.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.activity.InsufficientPermissionsActivity;
import com.sytanix.activity.ShareActivity;
import com.sytanix.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** J18: the storage-permission screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreenTest {

    @Test
    public void namesThePermissionAndOpensTheSplashOnceGranted() {
        AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        // Only write access is denied, after sign-in, so the share reaches the permission check.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Another app shares a photo; without storage permission the app opens the permission screen.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"))
                .setClassName(AppHost.app(), ShareActivity.class.getName());
        final Activity sharing = AppHost.start(share);
        // A one-element array lets the anonymous Callable hand the started intent back out.
        final Intent[] opened = new Intent[1];
        assertTrue(AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll takes the next started intent, so the first start after the share is
                // the one examined.
                opened[0] = shadowOf(sharing).getNextStartedActivity();
                return opened[0] != null;
            }
        }, 20000));
        assertEquals(InsufficientPermissionsActivity.class.getName(), opened[0].getComponent().getClassName());
        // Robolectric records the start without running it, so the screen is built and set up from
        // the recorded intent.
        ActivityController<InsufficientPermissionsActivity> controller =
                Robolectric.buildActivity(InsufficientPermissionsActivity.class, opened[0]).setup();
        AppHost.idle();
        Activity screen = controller.get();
        assertTrue(AppHost.texts(screen).contains("Please allow the Storage permission in the app settings to continue."));
        // It asks for the permission and stays while it is missing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // While the permission is missing, the screen does not close itself.
        assertFalse(screen.isFinishing());

        // The person grants it (in the system's prompt or settings) and comes back.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pausing and resuming plays the person returning from the prompt or settings; the screen
        // checks the permission again on resume.
        controller.pause().resume();
        AppHost.idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
