/*
 * Plain mutable holder for one notification: three injected services alongside public fields for
 * channel, texts, flags, request code and the PendingIntent and builder, with -1 marking badge
 * number, ids and timestamp as not yet set.
 */
package com.sytanix.notify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.sytanix.dataservices.sql.ExpensesDataService;

import javax.inject.Inject;

public class SytaNixNotification {

	@Inject
	public Context context;
	@Inject
	public ExpensesDataService expensesDataService;
	@Inject
	public NotificationManager notificationManager;

	public String channel;
	public String title;
	public String text;
	public int requestCode;
	public boolean ongoing;
	public boolean autoCancel;
	public boolean showActions;
	public boolean highPriority;
	public String contentInfo;
	/**
	 * The badge number; -1 shows none.
	 */
	public int number = -1;
	/**
	 * Starts at -1 until an expense id is assigned.
	 */
	public long expenseId = -1L;

	public int notificationId = -1;
	public long timestamp = -1L;
	public PendingIntent pendingIntent;
	public NotificationCompat.Builder builder;

}
