package com.sytanix.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.sytanix.dataservices.json.NotificationMappingDataService;
import com.sytanix.model.NotificationItem;
import com.sytanix.service.GCMIntentService;

import java.util.Map;

import javax.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/**
 * Receiver for boot events <br /> <br /> On boot event re-sends every stored notification to {@link GCMIntentService}
 * so that it is shown again
 */
public class BootNotificationReceiver extends RoboBroadcastReceiver {

	@Inject
	NotificationMappingDataService notificationMapping;

	@Override
	public void handleReceive(@NonNull Context context, @NonNull Intent intent) {
		Ln.d("*** BootNotificationReceiver.onReceive");

		ComponentName component = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		// Each stored item becomes its own service start; the map key is sent as the timestamp
		// extra, which GCMIntentService reads as the notification id.
		for (Map.Entry<String, NotificationItem> entry : notificationMapping.getItems().getMap().entrySet()) {
			NotificationItem item = entry.getValue();
			// A fresh copy of the boot intent per item, so no extra of an earlier item is carried
			// over.
			Intent itemIntent = new Intent(intent);
			itemIntent.putExtra("timestamp", entry.getKey());
			itemIntent.putExtra("message", item.getMessage());
			// Items with an action send action and expense, the others send the alert type.
			if (item.getAction() != null) {
				itemIntent.putExtra("action", item.getAction());
				itemIntent.putExtra("expense", item.getExpenseId());
			} else {
				itemIntent.putExtra("alert", item.getAlertType());
			}
			// The copy of the received boot intent is redirected to GCMIntentService.
			context.startService(itemIntent.setComponent(component));
		}

		setResultCode(Activity.RESULT_OK);
	}

}
