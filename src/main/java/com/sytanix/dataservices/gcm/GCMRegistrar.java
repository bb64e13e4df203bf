/*
 * Registers with Google Cloud Messaging, posts the token and device details to the server through
 * ApiClient, and caches the token in a private preference file. registerInBackground runs the full
 * sequence and caches only after the server accepts the token. syncPushToken re-sends the cached
 * token or, when none is cached, asks the server to unregister. getRegistrationId treats a token
 * saved under another app version code as absent and erases it. Failures are mapped to
 * RegistrationStatus values, and setStatus stores a status in the shared RegistrationStatusHolder.
 */
package com.sytanix.dataservices.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.sytanix.api.ApiClient;
import com.sytanix.api.ApiClientException;
import com.sytanix.api.ExpenseApi;
import com.sytanix.dataservices.os.AppVersionInformationDataService;
import com.sytanix.dataservices.os.DeviceInfoDataService;
import com.sytanix.dataservices.os.RegistrationStatusHolder;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.json.PushTokenResponse;
import com.sytanix.model.PushToken;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import javax.inject.Inject;

import roboguice.util.Ln;
import roboguice.util.Strings;

/**
 * Gets the GCM registration id, reports it to the SytaNix server, and caches it in preferences
 * tagged with the app version code.
 */
public class GCMRegistrar {

	/**
	 * Outcome of a registration attempt. gcmReached is false for every constant declared before
	 * UNREGISTERED and true from UNREGISTERED on. reachedSytaNix is true only where the
	 * two- or three-argument constructor sets it.
	 */
	public enum RegistrationStatus {
		/**
		 * MISSING_SYTANIX_ACCOUNT_PUSH_SETTING is the one constant with gcmReached false but
		 * reachedSytaNix true, GCM_REG_INVALID_SENDER has gcmReached true but reachedSytaNix
		 * false, and REGISTERED also has reachedSytaNix false.
		 */
		UNKNOWN(false), MISSING_MARKET(false), MISSING_ACCOUNT(false), MISSING_PLAY_SERVICES(false), MISSING_SYTANIX_ACCOUNT_PUSH_SETTING(false, true), USER_DISABLED(false), INVALID_MANIFEST(false), UNREGISTERED(true), REGISTERING(true), GCM_REG_IO_ERROR(true, true), GCM_REG_INVALID_SENDER(true, false), GCM_REG_ERROR(true, true), SYTANIX_REG_API_ERROR(true, true), SYTANIX_REG_IO_ERROR(true, true), GCM_UNREG_IO_ERROR(true, true), SYTANIX_UNREG_API_ERROR(true, true), SYTANIX_UNREG_IO_ERROR(true, true), REGISTERED(true, false, true);

		public final boolean gcmReached;
		public final boolean reachedSytaNix;
		/**
		 * True for REGISTERED only.
		 */
		public final boolean registered;

		/**
		 * Statuses built with this constructor always have reachedSytaNix false.
		 */
		private RegistrationStatus(boolean gcmReached) {
			this.gcmReached = gcmReached;
			this.reachedSytaNix = false;
			this.registered = false;
		}

		private RegistrationStatus(boolean gcmReached, boolean reachedSytaNix) {
			this.gcmReached = gcmReached;
			this.reachedSytaNix = reachedSytaNix;
			this.registered = false;
		}

		private RegistrationStatus(boolean gcmReached, boolean reachedSytaNix, boolean registered) {
			this.gcmReached = gcmReached;
			this.reachedSytaNix = reachedSytaNix;
			this.registered = registered;
		}
	}

	@Inject
	ApiClient apiClient;

	@Inject
	Context context;

	@Inject
	AppVersionInformationDataService appVersionInformationDataService;

	@Inject
	public DeviceInfoDataService device;

	@Inject
	public RegistrationStatusHolder statusDataService;

	@Inject
	public AccountInfoDataService accountInfoDataService;

	/**
	 * Wraps the token, device name, type code, OS version, user agent, locale and version name
	 * into the request body that both syncPushToken and registerInBackground send.
	 */
	private PushTokenResponse buildPushTokenRequest(String pushToken) {
		PushToken token = new PushToken();
		token.setPushToken(pushToken);
		token.setDeviceName(DeviceInfoDataService.getDeviceName());
		token.setDeviceTypeCode(device.getDeviceTypeCode());
		token.setOsVersion(DeviceInfoDataService.getOsVersion());
		token.setUserAgent(device.getUserAgent());
		token.setDeviceLocale(device.getLocale());
		token.setAppVersion(appVersionInformationDataService.getVersionName());
		PushTokenResponse request = new PushTokenResponse();
		request.setToken(token);
		return request;
	}

	/**
	 * No method in this class calls this, so a status returned by syncPushToken or
	 * registerInBackground is recorded only if the caller passes it here.
	 */
	final public void setStatus(RegistrationStatus s) {
		statusDataService.status = s;
	}

	public final RegistrationStatus syncPushToken() {
		// getRegistrationId may erase a token saved under an older version code, so after an app
		// update this call takes the unregister branch.
		String regid = getRegistrationId();
		try {
			if (regid.isEmpty()) {
				// An empty cached token means this device has no push registration, so the server
				// is asked to drop its token through a new ExpenseApi service built with
				// apiClient.xauthenticatedRequestInterceptor.
				apiClient.serviceGenerator.createService(ExpenseApi.class, apiClient.xauthenticatedRequestInterceptor)
						.unregisterPush();
			} else {
				apiClient.registerPush(buildPushTokenRequest(regid));
			}
		} catch (IOException e) {
			Ln.e(e);
			// The unregister branch returns the same SYTANIX_REG statuses as the register branch.
			return RegistrationStatus.SYTANIX_REG_IO_ERROR;
		} catch (ApiClientException e) {
			Ln.e(e);
			return RegistrationStatus.SYTANIX_REG_API_ERROR;
		} catch (Exception e) {
			Ln.e(e, "ApiClient.postPushToken");
			return RegistrationStatus.SYTANIX_REG_IO_ERROR;
		}

		Ln.i("PUSH: Registered");
		// The emptiness test matches the branch taken above, so a successful unregister returns
		// UNREGISTERED.
		return Strings.isEmpty(regid) ? RegistrationStatus.UNREGISTERED : RegistrationStatus.REGISTERED;
	}

	/**
	 * get the present registrationID. it might be empty if not registered or
	 * registration is out of date (i.e. AppVersion has changed)
	 */
	public final String getRegistrationId() {
		Ln.d("getRegistrationId");
		final SharedPreferences prefs = getGCMPreferences(context);
		// A missing entry and a cleared one both read as the empty default.
		String registrationId = prefs.getString("gcm.regId", "");
		if (registrationId.isEmpty()) {
			Ln.i("Registration not found.");
			return "";
		}
		// Check if app was updated; if so, clear the registration id
		int registeredVersion = prefs.getInt("gcm.appVersion", Integer.MIN_VALUE);
		int currentVersion = appVersionInformationDataService.getVersionCode();
		// MIN_VALUE marks a missing version entry, so a token saved without a version is kept. For
		// example, a token stored under 41 with current 42 is cleared and empty is returned, while
		// one stored under 42 is returned.
		if (registeredVersion != Integer.MIN_VALUE && registeredVersion != currentVersion) {
			Ln.i("App version changed.");
			// Clearing stores an empty token under the current version, so the next call stops at
			// the empty check.
			setRegistrationId("");
			return "";
		}
		Ln.d("getRegistrationId: " + registrationId);
		return registrationId;
	}

	/**
	 * store registrationId on device storage. returns oldRegistrationId
	 */
	public final String setRegistrationId(String regId) {
		Ln.d("setRegistrationId (" + regId + ")");

		final SharedPreferences prefs = getGCMPreferences(context);
		// The previous token is read before the edit so it can be returned; it is empty when none
		// was stored.
		String oldRegistrationId = prefs.getString("gcm.regId", "");
		int appVersion = appVersionInformationDataService.getVersionCode();
		Ln.v("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("gcm.regId", regId);
		// This version tag is what getRegistrationId later compares to detect an app update.
		editor.putInt("gcm.appVersion", appVersion);
		// apply writes to disk in the background, but the in-memory preferences change at once, so
		// a following getRegistrationId sees the new value.
		editor.apply();
		return oldRegistrationId;
	}

	final private SharedPreferences getGCMPreferences(Context context) {
		// Both getRegistrationId and setRegistrationId go through this one private preference
		// file.
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	public final RegistrationStatus registerInBackground() {
		/*
		 * registration procedure for GCM
		 */
		Ln.d("registerInBackground");
		String regid;
		try {
			// gcm.register blocks until Google Cloud Messaging answers.
			final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			Ln.d("registerInBackground: GCM.registerSynchronously (YOUR_GCM_SENDER_ID)");
			regid = gcm.register("YOUR_GCM_SENDER_ID");
		} catch (IOException ex) {
			Ln.e("GCM.registerSynchronously: " + ex.toString());
			// GCM reports a rejected sender id as an IOException with message INVALID_SENDER;
			// every other IO failure becomes GCM_REG_IO_ERROR.
			return Strings.equals(ex.getMessage(), "INVALID_SENDER") ? RegistrationStatus.GCM_REG_INVALID_SENDER : RegistrationStatus.GCM_REG_IO_ERROR;
		}

		// A null id without an exception is treated as a GCM error, and nothing is sent to the
		// server.
		if (regid == null) {
			return RegistrationStatus.GCM_REG_ERROR;
		}

		try {
			Ln.d("registerInBackground: postPushToken (" + regid + ")");
			// The server is told before the token is cached, so a failed post leaves the
			// previously cached value untouched.
			apiClient.registerPush(buildPushTokenRequest(regid));
		} catch (ApiClientException e) {
			Ln.e(e, "ApiClient.postPushToken");
			return RegistrationStatus.SYTANIX_REG_API_ERROR;
		} catch (IOException e) {
			Ln.e(e, "ApiClient.postPushToken");
			return RegistrationStatus.SYTANIX_REG_IO_ERROR;
		} catch (Exception e) {
			Ln.e(e, "ApiClient.postPushToken");
			return RegistrationStatus.SYTANIX_REG_IO_ERROR;
		}

		// Caching only now means getRegistrationId returns the new token only once the server has
		// accepted it.
		setRegistrationId(regid);
		Ln.i("PUSH: Registered");
		return RegistrationStatus.REGISTERED;
	}

}
