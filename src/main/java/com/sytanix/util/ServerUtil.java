/*
 * Looks up server definitions by name and saves a chosen server's name to preferences.
 */
package com.sytanix.util;

import android.content.DialogInterface;

import com.sytanix.dataservices.Servers;
import com.sytanix.dataservices.prefs.ServerSettingsDataService;
import com.sytanix.model.Server;

import java.util.List;

import javax.inject.Inject;

import roboguice.util.Strings;

public class ServerUtil {
    @Inject
    public ServerSettingsDataService serverSettingsDataService;

    /**
     * Returns the first server in Servers.SERVERS whose name equals serverName, and falls back to
     * Servers.PRODUCTION when none matches.
     */
    public static Server findServerByName(String serverName) {
        for (Server item : Servers.SERVERS)
            if (Strings.equals(item.getName(), serverName))
                return item;
        return Servers.PRODUCTION;
    }

    /**
     * Server-picker click handler: writes the chosen server's name under PREFS_DEV_SERVER_NAME, then
     * dismisses the dialog.
     */
    public final DialogInterface.OnClickListener serverChoiceListener(final List servers) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                // The dialog's item index selects from servers, so the list must hold Server
                // objects in the same order as the dialog's items. apply() writes the preference
                // asynchronously.
                Server server = (Server) servers.get(i);
                serverSettingsDataService.sharedPreferences.edit().putString("PREFS_DEV_SERVER_NAME", server.getName()).apply();
                dialoginterface.dismiss();
            }
        };
    }

}
