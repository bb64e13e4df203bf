/*
 * Dialog button listener. Positive opens Wi-Fi settings, falls back to general wireless settings,
 * and then to an alert built from the stored title and message ids. Negative dismisses the dialog.
 */
package com.sytanix.nativeui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class WifiSettingsClickListener implements DialogInterface.OnClickListener {

    final int titleId;
    final int messageId;
    final DialogProvider provider;

    public WifiSettingsClickListener(DialogProvider provider, int titleId, int messageId) {
        this.provider = provider;
        this.titleId = titleId;
        this.messageId = messageId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Buttons other than positive and negative, such as neutral, do nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                provider.activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } catch (ActivityNotFoundException anfe) {
                try {
                    provider.activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                } catch (ActivityNotFoundException anfe2) {
                    // The int ids are boxed to Integer, so resolveText loads them as string
                    // resources.
                    provider.showSimpleAlertDialog(titleId, messageId, null);
                }
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }
}
