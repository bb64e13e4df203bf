package com.sytanix.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.sytanix.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class PermissionManagerImpl implements IPermissionManager {

  public static final int DEFAULT_REQUEST_CODE = 1;
  public static final int ANNOYANCE_LIMIT = 50;
  /**
   * The rationale stays up until the user takes its OK action or swipes it away.
   */
  private static final int RATIONALE_DURATION = Snackbar.LENGTH_INDEFINITE;
  /**
   * Static, so every instance shares it.
   */
  private static volatile Object lock = new Object();

  @Inject
  Context context;
  @Nullable
  @Inject
  Activity activity;
  @Inject
  SharedPreferences preferences;
  private static final Map<String, Integer> permissionRationales = Collections.unmodifiableMap(new HashMap<String, Integer>() {
    {
      put(Manifest.permission.CAMERA, R.string.sytanix_permission_camera_rationale);
      put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.sytanix_write_storage_rationale);
    }
  });

  /**
   * Returns PERMISSION_GRANT_YES (1) when granted or below API 23. It returns 0 when a rationale
   * or request was started, and -1 once the limit is passed.
   */
  @Override
  public int askForPermission(final String permission) {
    int result = PERMISSION_GRANT_YES;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      boolean isPermissionGranted = ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

      if (!isPermissionGranted) {
        // The counter is zero-based and rises on every ungranted call, including those returning
        // -1. Calls 1 to 51 prompt, and from the 52nd on the result is -1.
        if (tickRequestCount(permission) > ANNOYANCE_LIMIT) {
          result = PERMISSION_GRANT_NO;
        } else {
          showSnackBar(permission);
          result = PERMISSION_GRANT_NOT_SURE;
        }
      }
    }

    return result;
  }

  @Override
  public boolean isPermissionGranted(String permission) {
    return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  private void showSnackBar(final String permission) {
    if (activity != null) {
      // Only CAMERA and WRITE_EXTERNAL_STORAGE have rationales. Any other permission throws here,
      // even when no rationale would be shown.
      if (!permissionRationales.containsKey(permission)) {
        throw new IllegalArgumentException("Don't know which rationale to show for this permission " + permission);
      }
      int permissionRequestId = getPermissionRequestId(permission);
      // The OK action on the rationale snackbar issues the request. Without a rationale the
      // request is made directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
        final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), permissionRequestId, RATIONALE_DURATION);
        View.OnClickListener okListener = new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            showPermissionRequest(permission);
          }
        };
        // attach the OK action to the snackbar
        snackbar.setAction(R.string.general_ok, okListener);
        // show the snackbar through the snackbar manager
        snackbar.show();
      } else {
        showPermissionRequest(permission);
      }
    }
  }

  /**
   * Requests the permission from the user unless it has already been granted.
   *
   * @param permission - You can pass whatever thing you are going to check permission against, like Manifest.permission.READ_PHONE_STATE and so on
   */
  private void showPermissionRequest(String permission) {
    if (activity != null && ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
      // Checked again under the shared lock so concurrent callers don't request a permission that
      // was just granted.
      synchronized (lock) {
        if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(activity, new String[]{permission}, DEFAULT_REQUEST_CODE);
        }
      }
    }
  }

  /**
   * @param permission - string implying user permission grant decision
   * @return - number of times (zero based) the user was notified to grant the permission
   */
  private int tickRequestCount(String permission) {
    // Stored per permission under the raw permission string and never reset here.
    int annoyCount = preferences.getInt(permission, 0);
    preferences.edit().putInt(permission, ++annoyCount).apply();
    return annoyCount - 1;
  }

  private int getPermissionRequestId(String permission) {
    // Only reached after the containsKey check, so unboxing never meets null.
    return permissionRationales.get(permission);
  }
}
