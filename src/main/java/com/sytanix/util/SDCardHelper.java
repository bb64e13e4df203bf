package com.sytanix.util;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;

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
        if (permissionManager.askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != IPermissionManager.PERMISSION_GRANT_YES) {
            return;
        }

        // The directory work runs off the calling thread. A null or non-directory argument is
        // ignored, and IOExceptions are printed, not rethrown.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (directory != null && directory.isDirectory()) {
                    try {
                        FileUtils.cleanDirectory(directory);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Copies every entry of fromDirectory into destination, off the calling thread. Both must be
     * existing directories; otherwise nothing happens. The caller checks the storage permission.
     */
    public final void copyDirectoryContents(final File fromDirectory, final File destination) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (fromDirectory != null && fromDirectory.isDirectory() && destination != null && destination.isDirectory()) {
                    for (File file : fromDirectory.listFiles()) {
                        // Each entry is wrapped separately, so one IOException does not stop the
                        // remaining files.
                        try {
                            FileUtils.copyFileToDirectory(file, destination);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Deletes the directory with its contents, off the calling thread, and only with the storage
     * permission. AsyncTask runs its tasks one after another, so a copy started earlier finishes
     * first.
     */
    public final void cleanUp(final File directory) {
        if (permissionManager.askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != IPermissionManager.PERMISSION_GRANT_YES) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                deleteDirectory(directory);
                return null;
            }
        }.execute();
    }

    /**
     * Deletes the directory with its contents on the calling thread. A null or missing directory
     * is ignored; an IOException is logged.
     */
    public final void deleteDirectory(final File directory) {
        if (directory == null || !directory.exists()) {
            return;
        }
        try {
            FileUtils.deleteDirectory(directory);
        } catch (IOException e) {
            Ln.e(e, "Could not delete %s", directory);
        }
    }
}
