/*
 * Runs one full background sync each time the Android sync framework calls onPerformSync on its
 * own thread. First it handles any pending auth-token invalidation and retries a pending push
 * registration, then it posts a started event. With storage permission and an account, it
 * exchanges account info, downloads expenses, drains the receipt queues in a fixed order, uploads
 * pending images, refreshes widgets, deletes uploaded local images and processes queued push
 * notifications. Cancellation sets a volatile flag that gates only the widget refresh and the
 * image deletion. The completed event is posted from finally, so it goes out after every run.
 */
package com.sytanix.sync;

import android.Manifest;
import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sytanix.api.ApiClient;
import com.sytanix.api.ApiClientException;
import com.sytanix.auth.User;
import com.sytanix.dataservices.gcm.GCMRegistrar;
import com.sytanix.dataservices.os.FlagHolder;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.service.SytaNixRequestType;
import com.sytanix.service.events.BackgroundSyncCompletedEvent;
import com.sytanix.service.events.BackgroundSyncStartedEvent;
import com.sytanix.service.events.InvalidOutTokenEvent;
import com.sytanix.util.EventBusHelper;
import com.sytanix.util.IPermissionManager;
import com.sytanix.util.ImageContentTransformer;
import com.sytanix.util.PushNotificationsParser;
import com.sytanix.util.WidgetRefreshUtil;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.inject.Inject;

import roboguice.util.Ln;
import roboguice.util.Strings;

/**
 * Define a sync adapter for the app.
 * <p/>
 * <p>This class is instantiated in {@link SyncService}, which also binds SyncAdapter to the system.
 * <p/>
 * <p>The system calls onPerformSync() via an RPC call through the IBinder object supplied by
 * SyncService.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    @Inject
    AccountInfoSync accountInfoSync;

    @Inject
    ApiClient apiClient;

    @Inject
    User user;

    @Inject
    WidgetRefreshUtil widgetService;

    @Inject
    ExpenseItemsListDownloader expenseItemsListDownloader;

    @Inject
    ModifyAndExportReceiptQueueHelper modifyAndExportReceiptQueueHelper;

    @Inject
    ModifyReceiptQueueHelper modifyReceiptQueueHelper;

    @Inject
    ExportReceiptQueueHelper exportReceiptQueueHelper;

    @Inject
    FlagHolder maintenanceModeDataService;

    @Inject
    CreateReceiptQueueHelper createReceiptQueueHelper;

    @Inject
    ResendReceiptQueueHelper resendReceiptQueueHelper;

    @Inject
    DeleteReceiptQueueHelper deleteReceiptQueueHelper;

    @Inject
    ExpenseItemUploader expenseItemUploader;

    @Inject
    PushNotificationsParser pushNotificationsParser;

    @Inject
    GcmRegistration gcmRegistration;

    @Inject
    IPermissionManager permissionManager;

    @Inject
    TokenInvalidationOnSync tokenInvalidationOnSync;

    @Inject
    EventBusHelper eventBusWrapper;

    /**
     * onSyncCanceled writes this flag and the sync thread reads it; volatile makes the write
     * visible across those threads.
     */
    volatile boolean canceled;

    @Inject
    public SyncAdapter(final Context context) {
        // With autoInitialize true, the base class handles initialize-only sync requests itself by
        // marking the account syncable.
        super(context, true /* autoinitialize */);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Ln.i("Beginning network synchronization");
        // The returned value is ignored, so the sync goes on even in a run where a token was just
        // invalidated.
        tokenInvalidationOnSync.invalidatePendingToken();

        // push registration, when one is pending
        if (gcmRegistration.pendingGcmRegistrationDataService.isGcmRegistrationPending()) {
            final GCMRegistrar gcmRegistrar = gcmRegistration.gcmRegistrar;
            if (!gcmRegistrar.device.isPlayStoreInstalled()) {
                Ln.i("Android Market not installed");
                gcmRegistrar.setStatus(GCMRegistrar.RegistrationStatus.MISSING_MARKET);
            } else if (!gcmRegistrar.device.isGooglePlayServicesAvailable()) {
                Ln.i("No valid Google Play Services APK found");
                gcmRegistrar.setStatus(GCMRegistrar.RegistrationStatus.MISSING_PLAY_SERVICES);
            } else if (!gcmRegistrar.accountInfoDataService.hasPushSetting()) {
                Ln.i("No valid account setting");
                gcmRegistrar.setStatus(GCMRegistrar.RegistrationStatus.MISSING_SYTANIX_ACCOUNT_PUSH_SETTING);
            } else {
                final AccountInfoDataService accountInfoDataService = gcmRegistrar.accountInfoDataService;
                // Push counts as disabled by the user only when account info exists and says so.
                // Without account info, the status falls to UNREGISTERED.
                if (accountInfoDataService.hasAccountInfo() && !accountInfoDataService.getAccountInfo().isPushEnabled()) {
                    Ln.i("User disabled push settings");
                    Ln.d(gcmRegistrar.accountInfoDataService.getPushSettings().toString());
                    Ln.d(gcmRegistrar.accountInfoDataService.getDeviceSettings().toString());
                    gcmRegistrar.setStatus(GCMRegistrar.RegistrationStatus.USER_DISABLED);
                } else {
                    gcmRegistrar.setStatus(GCMRegistrar.RegistrationStatus.UNREGISTERED);
                }
            }
            // The status's gcmReached flag decides whether registration is tried at all. A
            // device that is already registered is left alone.
            if (!gcmRegistrar.statusDataService.status.gcmReached) {
                Ln.i("PUSH: device not enabled: " + gcmRegistrar.statusDataService.status.toString());
            } else if (gcmRegistrar.statusDataService.status == GCMRegistrar.RegistrationStatus.REGISTERED) {
                Ln.i("PUSH: device already registered");
            } else {
                gcmRegistrar.setStatus(GCMRegistrar.RegistrationStatus.REGISTERING);
                Ln.i("PUSH: attempting to registerSynchronously");
                // An empty registration id leads to a fresh registration. Otherwise the existing
                // token is sent with syncPushToken. Either call returns the status that is stored.
                if (Strings.isEmpty(gcmRegistrar.getRegistrationId())) {
                    gcmRegistrar.setStatus(gcmRegistrar.registerInBackground());
                } else {
                    gcmRegistrar.setStatus(gcmRegistrar.syncPushToken());
                }
            }
            // The pending flag stays set only for a status that is not REGISTERED and is marked
            // reachedSytaNix (retryable). Any other outcome clears it.
            final boolean retryLater = gcmRegistration.gcmRegistrar.statusDataService.status != GCMRegistrar.RegistrationStatus.REGISTERED
                && gcmRegistration.gcmRegistrar.statusDataService.status.reachedSytaNix;
            gcmRegistration.pendingGcmRegistrationDataService.setGcmRegistrationPending(retryLater);
        }

        try {
            final BackgroundSyncStartedEvent startedEvent =
                new BackgroundSyncStartedEvent(SytaNixRequestType.REFRESH_BOTH);
            EventBusHelper.post(startedEvent);
            // This is cleared at the start of each run, so a cancel from an earlier run does not
            // carry over.
            canceled = false;
            // If permission is denied, the whole data sync is skipped, but the started and
            // completed events are still posted.
            final boolean permissionGranted =
                permissionManager.askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == IPermissionManager.PERMISSION_GRANT_YES;
            if (permissionGranted) {
                if (user.accountManagerHelper.hasAccount()) {
                    final boolean uploadOk = accountInfoSync.uploadAccountInfo();
                    final boolean downloadOk = accountInfoSync.downloadAccountInfo();

                    // Each call returns true when nothing was transferred: nothing was pending or the
                    // transfer failed. Local images are deleted only when both return true.
                    boolean isFresh = uploadOk && downloadOk;
                    // maintenance mode
                    maintenanceModeDataService.enabled = false;

                    // receipts
                    expenseItemsListDownloader.downloadExpenses();
                    // The order matters. Resend moves expenses to QUEUED_FOR_DELETE, so the delete
                    // pass right after it handles them in this same sync. Likewise,
                    // modify-and-export moves expenses to QUEUED_FOR_EXPORT before the export pass
                    // runs. Each processQueue queries the database again, so it sees the statuses
                    // written by the earlier passes.
                    resendReceiptQueueHelper.processQueue();
                    deleteReceiptQueueHelper.processQueue();
                    modifyReceiptQueueHelper.processQueue();
                    modifyAndExportReceiptQueueHelper.processQueue();
                    exportReceiptQueueHelper.processQueue();
                    createReceiptQueueHelper.processQueue();

                    // images
                    final boolean allUploaded = expenseItemUploader.uploadPendingImages();

                    // This is the only place the flag is checked. A cancel stops the widget
                    // refresh and the image deletion, but not the queue work already done above.
                    if (!canceled) {
                        WidgetRefreshUtil.refreshWidgets(getContext());

                        // Local images are deleted only when every pending image uploaded, both
                        // account-info calls returned true and the list of uploaded paths is not
                        // empty.
                        if (allUploaded && isFresh) {
                            if (!expenseItemUploader.uploadedImagePaths.isEmpty()) {
                                ImageContentTransformer.deleteImages(expenseItemUploader.uploadedImagePaths);
                            }
                        }
                    }

                    // This runs even after a cancel.
                    pushNotificationsParser.processUnprocessedQueue();
                }
            }
        } catch (final ApiClientException e) {
            Ln.e(e, "Api Client failed");
            syncResult.stats.numParseExceptions++;
            // An expired or missing auth token raises InvalidOutTokenEvent, so the session can be
            // handled outside the sync.
            if (e.getErrorCode() == ApiClientException.ApiErrorType.AUTH_TOKEN_EXPIRED.code ||
                e.getErrorCode() == ApiClientException.ApiErrorType.AUTH_TOKEN_MISSING.code) {
                EventBusHelper.post(new InvalidOutTokenEvent());
            }
            return;
        } catch (final MalformedURLException e) {
            Ln.e(e, "URL is malformed");
            syncResult.stats.numParseExceptions++;
            return;
        } catch (final IOException e) {
            Ln.e(e, "Error reading from network");
            syncResult.stats.numIoExceptions++;
            return;
        } catch (final Exception e) {
            Ln.e(e, "Synchronization: unhandled Exception");
        } finally {
            // This runs even after the early returns in the catch blocks, so every started event
            // is matched by a completed event.
            EventBusHelper.post(new BackgroundSyncCompletedEvent(SytaNixRequestType.REFRESH_BOTH));
        }

        Ln.i("Network synchronization complete");
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        // The super call interrupts the sync thread. The flag also lets the remaining steps be
        // skipped when the current call ignores the interrupt.
        canceled = true;
    }
}
