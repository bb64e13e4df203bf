/*
 * A unit of background work whose compute result ObservableBackgroundTask emits.
 */
package com.sytanix.util;

public interface ObservableRunnable<T> {
  T compute();
}
