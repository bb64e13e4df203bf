/*
 * Enumeration of request kinds, from account refresh to refreshing nothing.
 */
package com.sytanix.service;

public enum SytaNixRequestType {
	ACCOUNT_REFRESH,

	REFRESH_BOTH,
	MISSING_IMAGES,
	NOTIFICATION_UPLOAD,

	REFRESH_HISTORY,
	REFRESH_EXPENSE,

	REFRESH_NOTHING,

}
