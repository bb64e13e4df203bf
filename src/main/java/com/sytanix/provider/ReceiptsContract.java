/*
 * Non-instantiable constants class holding the content authority URI and the entries collection
 * URI built by appending an entries path to it.
 */
package com.sytanix.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ReceiptsContract {

	private ReceiptsContract() {
	}

	public static final Uri authorityUri = Uri.parse("content://com.example.android.network.sync.basicsyncadapter");

	public static final class Entries implements BaseColumns {
		public static final Uri entriesUri = authorityUri.buildUpon().appendPath("entries").build();
	}
}
