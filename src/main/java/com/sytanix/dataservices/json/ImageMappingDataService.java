/*
 * Keeps an in-memory map from image ids to local image URIs. The map is loaded from
 * ImageMappingDatabase on first access and written back by a background AsyncTask after each
 * change. All map access goes through one lock object, which the save task also takes, so a write
 * never sees a half-changed map. migrateImageUris rewrites stored paths through a caller-supplied
 * IImagesMigrator.
 */
package com.sytanix.dataservices.json;

import android.net.Uri;
import android.os.AsyncTask;

import com.sytanix.model.LocalExpenseImage;
import com.sytanix.model.LocalExpenseImages;

import java.io.FileNotFoundException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ImageMappingDataService {

	public interface IImagesMigrator {
		Uri migrate(String localPath) throws FileNotFoundException;
	}

	@Inject
	ImageMappingDatabase myImageMapping;

	final private Object lock = new Object();

	private LocalExpenseImages images;

	/**
	 * Callers must hold lock. A null load, such as when no file was saved yet, starts an empty set
	 * that is first written on the next change.
	 */
	private LocalExpenseImages getImages() {
		if (images == null) {
			images = myImageMapping.loadImages();
			if (images == null) {
				images = new LocalExpenseImages();
			}
		}
		return images;
	}

	final public LocalExpenseImage getImage(long id) {
		synchronized (lock) {
			return getImages().get(id);
		}
	}

	final public void replaceImageId(Long id, Long newId) {
		synchronized (lock) {
			getImages().replaceId(id, newId);
			saveImagesAsync();
		}
	}

	final public void addImage(long id, String imageLocalUri) {
		synchronized (lock) {
			getImages().add(id, imageLocalUri);
			saveImagesAsync();
		}
	}

	final public void removeImage(long id) {
		synchronized (lock) {
			getImages().remove(id);
			saveImagesAsync();
		}
	}

	/**
	 * Passes every stored path that contains optionalPath through the migrator, under the lock. Null
	 * paths are skipped, and an entry whose file the migrator cannot find keeps its old path.
	 */
	public final void migrateImageUris(IImagesMigrator migrator, String optionalPath) {
		synchronized (lock) {
			for (Long imageId : getImages().getMap().keySet()) {

				String imageUri = getImages().get(imageId).getImageLocalUri();
				if (imageUri == null) {
					continue;
				}

				if (!imageUri.contains(optionalPath)) {
					continue;
				}

				try {
					Uri migratedImageUri = migrator.migrate(imageUri);
					// addImage re-enters the lock already held, which Java allows, and schedules a
					// separate background save for each migrated entry.
					addImage(imageId, migratedImageUri.toString());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void saveImagesAsync() {
		// Guards against saving when the map was never loaded.
		if (images == null) {
			return;
		}
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				// under the lock, so the set is not changed while it is written
				synchronized (lock) {
					myImageMapping.saveImages(images);
				}
				return null;
			}
		}.execute();
	}

}
