/*
 * Resolves the configured server by passing the name stored under PREFS_DEV_SERVER_NAME to
 * ServerUtil's static finder. When no name is stored, the production server's name is used
 * instead.
 */
package com.sytanix.dataservices.prefs;

import android.content.SharedPreferences;

import com.sytanix.dataservices.ServerConfig;
import com.sytanix.model.Server;
import com.sytanix.util.ServerUtil;

import javax.inject.Inject;

public class ServerSettingsDataService {

    @Inject
    public SharedPreferences sharedPreferences;

    @Inject
    ServerUtil serverUtil;

    public final Server getServer() {
        return ServerUtil.findServerByName(sharedPreferences.getString("PREFS_DEV_SERVER_NAME", ServerConfig.getProductionServer().getName()));
    }

}
