/*
 * Receives images shared from other apps and queues them for upload. Nothing happens until the
 * remote shutdown config loads. If features are disabled, it signs out and closes; if no account
 * exists, it closes with a message. Otherwise a background task copies each shared stream to a
 * file, stores it in ImagesStorage, refreshes widgets and toasts the count. Each branch shown ends
 * in finish(), and onDestroy unsubscribes the background task.
 */
package com.sytanix.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.sytanix.R;
import com.sytanix.auth.User;
import com.sytanix.dataservices.ImageToFileSaver;
import com.sytanix.dataservices.ImagesStorage;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.nativeui.ToastProvider;
import com.sytanix.util.IBackgroundTask;
import com.sytanix.util.IPermissionManager;
import com.sytanix.util.ObservableRunnable;
import com.sytanix.util.RemoteConfigManager;
import com.sytanix.util.ShutdownConfig;
import com.sytanix.util.WidgetRefreshUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.util.Ln;

import rx.functions.Action1;

@ContentView(R.layout.share_layout)
public class ShareActivity extends RoboActivity {

    @Inject IBackgroundTask backgroundTask;
    @Inject User user;
    @Inject IPermissionManager permissionManager;
    @Inject Metrics metrics;
    @Inject ToastProvider toastProvider;
    @Inject ImagesStorage imagesStorage;
    @Inject ImageToFileSaver imageToFileSaver;
    @Inject RemoteConfigManager remoteConfigManager;
    @Inject NavigationService navigationService;
    @Inject WidgetRefreshUtil widgetService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // On load failure the activity just closes without saving anything.
        remoteConfigManager.loadRemoteConfig(this, new RemoteConfigManager.Listener() {

            @Override
            public final void onLoaded(Object o) {
                ShutdownConfig config = (ShutdownConfig) o;
                final ShareActivity activity = ShareActivity.this;
                if (config.disableFeatures) {
                    // Logout runs in the background and does not delay closing.
                    activity.user.logoutInBackground();
                    activity.finish();
                } else if (activity.user.accountManagerHelper
                                      .hasAccount()) {
                    activity.backgroundTask.addToActivityWithResult(activity, new ObservableRunnable() {

                        @Override
                        public final Object compute() {
                            // Returns how many shared items were handled, or 0 when nothing was
                            // saved.
                            List<Parcelable> images;
                            Integer result = 0;
                            Intent intent = activity.getIntent();
                            String type = intent.getType();
                            boolean isImageIntent = type != null && type.startsWith("image/");
                            if (!isImageIntent) {
                                images = new ArrayList<>();
                            } else {
                                String action = intent.getAction();
                                images = new ArrayList<>();
                                // ACTION_SEND carries one stream and ACTION_SEND_MULTIPLE a list;
                                // any other action leaves the list empty.
                                if (Intent.ACTION_SEND.equals(action)) {
                                    images.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
                                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                                    images.addAll(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
                                }
                            }
                            // The count is images.size(), so skipped items still count. For
                            // example, three shared images with one skipped produce a toast for
                            // three.
                            if (!images.isEmpty() && activity.saveImages(images)) {
                                WidgetRefreshUtil.refreshWidgets(activity.getApplicationContext());
                                result = images.size();
                            }
                            return result;
                        }
                    }, new Action1() {

                        @Override
                        public final void call(Object object) {
                            Integer saved = (Integer) object;
                            ShareActivity activity = ShareActivity.this;
                            // The toast appears only when something was counted; the plural
                            // resource gets the count both as its quantity and as its format
                            // argument.
                            if (saved.intValue() > 0) {
                                activity.toastProvider
                                        .showToast(activity.getResources()
                                                           .getQuantityString(R.plurals.image_queued_for_upload,
                                                           saved, saved));
                            }
                            activity.finish();
                        }
                    });
                } else {
                    activity.toastProvider
                            .showToast(activity.getString(R.string.sharing_no_user_msg));
                    activity.finish();
                }
            }

            @Override
            public final void onFailure() {
                Ln.e("Failed to load remote configuration");
                ShareActivity.this.finish();
            }
        });
    }
    
    @Override
    public void onDestroy() {
        // Unsubscribes the background task on destroy, before the superclass teardown.
        this.backgroundTask.unsubscribe();
        super.onDestroy();
    }


    /**
     * Copies each shared Uri to a local file and stores the file path. Permission is checked per
     * item. If write-storage permission is missing, it opens the insufficient-permissions screen,
     * finishes and returns false, leaving earlier items stored. A missing file is logged and
     * skipped, and the method returns true even when items were skipped.
     */
    final boolean saveImages(List<Parcelable> received) {
        for (Parcelable parcelable : received) {
            try {
                if (this.permissionManager.isPermissionGranted(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Uri uri = (Uri) parcelable;
                    // Streams that point into this app's own data are never copied.
                    if (isAppPrivateUri(uri)) {
                        Ln.w("Image: skipping application private uri %s", uri);
                        continue;
                    }
                    InputStream input = getContentResolver()
                            .openInputStream(uri);
                    Uri path = this.imageToFileSaver
                            .saveStream(input);
                    this.imagesStorage.store(path);
                } else {
                    this.navigationService.openInsufficientPermissions();
                    finish();
                    return false;
                }
            } catch (FileNotFoundException e) {
                Ln.e(e, "Image: File not found");
            }
        }
        return true;
    }

    /**
     * A file Uri counts as private when its canonical path is the data directory or inside it. A
     * content Uri counts as private when its provider belongs to this package. A missing path or a
     * canonicalization error also counts as private, so such items are skipped; any other scheme
     * is not private.
     */
    private boolean isAppPrivateUri(Uri uri) {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                return true;
            }
            try {
                // Canonical paths resolve .. segments and symbolic links, so the check judges
                // where a path really points.
                String filePath = new File(path).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                // Appending the separator stops sibling prefixes from matching. With dataDir
                // /data/data/app, /data/data/app/files/a.jpg is private but /data/data/app2/a.jpg
                // is not.
                return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String authority = uri.getAuthority();
            ProviderInfo info = authority == null
                    ? null : getPackageManager().resolveContentProvider(authority, 0);
            return info != null && getPackageName().equals(info.packageName);
        }
        return false;
    }
}
