/*
 * Observer that ignores emitted values and only writes a log line for each value, for completion,
 * and for an error, which is logged with its stack trace.
 */
package com.sytanix.util;

import roboguice.util.Ln;

import rx.Observer;

public final class LoggingObserver implements Observer {
    @Override
    public final void onCompleted() {
        Ln.d("onAllOperationComepleted");
    }

    @Override
    public final void onError(Throwable throwable) {
        Ln.e(throwable, "onOperationError");
    }

    @Override
    public final void onNext(Object o) {
        Ln.d("onOneOperationCompleted");
    }
}
