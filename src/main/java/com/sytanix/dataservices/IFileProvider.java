package com.sytanix.dataservices;

import android.net.Uri;

import java.io.File;

/**
 * Hands out content URIs for app files that another app (the camera) writes to.
 */
public interface IFileProvider {

    /**
     * A content URI for the file, with read and write access granted to the apps that can take a
     * picture. The same file always gives the same URI.
     */
    Uri getUriForActivityResult(File file);

    /**
     * Withdraws the access granted by getUriForActivityResult.
     */
    void revokeUriPermissions(Uri uri);
}
