/*
 * Robolectric tests for the push-notification settings screen, reached through
 * SettingsTest.openSettings and the settings screen's push row. In one test a package named like
 * the Play Store is installed so push is available. It flips the receipt-status toggle and the
 * notification mode, and leaves the screen. After AppHost.sync it checks the account on the stub
 * server, a tracked metric and the stored push tokens. In the other test no such package is
 * installed, so the screen shows its unavailable notice. Leaving it must then leave the server's
 * defaults as they were.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.SettingsPushNotificationsActivity;
import com.sytanix.metrics.TrackerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import roboguice.RoboGuice;

/** J17: the push-notification settings, opened from the settings screen's push row. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {

    /**
     * Clicks the push row and follows the activity it started. Asserting the class here means
     * later failures cannot come from landing on the wrong screen.
     */
    private static Activity openPushSettings(String user) {
        Activity settings = SettingsTest.openSettings(user);
        settings.findViewById(R.id.push_notifications).performClick();
        Activity push = AppHost.follow(settings);
        assertEquals(SettingsPushNotificationsActivity.class, push.getClass());
        return push;
    }

    /** Whether the app tracked the metric "CATEGORY,EVENT". */
    static boolean tracked(String action) {
        // Looks in every hit recorded by the tracker the app's RoboGuice injector provides, and
        // compares its "&ea" value with the action. It returns false when no hit matches,
        // including when nothing was tracked.
        TrackerProvider trackers = RoboGuice.getInjector(AppHost.app()).getInstance(TrackerProvider.class);
        for (Map<String, String> hit : trackers.getTracker().getHits()) {
            if (action.equals(hit.get("&ea"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void changedTogglesReachTheServerOnBack() {
        // Push needs the Play Store on the device.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(AppHost.app().getPackageManager()).installPackage(store);
        String user = Backend.newUser();
        Activity push = openPushSettings(user);
        // The mode starts at the "all receipts" label, which matches the default mode 0 checked in
        // the second test.
        assertTrue(AppHost.texts(push).contains("When all receipts are ready"));

        // The first click turns receipt-status pushes from "y" to "n", and the second moves the
        // mode from 0 to 1, whose label is then "When any receipt is ready".
        push.findViewById(R.id.push_notifications).performClick();
        push.findViewById(R.id.push_notification_mode).performClick();
        assertTrue(AppHost.texts(push).contains("When any receipt is ready"));
        push.onBackPressed();
        // Back finishes the screen. The changes reach the server only through the sync that
        // follows.
        assertTrue(push.isFinishing());
        AppHost.sync();

        ObjectNode account = Backend.server().account(user);
        assertEquals("n", account.path("receiptStatusPushSetting").asText());
        assertEquals("y", account.path("amexPushSetting").asText());
        assertEquals(1, account.path("pushNotificationMode").asInt());
        assertTrue(tracked("PUSH_NOTIFICATIONS.EXPENSETOGGLE,CLICK"));
        // Registration was marked pending, and the sync registered the device again.
        assertFalse(Backend.server().pushTokens(user).isEmpty());
    }

    @Test
    public void withoutPushSupportLeavingTheScreenKeepsTheSettings() {
        String user = Backend.newUser();
        Activity push = openPushSettings(user);
        // Without the store package the screen shows its unavailable notice instead.
        assertEquals(View.VISIBLE, push.findViewById(R.id.push_is_unavailable).getVisibility());

        push.onBackPressed();
        AppHost.sync();
        ObjectNode account = Backend.server().account(user);
        // The defaults "y", "y" and 0 stay unchanged after leaving the screen.
        assertEquals("y", account.path("receiptStatusPushSetting").asText());
        assertEquals("y", account.path("amexPushSetting").asText());
        assertEquals(0, account.path("pushNotificationMode").asInt());
    }
}
