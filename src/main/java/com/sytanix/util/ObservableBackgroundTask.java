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

/**
 * Every task's subscription is added to one composite, so unsubscribe covers all tasks started
 * through this instance.
 */
public class ObservableBackgroundTask implements IBackgroundTask {

  CompositeSubscription compositeSubscription = new CompositeSubscription();

  @Override
  public void unsubscribe() {
    compositeSubscription.b();
  }

  @Override
  public <T> void addToActivity(Activity activity, ObservableRunnable<T> runnable) {
    // Each runnable is wrapped in SimpleObservable and passed through AndroidObservable.a together
    // with its activity or fragment.
    Observable observable = Observable.a(new SimpleObservable(runnable));
    observable = AndroidObservable.a(activity, observable);

    add(attachDefaultObserver(observable));
  }

  @Override
  public <T> void addToActivityWithResult(Activity activity, ObservableRunnable<T> runnable, Action1<T> callback) {
    Observable observable = Observable.a(new SimpleObservable(runnable));
    observable = AndroidObservable.a(activity, observable);

    // The with-result variants subscribe the caller's callback after adding AndroidSchedulers.a()
    // to the chain. The plain variants attach a LoggingObserver instead.
    observable = observable.b(Schedulers.b()).a(AndroidSchedulers.a());
    add(observable.a(callback));
  }

  @Override
  public <T> void addToFragment(Fragment fragment, ObservableRunnable<T> runnable) {
    Observable observable = Observable.a(new SimpleObservable(runnable));
    observable = AndroidObservable.a(fragment, observable);

    add(attachDefaultObserver(observable));
  }

  @Override
  public <T> void addToFragmentWithResult(Fragment fragment, ObservableRunnable<T> runnable, Action1<T> callback) {
    Observable observable = Observable.a(new SimpleObservable(runnable));
    observable = AndroidObservable.a(fragment, observable);

    observable = observable.b(Schedulers.b()).a(AndroidSchedulers.a());
    add(observable.a(callback));
  }

  private void add(Subscription subscription) {
    compositeSubscription.a(subscription);

  }

  private <T> Subscription attachDefaultObserver(Observable<T> observable) {
    return observable.b(Schedulers.b()).a(new LoggingObserver());
  }
}
