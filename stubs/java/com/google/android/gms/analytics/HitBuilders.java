package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services Analytics' {@code HitBuilders} (not served here): builds the
 * parameter map of an event hit for {@link Tracker#send}.
 */
public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        /**
         * Sets a hit parameter, e.g. "&ec" (category), "&ea" (action) or "&el" (label). A null
         * name is ignored.
         */
        public EventBuilder set(String paramName, String paramValue) {
            if (paramName != null) {
                params.put(paramName, paramValue);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
