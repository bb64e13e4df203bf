package com.sytanix.dataservices;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

/**
 * Backed by the support library's FileProvider. The manifest declares that provider with the
 * authority AUTHORITY_SUFFIX appended to the package name, and its paths cover the directories
 * ImageToFileSaver hands out.
 */
public class FileProviderImpl implements IFileProvider {

    public static final String AUTHORITY_SUFFIX = ".fileprovider";

    private static final int READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    private final Context context;

    @Inject
    public FileProviderImpl(Context context) {
        this.context = context;
    }

    @Override
    public Uri getUriForActivityResult(File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + AUTHORITY_SUFFIX, file);
        // The capture intent carries no grant flags, so each app that can take the picture is
        // granted access here.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> cameraApps = context.getPackageManager().queryIntentActivities(capture, 0);
        for (ResolveInfo cameraApp : cameraApps) {
            context.grantUriPermission(cameraApp.activityInfo.packageName, uri, READ_WRITE);
        }
        return uri;
    }

    @Override
    public void revokeUriPermissions(Uri uri) {
        context.revokeUriPermission(uri, READ_WRITE);
    }
}
