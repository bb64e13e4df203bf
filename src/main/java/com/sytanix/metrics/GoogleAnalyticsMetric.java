/*
 * Sends metric events to Google Analytics through the injected provider's tracker. All three
 * public send methods end in sendHit, and sendEvent passes null so no label is set. The hit's
 * category is always the fixed text "Event".
 */
package com.sytanix.metrics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * This class is responsible for pushing metrics up to Google Analytics
 */
public class GoogleAnalyticsMetric implements MetricInterface {

	@Inject
	TrackerProvider trackerProvider;

	@Override
	public final void sendEvent(String category, String action) {
		sendHit(category, action, null);
	}

	@Override
	public final void sendEventWithProperty(String category, String action, String propertyName, String propertyValue) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(propertyName, propertyValue);
		sendEventWithProperties(category, action, properties);
	}

	@Override
	public final void sendEventWithProperties(String category, String action, Map<String, String> properties) {
		sendHit(category, action, properties);
	}

	/**
	 * Send out the Event's data
	 */
	private void sendHit(String category, String action, Map<String, String> additionalProperties) {
		// The tracker provider must be injected before any send, or this line throws.
		Tracker tracker = trackerProvider.getTracker();

		HitBuilders.EventBuilder eventSend = new HitBuilders.EventBuilder();
		eventSend.set("&ec", "Event");
		// The caller's category and action are joined, so "SETTINGS" and "CLICK" give the action
		// "SETTINGS,CLICK".
		eventSend.set("&ea", category + "," + action);

		// An empty map still sets the label, to an empty string.
		if (additionalProperties != null) {
			StringBuilder labelbuilder = new StringBuilder();

			// All additional properties are packed into the single label field, separated by ";"
			for (Map.Entry<String, String> entry : additionalProperties.entrySet()) {
				if (labelbuilder.length() > 0) {
					labelbuilder.append(";");
				}
				// For example, entries Count=3 and Id=7 give "Count:3;Id:7", in the map's
				// iteration order.
				labelbuilder.append(entry.getKey()).append(":").append(entry.getValue());
			}

			eventSend.set("&el", labelbuilder.toString());
		}

		tracker.send(eventSend.build());
	}
}
