/*
 * A dialog button listener that records a user-action cancel metric and then dismisses the dialog
 * that was clicked.
 */
package com.sytanix.util;

import android.content.DialogInterface;

import com.sytanix.metrics.Metrics;

import javax.inject.Inject;

public class OnUserActionCancelListener implements DialogInterface.OnClickListener {

  @Inject
  Metrics metrics;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    metrics.track(Metrics.Category.USER_ACTION, Metrics.Event.CANCEL);
    dialog.dismiss();
  }
}
