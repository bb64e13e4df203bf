/*
 * Content provider whose URI matcher recognizes an entries collection and single entries under the
 * same authority as ReceiptsContract; getType maps these two shapes to directory and item MIME
 * types and rejects anything else, while query throws for every URI, insert returns a fixed URI
 * and delete and update report zero rows.
 */
package com.sytanix.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ReceiptsProvider extends ContentProvider {

	private static final int ENTRIES = 1;
	private static final int ENTRIES_ID = 2;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI("com.example.android.network.sync.basicsyncadapter", "entries", ENTRIES);
		// The * wildcard matches any one segment, so entries/abc and entries/42 both map to
		// ENTRIES_ID, while entries/1/2 matches neither pattern.
		uriMatcher.addURI("com.example.android.network.sync.basicsyncadapter", "entries/*", ENTRIES_ID);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		throw new UnsupportedOperationException("Unknown uri: " + uri);
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		final String type;
		switch (uriMatcher.match(uri)) {
			case ENTRIES:
				type = "vnd.android.cursor.dir/vnd.basicsyncadapter.entries";
				break;
			case ENTRIES_ID:
				type = "vnd.android.cursor.item/vnd.basicsyncadapter.entry";
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return type;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		// Built by appending /0 to the entries URI, whatever values are passed.
		return Uri.parse(ReceiptsContract.Entries.entriesUri + "/0");
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}
}
