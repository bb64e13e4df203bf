package com.sytanix.nativeui;

import android.os.Build;

public final class BuildVersionChecks {

    private BuildVersionChecks() {
    }

    /**
     * True from Android 4.3 (API 18), the first release with View.getOverlay().
     */
    public static boolean isAtLeastJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
