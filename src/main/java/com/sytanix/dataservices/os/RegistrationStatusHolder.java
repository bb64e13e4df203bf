/*
 * Singleton holding the last push registration status, UNKNOWN until something assigns it, as
 * GCMRegistrar.setStatus does.
 */
package com.sytanix.dataservices.os;

import com.sytanix.dataservices.gcm.GCMRegistrar;

import javax.inject.Singleton;

@Singleton
final public class RegistrationStatusHolder {

	public GCMRegistrar.RegistrationStatus status = GCMRegistrar.RegistrationStatus.UNKNOWN;

}
