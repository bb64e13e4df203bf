/*
 * Forwards an event name and context to Apptentive.engage and returns its result boxed as Boolean.
 */
package com.sytanix.util;

import android.content.Context;

import com.apptentive.android.sdk.Apptentive;

public final class ApptentiveHelper {

    public static Boolean engage(Context context, String event) {
        return Apptentive.engage(context, event);
    }

}
