/*
 * Logs each image-loader lifecycle callback at debug level. On failure it also finds the expense
 * id attached to the view and posts a LoadingFailedEvent through EventBusHelper.
 */
package com.sytanix.util;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sytanix.service.events.LoadingFailedEvent;

import javax.inject.Inject;

import roboguice.util.Ln;

public class ImageLoaderListener implements ImageLoadingListener {

  @Inject
  EventBusHelper wrapper;

  @Override
  public final void onLoadingStarted(String imageUri, View view) {
    Ln.d("onLoadingStarted %s", imageUri);
  }

  @Override
  public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    // failReason may be null, and failReason.getCause() is only passed to the log when present.
    if (failReason == null) {
      Ln.d("onLoadingFailed %s", imageUri);
    } else if (failReason.getCause() != null) {
      Ln.d(failReason.getCause(), "Uri: %s, failureType: %s", imageUri, failReason.getType());
    } else {
      Ln.d("onLoadingFailed %s %s", imageUri, failReason.getType());
    }

    // The expense id is read from the view, so subscribers can tell which expense's image failed
    // to load.
    long expenseId = new ExpenseViewUtil().findExpenseMasterId(view);
    EventBusHelper.post(new LoadingFailedEvent(expenseId));
  }

  @Override
  public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    Ln.d("onLoadingComplete %s", imageUri);
  }

  @Override
  public final void onLoadingCancelled(String imageUri, View view) {
    Ln.d("onLoadingCancelled %s", imageUri);
  }
}
