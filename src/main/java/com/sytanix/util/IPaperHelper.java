/*
 * Generic key-value storage contract in which the caller chooses the return type of read.
 */
package com.sytanix.util;

public interface IPaperHelper {

    public <T> void write(String key, T value);
    public <T> T read(String key);

}
