/*
 * Holds only an injected DeviceInfoDataService in a public field.
 */
package com.sytanix.dataservices.os;

import javax.inject.Inject;

public class PushNotificationsCapability {
	@Inject
	public DeviceInfoDataService device;

}
