/*
 * Permission contract in which askForPermission returns one of three int codes: 1 for yes, -1 for
 * no, 0 for not sure.
 */
package com.sytanix.util;

public interface IPermissionManager {
    public static final int PERMISSION_GRANT_YES = 1;
    public static final int PERMISSION_GRANT_NO = -1;
    public static final int PERMISSION_GRANT_NOT_SURE = 0;
    int askForPermission(String permission);
    boolean isPermissionGranted(String permission);
}
