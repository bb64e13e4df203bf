package com.sytanix.dataservices;

import com.sytanix.model.Server;

import java.util.List;

/**
 * Server choices as seen by the sign-in screen and the settings. It hands out the very Server
 * instances of {@link Servers}, so a server found by name and one taken from this list compare
 * equal by identity.
 */
public final class ServerConfig {

    public static final List<Server> SERVERS = Servers.SERVERS;

    private ServerConfig() {
    }

    public static Server getProductionServer() {
        return Servers.PRODUCTION;
    }

    /** The default server of this build (see {@link Servers}). */
    public static Server getServer() {
        return Servers.PRODUCTION;
    }
}
