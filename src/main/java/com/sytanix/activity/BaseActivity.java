/*
 * Shared base for the app's activities: it sets up a toolbar when the layout has one and watches
 * external storage. Each start, and each SD card change or check event, reruns checkSdCard, which
 * shows a mount dialog while storage is unmounted and removes it once storage is back. A subclass
 * or caller can turn the dialog off through mountDialogEnabled.
 */
package com.sytanix.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.sytanix.R;
import com.sytanix.fragment.SytaNixInCMFragment;
import com.sytanix.fragment.MountDialogFragment;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.Keyboard;
import com.sytanix.service.events.SDCardChangedEvent;
import com.sytanix.service.events.SDCardCheckEvent;
import com.sytanix.util.SDCardHelper;
import com.sytanix.util.ShutdownConfig;

import javax.inject.Inject;

import roboguice.activity.RoboAppCompatActivity;

public class BaseActivity extends RoboAppCompatActivity {
    @Inject
    protected Keyboard keyboard;

    @Inject
    protected Metrics metrics;

    @Inject
    protected SDCardHelper sdCardHelper;

    /**
     * When false, checkSdCard shows no dialog even with storage unmounted, and it removes any
     * dialog already shown.
     */
    public Boolean mountDialogEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the toolbar for all sub-activities
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
        // Layouts without R.id.activity_toolbar keep whatever action bar the theme gives, which
        // may be none; the null check below covers that case.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        checkSdCard();
    }

    public void onEventMainThread(final SDCardChangedEvent ev) {
        checkSdCard();
    }

    public void onEventMainThread(final SDCardCheckEvent ev) {
        checkSdCard();
    }

    private void checkSdCard() {
        boolean sdCardMissing = !SDCardHelper.isExternalStorageMounted() && mountDialogEnabled;
        if (sdCardMissing) {
            // Any dialog already under the tag is dismissed and removed before the new one is
            // shown.
            dismissMountDialog();
            MountDialogFragment mountDialogFragment = new MountDialogFragment();
            mountDialogFragment.dialogContext = this;
            mountDialogFragment.messageId = R.string.storage_error_msg;
            mountDialogFragment.show(getSupportFragmentManager(), "mountDialogFragmentTag");
            metrics.track(Metrics.Category.SD_CARD_MISSING, Metrics.Event.POPUP);
        } else {
            dismissMountDialog();
        }
    }

    private void dismissMountDialog() {
        final FragmentManager mountDialogFragmentManager = getSupportFragmentManager();
        final FragmentTransaction mountDialogFragmentTransaction = mountDialogFragmentManager.beginTransaction();
        // Only a MountDialogFragment found under the tag is dismissed; the transaction is
        // committed even when it holds no removal.
        Fragment prev = mountDialogFragmentManager.findFragmentByTag("mountDialogFragmentTag");
        if (prev != null) {
            if (prev instanceof MountDialogFragment) {
                MountDialogFragment mountDialogFragment = (MountDialogFragment) prev;
                mountDialogFragment.getDialog().dismiss();
                mountDialogFragmentTransaction.remove(prev);
            }
        }
        mountDialogFragmentTransaction.commit();
    }

    public final void showInCMFragment(final ShutdownConfig shutdownConfig) {
        // Shows the dialog built from the shutdown config under its own tag, separate from the
        // mount dialog.
        SytaNixInCMFragment.newInstance(shutdownConfig).show(getSupportFragmentManager(), "expitInCMFragment");
    }

}
