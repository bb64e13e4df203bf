/*
 * Holds notification items by string key. Each method locks one static object, so every instance
 * shares a single lock and calls on different instances also wait for each other.
 */
package com.sytanix.model;

import java.util.HashMap;
import java.util.Map;

public class NotificationItems {
    private static final Object lock = new Object();

    private Map<String, NotificationItem> map = new HashMap<>();

    public Map<String, NotificationItem> getMap() {
        synchronized (lock) {
            return map;
        }
    }

    public void setMap(Map<String, NotificationItem> map) {
        synchronized (lock) {
            this.map = map;
        }
    }

    /**
     * Two entry kinds share the map: this one takes an action and an expense id, the next one an
     * alert type. A repeated key replaces the earlier item.
     */
    public void add(String key, String action, String message, String expenseId) {
        synchronized (lock) {
            map.put(key, new NotificationItem(action, message, expenseId));
        }
    }

    public void add(String key, String alertType, String message) {
        synchronized (lock) {
            map.put(key, new NotificationItem(alertType, message));
        }
    }

    public void remove(String key) {
        synchronized (lock) {
            map.remove(key);
        }
    }

    public NotificationItem get(String key) {
        synchronized (lock) {
            return map.get(key);
        }
    }

    public boolean contains(String key) {
        synchronized (lock) {
            // Also tolerates a map set to null through setMap.
            return (map != null) && map.containsKey(key);
        }
    }

    public void clear() {
        synchronized (lock) {
            // Empties the existing map instead of replacing it, so a reference taken earlier
            // through getMap sees it emptied.
            if (map != null)
                map.clear();
        }
    }

    public int size() {
        synchronized (lock) {
            return map.size();
        }
    }

}
