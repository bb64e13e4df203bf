package com.sytanix.util;

import android.content.DialogInterface;

import com.sytanix.dataservices.Servers;
import com.sytanix.dataservices.prefs.ServerSettingsDataService;
import com.sytanix.model.Server;

import java.util.List;

/**
 * Server-picker click handler: writes a server name under PREFS_DEV_SERVER_NAME, then dismisses
 * the dialog.
 */
public final class ServerUtil$1 implements android.content.DialogInterface.OnClickListener
{
    final ServerUtil this$0;
    final List val$servers;

    public ServerUtil$1(ServerUtil serverutil, List list)
    {
        this.this$0 = serverutil;
        this.val$servers = list;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        val$servers.get(i);
        ServerSettingsDataService serverSettingsDataService = this.this$0.serverSettingsDataService;
        Server server = Servers.PRODUCTION;
        // apply() writes the preference asynchronously and does not report failure.
        serverSettingsDataService.sharedPreferences.edit().putString("PREFS_DEV_SERVER_NAME", server.getName()).apply();
        dialoginterface.dismiss();
    }
}
