/*
 * Declares how ObservableRunnable work is attached to a Fragment or an Activity, with or without
 * an Action1 callback that receives the result of type T, plus an unsubscribe() method.
 */
package com.sytanix.util;

import android.app.Activity;
import android.support.v4.app.Fragment;

import rx.functions.Action1;

public interface IBackgroundTask {

    <T> void addToFragment(Fragment f, ObservableRunnable<T> r);

    <T> void addToActivityWithResult(Activity activity, ObservableRunnable<T> r, Action1<T> callback);

    void unsubscribe();

    <T> void addToFragmentWithResult(Fragment f, ObservableRunnable<T> r, Action1<T> callback);

    <T> void addToActivity(Activity activity, ObservableRunnable<T> r);
}
