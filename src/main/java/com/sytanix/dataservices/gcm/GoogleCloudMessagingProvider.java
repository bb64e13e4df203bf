/*
 * Holds an injected Context in a public field and does nothing else.
 */
package com.sytanix.dataservices.gcm;

import android.content.Context;

import javax.inject.Inject;

public class GoogleCloudMessagingProvider {
	@Inject
	public Context context;
}
