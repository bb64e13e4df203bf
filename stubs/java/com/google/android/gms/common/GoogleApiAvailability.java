package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' {@code GoogleApiAvailability} (play-services-base, not
 * served here). DeviceInfoDataService asks it whether Play services can be used; the stand-ins
 * for GCM, Analytics and Tag Manager are always there, so it answers SUCCESS (0).
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /** The value of ConnectionResult.SUCCESS. */
    private static final int SUCCESS = 0;

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }
}
