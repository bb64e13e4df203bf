package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services' {@code PendingResult} (play-services-base, not served here).
 * The stand-ins that return one have their result at once, so the wait limit given with the
 * callback is never reached; the callback is posted to the looper of the thread that sets it
 * (the main looper if that thread has none), as Play services delivers it.
 */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback, long maxTime, TimeUnit units) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
