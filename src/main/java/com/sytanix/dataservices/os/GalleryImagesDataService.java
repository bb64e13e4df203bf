/*
 * Deletes another media-store image that matches a given file by exact size and by a date within
 * 15 seconds of the file's modification time. External storage is searched first, then internal
 * storage. The file's own entry is skipped by path. For a match, a media-scan broadcast is sent, a
 * direct file delete is tried, and deletion through the content resolver is the fallback. The
 * class also maps content URIs to file URIs. currentFilePath is set by deleteGalleryImage and read
 * by deleteMatchingImage, so calls on one instance must not overlap.
 */
package com.sytanix.dataservices.os;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import java.io.File;

import javax.inject.Inject;

import roboguice.util.Ln;

public class GalleryImagesDataService {
	@Inject
	Activity parentActivity;

	private String currentFilePath;

	public final void deleteGalleryImage(File file) {
		long fileSize = file.length();
		// lastModified is in milliseconds and DATE_ADDED in seconds, hence the division.
		long fileDate = file.lastModified() / 1000;
		currentFilePath = file.getAbsolutePath();

		// searching in external storage
		// Internal storage is searched only when nothing was deleted from external storage.
		if (deleteMatchingImage(fileSize, fileDate, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "external")) {
			return;
		}

		// or internal storage
		deleteMatchingImage(fileSize, fileDate, MediaStore.Images.Media.INTERNAL_CONTENT_URI, "internal");
	}

	private boolean deleteMatchingImage(long fileSize, long fileDate, Uri baseUri, String volumeName) {
		String[] projection = new String[] { MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID, };
		// filter criteria - the file size has to match exactly and the
		// modification time has to be within a small range from the input
		String[] selectionArgs = new String[] { Long.toString(fileSize), Long.toString(fileDate + TIME_DELTA), Long.toString(fileDate - TIME_DELTA) };
		String selection = MediaStore.MediaColumns.SIZE + " =? AND " + MediaStore.MediaColumns.DATE_ADDED + " <? AND " + MediaStore.MediaColumns.DATE_ADDED + " >?";

		Cursor cursor = parentActivity.getContentResolver().query(baseUri, projection, selection, selectionArgs, null);
		// No cursor or no rows means no candidate on this volume, so false lets the caller try the
		// next volume.
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) {
				cursor.close();
			}
			return false;
		}

		try {
			int columnSize = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
			int columnDate = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
			int columnPath = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			int columnId = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);

			do {
				String path = cursor.getString(columnPath);
				// Skips the given file's own entry, compared ignoring case, so only other copies
				// are deleted.
				if (path.equalsIgnoreCase(currentFilePath)) {
					continue;
				}

				long date = cursor.getLong(columnDate);
				long size = cursor.getLong(columnSize);

				// Repeats the size and date checks in Java with the same open bounds as the query.
				Range<Long> dateTest = Range.range(fileDate - TIME_DELTA, BoundType.OPEN, fileDate + TIME_DELTA, BoundType.OPEN);

				if ((fileSize != size) || !dateTest.contains(date)) {
					continue;
				}

				long id = cursor.getLong(columnId);

				try {
					Uri sourceImage = Uri.fromFile(new File(path));

					scanMediaFile(parentActivity, sourceImage);

					// A successful direct delete ends the search without touching the media-store
					// row.
					if (new File(path).delete()) {
						return true;
					}

					// Fallback when the file cannot be deleted directly: the row is addressed by
					// id in the Files table of the given volume.
					Uri contentUri = MediaStore.Files.getContentUri(volumeName, id);
					ContentResolver resolver = parentActivity.getContentResolver();
					if (resolver == null) {
						return false;
					}

					ContentValues values = new ContentValues();
					values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);

					resolver.update(contentUri, values, null, null);
					int deleted = resolver.delete(contentUri, null, null);

					if (deleted > 0) {
						Ln.d("deleted file uri " + contentUri.toString() + " with result " + deleted);
						return true;
					}

					Ln.d("Content Resolver refused to delete uri " + contentUri.toString() + " with result " + deleted);
					// Only the first row that passes the checks is tried; any failure returns
					// false without looking at later rows.
					return false;
				} catch (Exception e) {
					Ln.e(e, "could not delete image %s", path);
					return false;
				}

			} while (cursor.moveToNext());

		} finally {
			// Runs on every return inside the loop, so the cursor is always closed.
			cursor.close();
		}

		// Reached when every row was the file itself or failed the checks.
		return false;
	}

	public static void scanMediaFile(Activity activity, Uri path) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(path);
		activity.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Tolerance in seconds on each side of the file time, with both ends excluded.
	 */
	private static final long TIME_DELTA = 15;

	/**
	 * Maps a content URI to a file URI via its DATA column. Returns null when the query gives no
	 * cursor or row, or the path is empty.
	 */
	public final Uri resolveFileUri(Uri uri) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Uri res = null;
		Cursor cursor = parentActivity.getContentResolver().query(uri, filePathColumn, null, null, null);
		if (cursor != null) {
			String filePath = null;
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
			if (!TextUtils.isEmpty(filePath)) {
				res = Uri.fromFile(new File(filePath));
			}
		}
		return res;
	}
}
