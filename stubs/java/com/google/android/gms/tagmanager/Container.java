package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Tag Manager's {@code Container} (play-services-tagmanager, not served
 * here): the values of a container as loaded by {@link TagManager}.
 */
public class Container {
    private final String containerId;
    private final Map<String, String> values;
    private final boolean isDefault;

    Container(String containerId, Map<String, String> values, boolean isDefault) {
        this.containerId = containerId;
        this.values = new HashMap<String, String>(values);
        this.isDefault = isDefault;
    }

    /**
     * The value of the key, or "" when the container has none (as Tag Manager answers).
     */
    public String getString(String key) {
        String value = values.get(key);
        return value != null ? value : "";
    }

    /**
     * True for the default container, false for one refreshed with values (see
     * {@link TagManager#setContainerValue}).
     */
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public String toString() {
        return "Container{" + containerId + (isDefault ? ", default" : "") + ", " + values + "}";
    }
}
