package com.sytanix.dataservices;

import com.sytanix.model.Server;

import java.util.Collections;
import java.util.List;

/**
 * The back-end environments the app can talk to. Each Server holds its key encoded, as
 * Server.getKey expects; an empty string stands for "no key".
 * <p>
 * A setting points the production entry, the app's default, at a server on this machine: its
 * base URL is read once, when this class loads, from the system property
 * {@value #LOCAL_URL_PROPERTY} or, failing that, the environment variable {@value #LOCAL_URL_ENV}
 * (for example http://127.0.0.1:8080/). Without either, it is the vendor's server.
 */
public final class Servers {

    public static final String LOCAL_URL_PROPERTY = "sytanix.server.local";
    public static final String LOCAL_URL_ENV = "SYTANIX_SERVER_LOCAL";

    public static final Server PRODUCTION = new Server("Production", baseUrl("https://api.vendor.example"), "");

    /**
     * Every selectable server. The list cannot be changed, and it holds the same instances as the
     * constants above, so lookups by identity (indexOf) work.
     */
    public static final List<Server> SERVERS = Collections.singletonList(PRODUCTION);

    private Servers() {
    }

    /** The base URL the setting gives, or vendorUrl without one. */
    private static String baseUrl(String vendorUrl) {
        String url = System.getProperty(LOCAL_URL_PROPERTY);
        if (url == null || url.trim().length() == 0) {
            url = System.getenv(LOCAL_URL_ENV);
        }
        if (url == null || url.trim().length() == 0) {
            return vendorUrl;
        }
        url = url.trim();
        // Callers append paths such as "/v2" to the base, so it is kept without a trailing slash.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
