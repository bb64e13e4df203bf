/*
 * Intent service that handles pushed cloud messages, including those re-sent at boot, by turning
 * each one into a notification, an in-app event or a queued entry. onHandleIntent acts only when a
 * sync account exists and extras are present, requests a sync, fills a PushNotificationModel from
 * the extras with a message built by buildLocalizedMessage, then tries the alert switch and, if
 * that leaves it unprocessed, the action switch before enqueuing whatever is still unprocessed.
 * Any exception is caught and reported to metrics instead of propagating.
 */
package com.sytanix.service;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.sytanix.R;
import com.sytanix.activity.CameraActivity;
import com.sytanix.activity.ReceiptListActivity;
import com.sytanix.activity.SplashActivity;
import com.sytanix.auth.User;
import com.sytanix.dataservices.FeatureToggle;
import com.sytanix.dataservices.gcm.GoogleCloudMessagingProvider;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.Expense;
import com.sytanix.model.GCMLocalizationArgument;
import com.sytanix.model.PushNotificationModel;
import com.sytanix.sync.SyncFrameworkHelper;
import com.sytanix.util.ExpenseExportEventHelper;
import com.sytanix.util.PushNotificationsParser;
import com.sytanix.util.PushNotificationsParser.ActionType;
import com.sytanix.util.PushNotificationsParser.AlertType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import javax.inject.Inject;

import roboguice.service.RoboIntentService;
import roboguice.util.Ln;
import roboguice.util.Strings;

public class GCMIntentService extends RoboIntentService {

	@Inject
	GoogleCloudMessagingProvider googleCloudMessagingProvider;
	@Inject
	ObjectMapper mapper;
	@Inject
	SyncFrameworkHelper syncFrameworkHelper;
	@Inject
	PushNotificationsParser pushNotificationsLogic;
	@Inject
	User user;
	@Inject
	Metrics metrics;

	public GCMIntentService() {
		// Set service name
		super(GCMIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Ln.d("onHandleIntent");
		try {
			if (intent != null) {
				String messageType;
				Bundle extras = intent.getExtras();

				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(googleCloudMessagingProvider.context);
				// Either a null type or the plain message type passes the filter below; other
				// typed messages are skipped.
				messageType = gcm.getMessageType(intent);

				Ln.v("LOG: GCM MessageType: " + messageType + "    " + (extras.isEmpty() ? "LOG: no extras" : "LOG: " + extras.toString()));

				// only process notification if the sync account already exists
				if (user.accountManagerHelper.hasAccount() && !extras.isEmpty()) {

					// filter out delete messages & device messages.
					if (messageType == null || Strings.equals(messageType, GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
						// A sync is requested for every accepted message before parsing; handled
						// alerts request a second one further down.
						syncFrameworkHelper.requestSync();

						final PushNotificationModel message = new PushNotificationModel();
						message.setAction(extras.containsKey("action"));
						message.setActionString(extras.getString("action", ""));
						message.setGcmExtraMessage(buildLocalizedMessage(extras));
						// Missing timestamp and expense extras default to the string 0, so the
						// model always receives non-null identifiers.
						message.setNotificationId(extras.getString("timestamp", "0"));
						message.setExpenseId(extras.getString("expense", "0"));
						message.setGcmExtraAlert(extras.getString("alert"));

						message.setAlert(extras.containsKey("alert"));
						message.setAlertString(extras.getString("alert"));

						boolean processed = false;

						if (message.isAlert()) {
							final AlertType alertType = AlertType.fromCode(message.getAlertString());
							// Every alert type, not only AMEX, is tracked under the AMEX
							// received-alerts category, with the type name as value.
							pushNotificationsLogic.metrics.trackWithStringValue(Metrics.Category.PUSH_NOTIFICATIONS_RECEIVED_AMEX, Metrics.Event.UNKNOWN, Metrics.Label.PUSH_NOTIFICATIONS_RECEIVED_ALERT, alertType.toString());

							processed = true;
							switch (alertType) {

								case AMEX:
									pushNotificationsLogic.recordAlertNotification(message, new Intent(pushNotificationsLogic.context, CameraActivity.class)
											.putExtra("com.sytanix.extra.amex.camera", true));
									break;

								case TEST:
									// Test alerts only show a notification when logging is at
									// DEBUG or more verbose, yet still count as processed and
									// trigger the extra sync.
									if (Ln.getLoggingLevel() <= Log.DEBUG) {
										pushNotificationsLogic.recordAlertNotification(message, SplashActivity.createIntent(pushNotificationsLogic.context));
									}
									break;

								case RECEIPT_OK:
									// A receipt-ok alert is left unprocessed, so it falls through
									// to the action handling and, failing that, to the unprocessed
									// queue.
									processed = false;
									break;

								// If the export page is current, an exported event carrying the
								// expense detail, or null when the expense is not found, is posted
								// instead and no notification is recorded.
								case EXPORTED:
									// the page already shown is updated directly instead of showing a notification
									if (pushNotificationsLogic.currentPageDataService.isCurrentPage(FeatureToggle.Pages.EXPORT_PAGE)) {
										Expense expense = pushNotificationsLogic.expensesDataService.getExpenseById(PushNotificationsParser.parseExpenseId(message));
										ExpenseExportEventHelper.postExportedEvent(expense != null ? expense.getDetail() : null);
										break;
									}
									pushNotificationsLogic.recordAlertNotification(message, ReceiptListActivity.createListIntent(pushNotificationsLogic.context));
									break;

								case ERROR:
									pushNotificationsLogic.recordAlertNotification(message, SplashActivity.createIntent(pushNotificationsLogic.context));
									break;

								default:
									Ln.e("*** GCM: Alert type is not handled: " + AlertType.getCode(alertType) + " (" + message.getAlertString() + ")");
									processed = false;
									break;
							}

							if (processed) {
								pushNotificationsLogic.syncFrameworkHelper.requestSync();
							}
						}

						// Reached by messages with no alert, receipt-ok alerts and unhandled alert
						// types; for example a receipt-ok alert with a list action stays
						// unprocessed here and is enqueued.
						if (!processed) {
							if (message.isAction()) {
								final ActionType actionType = ActionType.fromCode(message.getActionString());
								pushNotificationsLogic.metrics.trackWithStringValue(Metrics.Category.PUSH_NOTIFICATIONS_RECEIVED, Metrics.Event.UNKNOWN, Metrics.Label.PUSH_NOTIFICATIONS_RECEIVED_ACTION, actionType.toString());

								switch (actionType) {

									// History and list actions leave processed false, so the
									// message is queued for later handling.
									case HISTORY:
									case LIST:
										break;

									case TEST:
										if (Ln.getLoggingLevel() <= Log.DEBUG) {
											Intent notificationIntent = new Intent(pushNotificationsLogic.context, ReceiptListActivity.class)
													.putExtra(ReceiptListActivity.EXTRA_HISTORY, false);
											pushNotificationsLogic.recordAndNotify(message, notificationIntent, false);
										}
										processed = true;
										break;

									case CAMERA:
									case EXPENSE:
									// Unknown codes are logged and marked processed, so they are
									// dropped rather than queued.
									case UNKNOWN:
										Ln.e("*** GCM: Action type is not handled: " + ActionType.getCode(actionType) + " (" + message.getActionString() + ")");
										processed = true;
										break;

									default:
										processed = true;
										break;
								}
							}

							// Also reached by messages carrying neither alert nor action, which
							// are queued and then tracked as unknown below.
							if (!processed) {
								pushNotificationsLogic.gcmUnprocessedQueue.enqueue(message);
							}
						}

						if (!extras.containsKey("alert") && !extras.containsKey("action")) {
							Ln.e("GCM Alert does not contain action or alert");
							metrics.track(Metrics.Category.PUSH_NOTIFICATIONS_RECEIVED_UNKNOWN, Metrics.Event.UNKNOWN);
						}
					}
				}
			}
		} catch (Exception e) {
			// Exceptions from parsing, lookups or notification calls end here; only the exception
			// class name is tracked, nothing is rethrown or logged.
			metrics.trackWithStringValue(Metrics.Category.PUSH_NOTIFICATIONS, Metrics.Event.EXCEPTION, Metrics.Label.EXCEPTION_NAME, e.getClass().getSimpleName());
		}
	}

	/**
	 * Builds the push message from the loc-key string resource and the parsed loc-args arguments
	 *
	 * @param bundle
	 * 		- pushed data
	 * @return the localized message, or the plain "message" value when no loc-key is given
	 */
	private String buildLocalizedMessage(Bundle bundle) {
		final String locKey = bundle.getString("loc-key");
		// A missing loc-args value becomes an empty string handed to the JSON mapper; a parse
		// failure is handled by the catch below.
		final String locArguments = bundle.getString("loc-args", "");
		String message = bundle.getString("message", ""); // overridden later for localized
		if (locKey != null) {
			GCMLocalizationArgument arguments;
			try {
				arguments = mapper.readValue(locArguments, GCMLocalizationArgument.class);
			} catch (IOException ex) {
				// On IOException an empty argument object is used, so format placeholders receive
				// whatever its getters return for unset fields.
				arguments = new GCMLocalizationArgument();
				Ln.e(ex, "Failed to parse provided loc-args value");
			}
			Resources resources = getResources();
			String format = "";
			// Unrecognized keys leave the plain message value unchanged; for example loc-key
			// PUSH_AMEX formats the AMEX string with amount, currency and vendor in that order.
			switch (locKey) {
				case "PUSH_TEST":
					format = resources.getString(R.string.push_notification_test);
					message = String.format(format, arguments.getPushTypeCode(), arguments.getDatetime(), arguments.getEnvironment());
					break;
				case "PUSH_AMEX":
					format = resources.getString(R.string.push_notification_amex);
					message = String.format(format, arguments.getAmount(), arguments.getCurrency(), arguments.getVendor());
					break;
				case "PUSH_SUCCESS_ANY":
					message = resources.getString(R.string.push_notification_success_any);
					break;
				case "PUSH_SUCCESS_ALL":
					message = resources.getString(R.string.push_notification_success_all);
					break;
				case "PUSH_ERROR":
					message = resources.getString(R.string.push_notification_error);
					break;
				case "PUSH_EXPORT_ANY":
					message = resources.getString(R.string.push_notification_export_any);
					break;
				case "PUSH_EXPORT_ALL":
					message = resources.getString(R.string.push_notification_export_all);
					break;
			}
		}

		return message;
	}

}
