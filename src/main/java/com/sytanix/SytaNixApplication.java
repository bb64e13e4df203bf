/*
 * Sets up app-wide services once per process. MultiDex is installed before anything else; onCreate
 * then starts crash reporting and Paper storage, registers Apptentive, and loads the OpenCV native
 * library.
 */
package com.sytanix;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.apptentive.android.sdk.Apptentive;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.paperdb.Paper;

public class SytaNixApplication extends Application {

    /**
     * MultiDex must be installed before anything else runs, content providers included, which are
     * created before onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Crashlytics
        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        // Crashlytics is built around an explicitly enabled core and registered with Fabric, so
        // crashes from this point on are reported.
        Crashlytics crashlytics = new Crashlytics.Builder().core(core).build();
        Fabric.with(this, crashlytics);

        //Paper NoSql storage
        Paper.init(getApplicationContext());

        //ApptentiveInstantiation
        Apptentive.register(this, getString(R.string.apptentive_api_key));

        try {
            // If this library cannot be loaded, the error is swallowed and startup carries on.
            System.loadLibrary("opencv_java");

        } catch (UnsatisfiedLinkError e) {
            // do nothing
        }
    }

}
