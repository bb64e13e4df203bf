/*
 * Opens every activity the app's manifest declares, for a freshly signed-in user, and fails if any
 * screen neither shows a content view nor finishes itself. Each screen is built with the same
 * extra on its intent and its texts are printed. Failures, including thrown exceptions, are
 * collected rather than stopping the loop, so one run reports every bad screen at once.
 */
package com.sytanix.start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.model.Expense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each screen the manifest declares opens with its layout, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void eachDeclaredScreenOpensWithItsLayout() throws Exception {
        AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        // GET_ACTIVITIES makes the package info list each activity entry of the package, read from
        // the manifest that Robolectric loads.
        ActivityInfo[] screens = AppHost.app().getPackageManager()
                .getPackageInfo(AppHost.app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo screen : screens) {
            Intent intent = new Intent().setComponent(new ComponentName(AppHost.app(), screen.name));
            // the full-size image screen is only ever opened with the expense it shows
            intent.putExtra("com.sytanix.extra.expense.fullinstance", new Expense());
            try {
                // setup runs create, start, postCreate, resume and visible; idle then runs posted
                // main-looper work, so a screen that finishes right after starting is already seen
                // as finishing.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(screen.name).asSubclass(Activity.class), intent).setup().get();
                AppHost.idle();
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                boolean shown = content != null && content.getChildCount() > 0;
                System.out.println(screen.name + (shown ? " shows " + AppHost.texts(activity) : " shows nothing")
                        + (activity.isFinishing() ? " (finishing)" : ""));
                // A screen that finishes at once passes even if its content view is empty.
                if (!shown && !activity.isFinishing()) {
                    failed.add(screen.name);
                }
            } catch (Throwable e) {
                // Every failure is caught, so the remaining screens are still tried.
                System.out.println(screen.name + " failed: " + e);
                e.printStackTrace(System.out);
                failed.add(screen.name + ": " + e);
            }
        }
        // The assertion message lists each failed screen, with its exception where one was thrown.
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
