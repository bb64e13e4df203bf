/*
 * Tells the user which permission to enable, and moves on to the splash screen once storage write
 * access is granted. The title fills a permission name into the enable message. It uses the
 * intent's title extra when that is non-empty and falls back to the storage string when there is
 * no intent or the extra is empty.
 */
package com.sytanix.activity;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.util.IPermissionManager;

import javax.inject.Inject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_insufficient_permissions)
public class InsufficientPermissionsActivity extends BaseActivity {

    @Inject
    NavigationService navigationService;

    @Inject
    IPermissionManager permissionManager;

    @InjectView(R.id.textPermissionRequiredTitle)
    TextView permissionTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String permissionName = getString(R.string.storage);
        String title = getString(R.string.enable_permission_msg, permissionName);
        if (getIntent() == null) {
            permissionTitle.setText(title);
        } else {
            String permission = getIntent().getStringExtra("com.sytanix.extra.permission.title");
            if (!TextUtils.isEmpty(permission)) {
                permissionTitle.setText(getString(R.string.enable_permission_msg, permission));
            } else {
                permissionTitle.setText(title);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The grant is checked on every resume, so a user who grants the permission and comes back
        // passes straight through; otherwise the screen stays.
        if (permissionManager.askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == IPermissionManager.PERMISSION_GRANT_YES) {
            navigationService.openSplash();
            finish();
        }
    }
}
