/*
 * Indexes local receipt images by expense id in a HashMap. It creates each entry with an expiry
 * and moves an entry when an expense's id changes after sync.
 */
package com.sytanix.model;

import java.util.HashMap;
import java.util.Map;

public class LocalExpenseImages {
    private Map<Long, LocalExpenseImage> map = new HashMap<>();

    public Map<Long, LocalExpenseImage> getMap() {
        return map;
    }

    public void setMap(Map<Long, LocalExpenseImage> map) {
        this.map = map;
    }

    public void add(Long key, String imageLocalUri) {
        // Adding under an existing key replaces the earlier image.
        map.put(key, new LocalExpenseImage(imageLocalUri));
    }

    public void add(Long key, String imageLocalUri, long expirationTimeout) {
        map.put(key, new LocalExpenseImage(imageLocalUri, expirationTimeout));
    }

    public void remove(Long key) {
        map.remove(key);
    }

    public void replaceId(Long idBeforSync, Long idAfterSync) {
        // The image is read before removal because removing first would lose it. If idBeforSync
        // has no entry, null is stored under idAfterSync.
        LocalExpenseImage localExpenseImage = get(idBeforSync);//1. get original image
        remove(idBeforSync);                        //2. remove original id
        map.put(idAfterSync, localExpenseImage);    //3. put original image
    }

    public LocalExpenseImage get(Long key) {
        return map.get(key);
    }

    public boolean contains(Long key) {
        // Guards against a null map passed to setMap.
        return (map != null) && map.containsKey(key);
    }
}
