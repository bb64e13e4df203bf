package com.sytanix.accounts;

import android.content.Intent;
import android.os.IBinder;

import javax.inject.Inject;

import roboguice.service.RoboService;

/**
 * Service that supports the generic authenticator and returns its binder.
 */
public class GenericAccountService extends RoboService {

	@Inject
	SytaNixAccountAuthenticator mSytaNixAccountAuthenticator;

	/**
	 * The system binds to this service to reach the authenticator; the injected authenticator
	 * supplies the binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Return the binder for our local authenticator
		return mSytaNixAccountAuthenticator.getIBinder();
	}
}
