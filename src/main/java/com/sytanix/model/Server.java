/*
 * Immutable entry holding a name, a server string and a stored key. The key is decoded only when
 * getKey is called, and toString returns the name.
 */
package com.sytanix.model;

import com.sytanix.util.StringHelper;

public class Server {
    private final String name;
    private final String server;
    private final String key;

    public Server(String name, String server, String key) {
        this.name = name;
        this.server = server;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getServer() {
        return server;
    }

    public String getKey() {
        // Decodes on every call and caches nothing; the stored key string itself is never
        // returned.
        return StringHelper.decodeBase64Reversed(key);
    }

    @Override
    public String toString() {
        return getName();
    }
}
