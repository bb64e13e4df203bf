/*
 * Persists push notification models that are waiting to be handled, storing them through
 * IPaperHelper under a single key. Each method reads the whole list, changes it and writes it
 * back. All three methods are synchronized on the singleton, so these read-modify-write steps do
 * not interleave. dequeue takes the most recently added item, so items come out last in, first
 * out.
 */
package com.sytanix.util;

import com.sytanix.model.PushNotificationModel;
import com.google.inject.Singleton;

import java.util.ArrayList;

import javax.inject.Inject;

@Singleton
public class GcmUnprocessedQueue {

    @Inject IPaperHelper paperHelper;
    
    public final synchronized void enqueue(PushNotificationModel model) {
        ArrayList<PushNotificationModel> queue = (ArrayList<PushNotificationModel>) paperHelper.read(
                "GcmUnprocessedQueue");
        // A list that has never been stored is treated as empty.
        if (queue == null) {
            queue = new ArrayList<PushNotificationModel>();
        }
        queue.add(model);
        paperHelper.write("GcmUnprocessedQueue", queue);
    }

    public final synchronized PushNotificationModel dequeue() {
        PushNotificationModel latest = null;
        ArrayList<PushNotificationModel> queue = (ArrayList<PushNotificationModel>) paperHelper.read(
                "GcmUnprocessedQueue");
        if (queue != null && !queue.isEmpty()) {
            // Removes from the end: after enqueuing A then B, the first dequeue returns B.
            latest = queue.remove(queue.size() - 1);
            // Writes only when something was removed. An empty or absent list returns null.
            paperHelper.write("GcmUnprocessedQueue", queue);
        }
        return latest;
    }

    public final synchronized boolean isEmpty() {
        ArrayList<PushNotificationModel> queue = (ArrayList<PushNotificationModel>) paperHelper.read(
                "GcmUnprocessedQueue");
        return queue == null || queue.isEmpty();
    }
}
