package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric's {@code Fabric} (io.fabric.sdk.android, not served here). {@link #with}
 * keeps the kits it is given and logs them; no kit reports anything anywhere.
 */
public class Fabric {
    private static final String TAG = "Fabric";

    private static volatile Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context, kits);
        for (Kit kit : kits) {
            Log.i(TAG, "Initialized " + kit + "; nothing is reported.");
        }
        return singleton;
    }
}
