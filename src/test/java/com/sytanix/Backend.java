package com.sytanix;

import com.sytanix.dataservices.Servers;
import com.sytanix.stubserver.StubServer;

import java.io.IOException;
import java.net.URI;

/**
 * The stand-in expense server for the tests: one per test JVM, on the loopback port that the
 * build reserved and handed to the app's local server entry (system property
 * sytanix.server.local). Each test makes its own user, so tests don't see each other's data.
 */
public final class Backend {
    public static final String PASSWORD = "secret";
    private static StubServer server;
    private static int users;

    private Backend() {
    }

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(URI.create(System.getProperty(Servers.LOCAL_URL_PROPERTY)).getPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** A new user the server knows, with the password PASSWORD. */
    public static synchronized String newUser() {
        String name = "user" + (++users) + "." + System.nanoTime() + "@example.com";
        server().addUser(name, PASSWORD);
        return name;
    }
}
