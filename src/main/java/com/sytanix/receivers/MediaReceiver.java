/*
 * Broadcast receiver that maps media mounted and unmounted broadcasts to an SDCardChangedEvent
 * carrying true or false and posts it on the event bus.
 */
package com.sytanix.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.sytanix.service.events.SDCardChangedEvent;
import com.sytanix.util.EventBusHelper;

import javax.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/**
 * Receiver class for media events. <br /> It's responsible for posting SD card events to bus.
 */
public class MediaReceiver extends RoboBroadcastReceiver {

	@Inject
	EventBusHelper eventBusWrapper;

	@Override
	protected void handleReceive(@NonNull Context context, @NonNull Intent intent) {
		final String action = intent.getAction();
		Ln.d("*** onReceive: " + action);
		// Boxed flag set by exactly one of the two matching cases before it is used.
		Boolean eventData;

		switch (action) {
			case Intent.ACTION_MEDIA_MOUNTED:
				eventData = true;
				break;
			case Intent.ACTION_MEDIA_UNMOUNTED:
				eventData = false;
				break;
			// Any other media action returns here, so no event is posted for it.
			default:
				return;
		}
		EventBusHelper.post(new SDCardChangedEvent(eventData));
	}

}
