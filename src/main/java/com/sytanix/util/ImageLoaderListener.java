package com.sytanix.util;

import android.graphics.Bitmap;
import android.view.View;

import com.sytanix.service.events.LoadingFailedEvent;

import javax.inject.Inject;

import roboguice.util.Ln;

/**
 * Logs each loading stage. Only a failure does more than log.
 */
public class ImageLoaderListener implements com.a.a.b.f.a {

  @Inject
  EventBusHelper wrapper;

  @Override
  public final void a(String imageUri) {
    Ln.d("onLoadingStarted %s", imageUri);
  }

  @Override
  public final void a(String imageUri, View view, com.a.a.b.a.b failReason) {
    // failReason may be null, and failReason.b is only passed to the log when present.
    if (failReason == null) {
      Ln.d("onLoadingFailed %s", imageUri);
    } else if (failReason.b != null) {
      Ln.d(failReason.b, "Uri: %s, failureType: %s", imageUri, failReason.a);
    } else {
      Ln.d("onLoadingFailed %s %s", imageUri, failReason.a);
    }

    // Every failure, whatever its reason, posts a LoadingFailedEvent for the expense found from
    // the view.
    long expenseId = new ExpenseViewUtil().findExpenseMasterId(view);
    EventBusHelper.post(new LoadingFailedEvent(expenseId));
  }

  @Override
  public final void a(String imageUri, View view, Bitmap loadedImage) {
    Ln.d("onLoadingComplete %s", imageUri);
  }

  @Override
  public final void b(String imageUri) {
    Ln.d("onLoadingCancelled %s", imageUri);
  }
}
