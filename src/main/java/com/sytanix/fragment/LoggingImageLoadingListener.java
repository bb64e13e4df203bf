package com.sytanix.fragment;

import android.graphics.Bitmap;
import android.view.View;

import roboguice.util.Ln;

/**
 * Logs each image loading callback at debug level. Subclasses may override the failure and
 * completion callbacks, but the other two are final.
 */
public abstract class LoggingImageLoadingListener implements com.a.a.b.f.a {

  @Override
  public final void a(String imageUri) {
    Ln.d("onLoadingStarted %s", imageUri);
  }

  @Override
  public void a(String imageUri, View view, com.a.a.b.a.b failReason) {
    Ln.d("onLoadingFailed %s %s", imageUri, (failReason == null ? "null" : failReason.toString()));
  }

  @Override
  public void a(String imageUri, View view, Bitmap loadedImage) {
    Ln.d("onLoadingComplete %s", imageUri);
  }

  @Override
  public final void b(String imageUri) {
    Ln.d("onLoadingCancelled %s", imageUri);
  }
}
