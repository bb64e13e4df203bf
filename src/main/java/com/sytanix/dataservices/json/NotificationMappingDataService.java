/*
 * Caches notification items loaded lazily from NotificationMappingDatabase and saves them back
 * synchronously on request. cancelAllNotifications dismisses the notifications this app has
 * posted, then empties and saves the stored items so the list matches what is shown.
 */
package com.sytanix.dataservices.json;

import android.app.NotificationManager;
import android.content.Context;

import com.sytanix.model.NotificationItems;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationMappingDataService {
	@Inject
	NotificationMappingDatabase notificationMapping;

	@Inject
	Context context;

	final private Object lock = new Object();

	private NotificationItems items;

	final public NotificationItems getItems() {
		synchronized (lock) {
			if (items == null) {
				items = notificationMapping.loadItems();
				if (items == null) {
					items = new NotificationItems();
				}
			}
		}
		// The lock covers only the loading; the returned object is shared, and changes to it
		// persist only through saveItems.
		return items;
	}

	final public void saveItems() {
		synchronized (lock) {
			if (items != null) {
				notificationMapping.saveItems(items);
			}
		}
	}

	final public void clearItems() {
		NotificationItems items = getItems();
		if (items != null) {
			items.clear();
			saveItems();
		}
	}

	final public void cancelAllNotifications() {
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancelAll();
		clearItems();
	}
}
