/*
 * Sends system broadcasts through AppHost.broadcast and checks how the app reacts. The broadcasts
 * covered are connectivity changes, which trigger syncs and the no-connection banner, and media
 * mount changes, which show and hide the storage dialog. The package-replaced broadcast moves
 * receipt images into the app. The setup method gives every test mounted external storage and the
 * write permission, and the storage test flips the state itself. The update tests plant a file in
 * the external images directory and then poll until its folder disappears, because the move runs
 * in the background.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.dataservices.ImageToFileSaver;
import com.sytanix.dataservices.json.ImageMappingDataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;

/**
 * J22: the connectivity, storage and app-update broadcasts, sent as the system sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Before
    public void phone() {
        // Mounted storage and the permission hold before each test; the storage test changes the
        // state itself before its broadcasts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void reconnectingSyncsAndRefreshesTheList() {
        String user = Backend.newUser();
        Activity list = AppHost.signIn(user, Backend.PASSWORD);
        AppHost.sync();
        // The vendor text of this receipt is what the list must show after reconnecting.
        ExpenseScreens.receiptOnServer(user, "Harbour Cafe", 12.5, "USD", "2024-03-01", "LUNCH");

        AppHost.broadcast(connectivity(false));
        // While disconnected, no sync runs: AppHost.sync reports how many ran, here 0.
        assertEquals(0, AppHost.sync());
        AppHost.broadcast(connectivity(true));
        // Reconnecting requests at least one sync, and the list then shows the receipt's vendor.
        assertTrue(AppHost.sync() > 0);
        assertTrue(AppHost.texts(list).toString(), AppHost.texts(list).contains("Harbour Cafe"));
    }

    @Test
    public void losingTheConnectionShowsItsBannerOverTheEmptyList() {
        final Activity list = AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        // The banner is hidden while connected.
        final TextView banner = list.findViewById(R.id.receipt_list_banner);
        assertFalse(banner.isShown());

        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the connectivity service also reads offline, matching the
        // broadcast's extra.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHost.broadcast(connectivity(false));
        // Polls for up to five seconds; its result is ignored and the assertions below decide.
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banner.isShown();
            }
        }, 5000);
        assertTrue(banner.isShown());
        assertEquals(list.getString(R.string.sytanix_no_connection_no_action_banner), banner.getText().toString());
    }

    @Test
    public void unmountedStorageShowsTheStorageDialogUntilMounted() {
        AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        // Keeps the latest dialog so that a new one can be told apart from one shown during
        // sign-in.
        Dialog before = ShadowDialog.getLatestDialog();

        // The environment's state is set before each broadcast, so it agrees with what the
        // broadcast reports.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AppHost.broadcast(media(Intent.ACTION_MEDIA_UNMOUNTED));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        assertEquals(AppHost.app().getString(R.string.storage_error_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.broadcast(media(Intent.ACTION_MEDIA_MOUNTED));
        // The mount broadcast dismisses the same dialog that the unmount showed.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updateMovesTheOldImagesIntoTheAppAndCancelsPendingSyncs() throws Exception {
        AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        final File old = oldImage();
        // Maps image id 1234 to the file's URI, so the mapping can be checked after the move.
        images().addImage(1234L, Uri.fromFile(old).toString());

        // Restricted to the app's package, as the system sends this action.
        AppHost.broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage("com.sytanix"));
        assertTrue(AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The old folder vanishing marks the end of the move; the wait is up to ten
                // seconds.
                return !old.getParentFile().exists();
            }
        }, 10000));
        // The mapping now points into the app's images directory, and the moved file keeps the old
        // bytes.
        File moved = new File(Uri.parse(images().getImage(1234L).getImageLocalUri()).getPath());
        assertEquals(imagesDirectory(), moved.getParentFile());
        assertArrayEquals("old receipt".getBytes(), Files.readAllBytes(moved.toPath()));
        // No sync runs afterwards, because the pending ones were cancelled.
        assertEquals(0, AppHost.sync());
    }

    @Test
    public void updateWithoutAccountCopiesTheOldImagesOver() throws Exception {
        // No sign-in here, so no account exists; the file is still expected under the same name in
        // the app's directory.
        final File old = oldImage();

        AppHost.broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage("com.sytanix"));
        final File copied = new File(imagesDirectory(), old.getName());
        assertTrue(AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return copied.exists() && !old.getParentFile().exists();
            }
        }, 10000));
        assertArrayEquals("old receipt".getBytes(), Files.readAllBytes(copied.toPath()));
    }

    private static Intent connectivity(boolean connected) {
        // The extra is the inverse of the flag: disconnected sets EXTRA_NO_CONNECTIVITY to true.
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
    }

    /**
     * The system's media broadcast. It carries the volume's file: Uri, which the manifest filter
     * asks for; Robolectric registers manifest receivers by their actions only, so here it goes
     * without one.
     */
    private static Intent media(String action) {
        return new Intent(action);
    }

    /** A receipt image where the app's earlier version kept them: the shared storage's com.sytanix/images. */
    private static File oldImage() throws Exception {
        // Named after the id 1234 that the first update test maps.
        File file = new File(ImageToFileSaver.getExternalImagesDirectory(), "1234.jpg");
        // The folder is created here, and its removal is the signal the update tests wait for.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old receipt".getBytes());
        return file;
    }

    /**
     * Fetched from the app's RoboGuice injector on each call.
     */
    private static ImageMappingDataService images() {
        return RoboGuice.getInjector(AppHost.app()).getInstance(ImageMappingDataService.class);
    }

    private static File imagesDirectory() {
        return RoboGuice.getInjector(AppHost.app()).getInstance(ImageToFileSaver.class).getImagesDirectory();
    }
}
