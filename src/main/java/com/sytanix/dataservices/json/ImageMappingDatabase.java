/*
 * Persists the image mapping as JSON in one app-private file through MappingDatabase; loadImages
 * yields null when the file is absent or unreadable.
 */
package com.sytanix.dataservices.json;

import com.sytanix.model.LocalExpenseImages;

import javax.inject.Singleton;

@Singleton
final public class ImageMappingDatabase extends MappingDatabase {
	final public void saveImages(LocalExpenseImages s) {
		writeObject(s, "images.json.bin");
	}

	final public LocalExpenseImages loadImages() {
		return readObject("images.json.bin", LocalExpenseImages.class);
	}

}
