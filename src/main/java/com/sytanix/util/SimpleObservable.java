/*
 * Adapts an ObservableRunnable into an RxJava OnSubscribe. Each subscription calls compute
 * synchronously on the subscribing thread, emits its single result and completes, or routes an
 * exception to onError.
 */
package com.sytanix.util;

import rx.Observable;
import rx.Subscriber;

public class SimpleObservable<T> implements Observable.OnSubscribe {

    final ObservableRunnable<T> runnable;

    public SimpleObservable(final ObservableRunnable<T> runnable) {
        this.runnable = runnable;
    }

    @Override
    public void call(final Object o) {
        Subscriber<? super Object> subscriber = (Subscriber) o;
        try {
            // Because onNext is inside the try, an exception thrown by the subscriber's own onNext
            // also ends in onError, and onCompleted is then skipped.
            subscriber.onNext(this.runnable.compute());
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }
}
