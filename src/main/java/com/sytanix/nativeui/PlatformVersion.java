package com.sytanix.nativeui;

import android.os.Build;

public final class PlatformVersion {

    private PlatformVersion() {
    }

    /**
     * True from Android 4.1 (API 16), where Notification.Builder.build() replaced
     * getNotification().
     */
    public static boolean supportsNotificationBuild() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
