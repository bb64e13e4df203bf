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
			intent.putExtra("timestamp", entry.getKey());
			intent.putExtra("message", item.getMessage());
			// Items with an action send action and expense, the others send the alert type.
			if (item.getAction() != null) {
				intent.putExtra("action", item.getAction());
				intent.putExtra("expense", item.getExpenseId());
			} else {
				intent.putExtra("alert", item.getAlertType());
			}
			// The received boot intent itself is redirected to GCMIntentService.
			context.startService(intent.setComponent(component));
		}

		setResultCode(Activity.RESULT_OK);
	}

}
