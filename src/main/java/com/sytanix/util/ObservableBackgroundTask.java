/*
 * Runs ObservableRunnable work on RxJava's io scheduler, bound to an Activity or support Fragment
 * through AndroidObservable. Every subscription goes into one CompositeSubscription, so
 * unsubscribe cancels all pending work at once. After that call, any subscription added is
 * unsubscribed immediately, because that is how CompositeSubscription behaves.
 */
package com.sytanix.util;

import android.app.Activity;
import android.support.v4.app.Fragment;

import rx.Observable;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ObservableBackgroundTask implements IBackgroundTask {

  /**
   * This field is shared by all four add methods and holds every live subscription.
   */
  CompositeSubscription compositeSubscription = new CompositeSubscription();

  @Override
  public void unsubscribe() {
    compositeSubscription.unsubscribe();
  }

  @Override
  public <T> void addToActivity(Activity activity, ObservableRunnable<T> runnable) {
    // Each runnable is wrapped in SimpleObservable and passed through AndroidObservable.bindActivity or bindFragment together
    // with its activity or fragment.
    Observable observable = Observable.create(new SimpleObservable(runnable));
    observable = AndroidObservable.bindActivity(activity, observable);

    // The plain variants return no value to the caller. Only the LoggingObserver sees the result
    // or the error.
    add(attachDefaultObserver(observable));
  }

  @Override
  public <T> void addToActivityWithResult(Activity activity, ObservableRunnable<T> runnable, Action1<T> callback) {
    Observable observable = Observable.create(new SimpleObservable(runnable));
    observable = AndroidObservable.bindActivity(activity, observable);

    // The with-result variants subscribe the caller's callback after adding AndroidSchedulers.mainThread()
    // to the chain. The plain variants attach a LoggingObserver instead.
    observable = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    // A result-variant subscription is also collected, so unsubscribe stops its callback from
    // firing.
    add(observable.subscribe(callback));
  }

  @Override
  public <T> void addToFragment(Fragment fragment, ObservableRunnable<T> runnable) {
    Observable observable = Observable.create(new SimpleObservable(runnable));
    observable = AndroidObservable.bindFragment(fragment, observable);

    add(attachDefaultObserver(observable));
  }

  @Override
  public <T> void addToFragmentWithResult(Fragment fragment, ObservableRunnable<T> runnable, Action1<T> callback) {
    Observable observable = Observable.create(new SimpleObservable(runnable));
    observable = AndroidObservable.bindFragment(fragment, observable);

    observable = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    add(observable.subscribe(callback));
  }

  private void add(Subscription subscription) {
    compositeSubscription.add(subscription);

  }

  private <T> Subscription attachDefaultObserver(Observable<T> observable) {
    // Only subscribeOn is applied here, so the work runs on an io thread and no observeOn is
    // added.
    return observable.subscribeOn(Schedulers.io()).subscribe(new LoggingObserver());
  }
}
