package com.sytanix.util;

import com.sytanix.dataservices.Servers;
import com.sytanix.dataservices.prefs.ServerSettingsDataService;
import com.sytanix.model.Server;

import javax.inject.Inject;

import roboguice.util.Strings;

public class ServerUtil {
    @Inject
    public ServerSettingsDataService serverSettingsDataService;

    /**
     * A null or unknown name falls back to Servers.PRODUCTION.
     */
    public static Server findServerByName(String serverName) {
        for (Server item : Servers.SERVERS)
            if (Strings.equals(item.getName(), serverName))
                return item;
        return Servers.PRODUCTION;
    }

}
