/*
 * Stores notification items as JSON in one app-private file through MappingDatabase; loadItems
 * yields null when the file is absent or unreadable.
 */
package com.sytanix.dataservices.json;

import com.sytanix.model.NotificationItems;

import javax.inject.Singleton;

@Singleton
final public class NotificationMappingDatabase extends MappingDatabase {
	final public void saveItems(NotificationItems s) {
		writeObject(s, "notification.json.bin");
	}

	final public NotificationItems loadItems() {
		return readObject("notification.json.bin", NotificationItems.class);
	}

}
