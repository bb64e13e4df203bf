package com.sytanix.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.sytanix.dataservices.json.NotificationMappingDataService;

import javax.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/**
 * Receiver for deletion of one of notifications <br /> <br /> On notification deleted event removes all notification
 * metadata.
 */
public class DeleteNotificationReceiver extends RoboBroadcastReceiver {

	@Inject
	NotificationMappingDataService notificationMapping;

	@Override
	public void handleReceive(@NonNull Context context, @NonNull Intent intent) {
		Ln.d("*** DeleteNotificationReceiver.onReceive");

		// Clears every stored item, not only the deleted one, so BootNotificationReceiver replays
		// nothing on the next boot.
		notificationMapping.clearItems();

		setResultCode(Activity.RESULT_OK);
	}

}
