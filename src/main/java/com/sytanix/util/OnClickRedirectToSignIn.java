package com.sytanix.util;

import android.app.Activity;
import android.content.DialogInterface;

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
   * Tracks sign-out and logs out only if an account exists. Logout waits on the account manager,
   * which the main thread must not do, so it runs in the background and the splash then leads to
   * sign-in. This activity finishes so it is not left behind.
   */
  @Override
  public void onClick(DialogInterface di, int i) {
    metrics.track(Metrics.Category.USER_ACTION, Metrics.Event.SIGN_OUT);
    user.logoutInBackground();
    activity.finish();
  }
}
