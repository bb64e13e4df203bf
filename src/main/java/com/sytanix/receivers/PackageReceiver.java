/*
 * Broadcast receiver that acts only on the app's own package-replaced broadcast: it moves locally
 * stored images out of the external images directory and then cancels the pending sync for the
 * account and provider. Which path the images take depends on whether a sync account exists.
 */
package com.sytanix.receivers;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.sytanix.dataservices.ImageToFileSaver;
import com.sytanix.sync.LocalImagesCache;
import com.sytanix.sync.SyncFrameworkHelper;
import com.sytanix.util.IPermissionManager;
import com.sytanix.util.SDCardHelper;

import java.io.File;

import javax.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/**
 * Receiver for package updates. <br /> <br /> On package replacement migrates the locally stored images and cancels
 * the pending sync.
 */
public class PackageReceiver extends RoboBroadcastReceiver {

	@Inject
	SyncFrameworkHelper syncFrameworkHelper;
	@Inject
	LocalImagesCache localImagesCache;

	@Override
	protected void handleReceive(@NonNull Context context, @NonNull Intent intent) {
		final String action = intent.getAction();
		Ln.d("*** onReceive: " + action);

		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			// With an account, stored image URIs are migrated to the external directory's path
			// before that directory is cleaned up; the order matters because the migrator is given
			// the path of the directory that cleanUp handles next.
			if (localImagesCache.user.accountManagerHelper.hasAccount()) {
				File imagesDirectory = ImageToFileSaver.getExternalImagesDirectory();
				if (imagesDirectory.exists()) {
					localImagesCache.images.migrateImageUris(localImagesCache.defaultImagesMigrator, imagesDirectory.getPath());
					localImagesCache.sdCardHelper.cleanUp(imagesDirectory);
				}
			} else {
				File source = ImageToFileSaver.getExternalImagesDirectory();
				File target = localImagesCache.imageToFileSaver.getImagesDirectory();
				SDCardHelper sdCardHelper = localImagesCache.sdCardHelper;
				// copy the images in the background only when storage access is granted
				if (sdCardHelper.permissionManager.askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == IPermissionManager.PERMISSION_GRANT_YES) {
					sdCardHelper.copyDirectoryContents(source, target);
				}
				// The source directory is cleaned up whether or not the copy above ran.
				localImagesCache.sdCardHelper.cleanUp(source);
			}
			ContentResolver.cancelSync(syncFrameworkHelper.accountManagerHelper.getAccount(),
					syncFrameworkHelper.authenticatorConfig.getProviderDisplayName());
		}
	}

}
