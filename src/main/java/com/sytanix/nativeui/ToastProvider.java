/*
 * Shows a message as a long toast through the injected Context, which must be set first.
 */
package com.sytanix.nativeui;

import android.content.Context;
import android.widget.Toast;

import javax.inject.Inject;

public class ToastProvider {
    @Inject
    public Context context;

    public final void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
