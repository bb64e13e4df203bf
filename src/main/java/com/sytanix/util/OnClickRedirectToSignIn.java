package com.sytanix.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.sytanix.activity.SignInActivity;
import com.sytanix.auth.User;
import com.sytanix.metrics.Metrics;

import javax.inject.Inject;

public class OnClickRedirectToSignIn implements DialogInterface.OnClickListener {
  @Inject
  Activity activity;
  @Inject
  Metrics metrics;
  @Inject
  User user;

  /**
   * Tracks sign-out and logs out only if an account exists. It then opens sign-in and finishes
   * this activity so it is not left behind.
   */
  @Override
  public void onClick(DialogInterface di, int i) {
    metrics.track(Metrics.Category.USER_ACTION, Metrics.Event.SIGN_OUT);
    if (user.accountManagerHelper.hasAccount()) {
      user.logout();
    }
    Intent intent = SignInActivity.createIntent(activity.getApplicationContext());
    activity.startActivity(intent);
    activity.finish();
  }
}
