package com.sytanix.dataservices.os;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import javax.inject.Inject;

import roboguice.util.Ln;

/**
 * Version name and code of the installed app package, read from the package manager.
 */
public class AppVersionInformationDataService {

    @Inject
    Context context;

    /**
     * Null when the package cannot be read.
     */
    public final String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? null : info.versionName;
    }

    /**
     * 0 when the package cannot be read.
     */
    public final int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(e, "Could not read the package info");
            return null;
        }
    }
}
