package com.sytanix.util;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.a.a.a.a_2;

import roboguice.util.Ln;

public class SDCardHelper {

    @Inject
    public IPermissionManager permissionManager;

    /**
     * Any error while reading the storage state is logged and reported as unmounted.
     */
    public static boolean isExternalStorageMounted() {
        try {
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (Throwable t) {
            Ln.e(t);
            return false;
        }
    }

    public final void clearDirectory(final File directory) {
        // Does nothing unless the permission check returns 1.
        if (permissionManager.askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != 1) {
            return;
        }

        // The directory work runs off the calling thread. A null or non-directory argument is
        // ignored, and IOExceptions are printed, not rethrown.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (directory != null && directory.isDirectory()) {
                    try {
                        a_2.a(directory);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }
}
