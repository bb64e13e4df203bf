/*
 * Answers device questions for requests and push setup: Play Store presence, Play Services
 * availability, locale, OS version, a phone-or-tablet code and a composed user-agent string. The
 * Play Store check and the user agent are computed once per instance and cached in fields.
 * getUserAgent combines the locale and device type code from this class with the version name from
 * AppVersionInformationDataService.
 */
package com.sytanix.dataservices.os;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.sytanix.R;

import java.util.Locale;

import javax.inject.Inject;

import roboguice.util.Ln;

public class DeviceInfoDataService {
	@Inject
	Context context;

	protected Boolean playStoreInstalled = null;

	@Inject
	AppVersionInformationDataService appVersionInformationDataService;

	protected String userAgent = null;

	final public boolean isPlayStoreInstalled() {
		// The package lookup throws when the Play Store package is absent. Any exception counts as
		// not installed, and the answer is kept for the life of the instance.
		if (playStoreInstalled == null) {
			try {
				context.getPackageManager().getPackageInfo("com.android.vending", 0);
				playStoreInstalled = true;
			} catch (Exception e) {
				playStoreInstalled = false;
			}
		}
		return playStoreInstalled;
	}

	/**
	 * Push messages come through Google Play, so the device must have the Play Store.
	 */
	final public boolean supportsPushNotifications() {
		return isPlayStoreInstalled();
	}

	final public boolean isGooglePlayServicesAvailable() {
		// Zero is ConnectionResult.SUCCESS, the only result treated as available.
		return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
	}

	final public String getUserAgent() {

		/*
		 * TODO: outsource this into a distinct useragent service to avoid
		 * dependency to version data service
		 */

		if (this.userAgent == null) {

			final String appName = context.getString(R.string.app_name_header);
			final String appVersion = appVersionInformationDataService.getVersionName();
			String os = System.getProperty("os.name");
			// The JVM reports Linux on Android, so the name is replaced.
			if ("Linux".equals(os)) {
				os = "Android";
			}
			final String osVersion = Build.VERSION.RELEASE;
			final String locale = getLocale();
			final String device = Build.DEVICE;

			// The format is name/version;os/osVersion/locale;device/typeCode, for example
			// App/1.2;Android/9/en_US;generic/P; an os of qnx is shown as Blackberry.
			this.userAgent = String.format("%s/%s;%s/%s/%s;%s/%s", appName, appVersion, "qnx".equalsIgnoreCase(os) ? "Blackberry" : os, osVersion, locale, device, getDeviceTypeCode());
		}

		return this.userAgent;
	}

	final public String getLocale() {
		return context.getResources().getConfiguration().locale.toString();
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	final public String getDeviceTypeCode() {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Any telephony radio type counts as a phone (P); only PHONE_TYPE_NONE gives T.
		boolean phone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return (phone) ? "P" : "T";
	}

	public static String getDeviceName() {
		return Build.DEVICE;
	}

	public static Boolean isLgeSamsungHtcDevice() {
		Ln.i("DEVICE " + Build.DEVICE + " MANU " + Build.MANUFACTURER + " MODEL " + Build.MODEL + " BRAND " + Build.BRAND);
		// Both sides are upper-cased, so the match ignores case and must cover the whole
		// manufacturer string from its start.
		return Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).matches("lge.*|samsung.*|htc.*".toUpperCase(Locale.ENGLISH));
	}
}
