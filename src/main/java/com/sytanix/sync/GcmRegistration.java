/*
 * Holds the injected push-registration collaborators as public fields; SyncAdapter reads the
 * pending flag and the registrar from here during each sync.
 */
package com.sytanix.sync;

import com.sytanix.dataservices.gcm.GCMRegistrar;
import com.sytanix.dataservices.prefs.GcmRegistrationPendingDataService;

import javax.inject.Inject;

public class GcmRegistration {
    @Inject
    public GcmRegistrationPendingDataService pendingGcmRegistrationDataService;

    @Inject
    public GCMRegistrar gcmRegistrar;

    @Inject
    public SyncFrameworkHelper syncFrameworkHelper;
}
