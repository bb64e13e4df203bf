package com.sytanix.dataservices;

import com.sytanix.model.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The back-end environments the app can talk to. Each Server holds its key encoded, as
 * Server.getKey expects; an empty string stands for "no key".
 * <p>
 * The local entry points the app at a stand-in server on this machine. Its base URL is not
 * written here: it is read once, when this class loads, from the system property
 * {@value #LOCAL_URL_PROPERTY} or, failing that, the environment variable
 * {@value #LOCAL_URL_ENV} (for example http://127.0.0.1:8080/). Without either, there is no local
 * entry: LOCAL is null and SERVERS holds only PRODUCTION.
 */
public final class Servers {

    public static final String LOCAL_URL_PROPERTY = "sytanix.server.local";
    public static final String LOCAL_URL_ENV = "SYTANIX_SERVER_LOCAL";

    public static final Server PRODUCTION = new Server("Production", "https://api.vendor.example", "");

    public static final Server LOCAL = createLocalServer();

    /**
     * Every selectable server, PRODUCTION first. The list cannot be changed, and it holds the
     * same instances as the constants above, so lookups by identity (indexOf) work.
     */
    public static final List<Server> SERVERS = createServers();

    private Servers() {
    }

    private static Server createLocalServer() {
        String url = System.getProperty(LOCAL_URL_PROPERTY);
        if (url == null || url.trim().length() == 0) {
            url = System.getenv(LOCAL_URL_ENV);
        }
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        url = url.trim();
        // Callers append paths such as "/v2" to the base, so it is kept without a trailing slash.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return new Server("Local", url, "");
    }

    private static List<Server> createServers() {
        List<Server> servers = new ArrayList<Server>();
        servers.add(PRODUCTION);
        if (LOCAL != null) {
            servers.add(LOCAL);
        }
        return Collections.unmodifiableList(servers);
    }
}
