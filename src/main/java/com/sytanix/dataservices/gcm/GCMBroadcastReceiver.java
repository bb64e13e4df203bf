/*
 * Forwards each received broadcast to GCMIntentService in this package by giving the intent an
 * explicit component, then reports RESULT_OK to the sender.
 */
package com.sytanix.dataservices.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sytanix.service.GCMIntentService;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

public class GCMBroadcastReceiver extends RoboBroadcastReceiver {
	@Override
	public void handleReceive(Context context, Intent intent) {
		// hand the intent over to the GCM intent service
		ComponentName comp = new ComponentName(context.getPackageName(),
				GCMIntentService.class.getName());
		// setComponent changes and returns the same intent, so the service gets the original
		// action and extras.
		context.startService(intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
		Ln.d("*** GCMBroadcastReceiver.onReceive");
	}
}
