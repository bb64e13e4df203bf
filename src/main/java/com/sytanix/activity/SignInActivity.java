/*
 * Sign-in screen built on SignInActivityBase. It closes itself whenever it is resumed while an
 * account already exists, and opens the splash screen when a SignInSuccessEvent arrives. That
 * handler only receives events between onResume and onPause, when the base class has this activity
 * registered on the event bus.
 */
package com.sytanix.activity;

import android.content.Context;
import android.content.Intent;

import com.sytanix.auth.User;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.service.events.SignInSuccessEvent;

import javax.inject.Inject;

public class SignInActivity extends SignInActivityBase {

    @Inject
    User user;

    public static Intent createIntent(Context applicationContext) {
        // Builds the intent on the application context, so any Context may be passed in.
        return new Intent(applicationContext.getApplicationContext(), SignInActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(user.accountManagerHelper.hasAccount()) {
            //User has account in Account Manager - quit Sign In activity
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        metrics.track(Metrics.Category.SIGNIN, Metrics.Event.VIEW);
    }

    public void onEventMainThread(SignInSuccessEvent event) {
        NavigationService.startSplashActivity(this);
    }
}
