package com.sytanix.util;

import org.joda.time.DateTime;

/**
 * Injectable time source, so that code working with expiry times can be given a fixed time.
 */
public class Clock {

    /**
     * The current time in the default zone.
     */
    public DateTime now() {
        return new DateTime(System.currentTimeMillis());
    }
}
