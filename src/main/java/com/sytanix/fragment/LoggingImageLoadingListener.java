/*
 * Base image-loading callback that writes each stage of an image load to the debug log with its
 * URI. The start and cancel hooks are final, while the failure and completion hooks can be
 * overridden by subclasses that need to act on the result.
 */
package com.sytanix.fragment;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import roboguice.util.Ln;

public abstract class LoggingImageLoadingListener implements ImageLoadingListener {

  @Override
  public final void onLoadingStarted(String imageUri, View view) {
    Ln.d("onLoadingStarted %s", imageUri);
  }

  @Override
  public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    // A null reason is logged as the text "null" rather than calling toString on it.
    Ln.d("onLoadingFailed %s %s", imageUri, (failReason == null ? "null" : failReason.toString()));
  }

  @Override
  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    // Subclasses that override this lose this log line unless they call super.
    Ln.d("onLoadingComplete %s", imageUri);
  }

  @Override
  public final void onLoadingCancelled(String imageUri, View view) {
    Ln.d("onLoadingCancelled %s", imageUri);
  }
}
