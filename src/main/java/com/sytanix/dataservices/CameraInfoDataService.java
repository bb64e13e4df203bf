package com.sytanix.dataservices;

import android.content.Context;

import javax.inject.Inject;

/**
 * Camera information for the EBunsho compliance check, which holds one. The check reads nothing
 * from it yet.
 */
public class CameraInfoDataService {

    @Inject
    Context context;
}
