package com.sytanix.metrics;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Strings;

/**
 * Enums and Types to help track metrics across Google Analytics and
 * any other instrumentation we choose to use.
 */
public class Metrics {

    /**
     * Values for each of the Label enums Set by the developer who added the
     * Metric. Smart Metric creators would ensure that the set of values they
     * use would create a finite enumeration
     * <p/>
     * Do NOT use strings to reference your values, instead use values below
     */
    public enum Value {

        //@formatter:off
        // SIGNIN ================================================
        SIGNIN_SUCCESS("Success"),
        SIGNIN_FAILURE("Failure"),
        SIGNIN_NOT_PROVISIONED("Not Provisioned"),
        SIGNIN_ANDROID_BROKEN_ASYNC_TASK("Received null pair in onSuccess"),
        // CONFIG ================================================
        NOTIFICATIONS_ON("On"),
        /**
         * Values repeat across settings (On/Off), so only the category and label tell which
         * setting a hit belongs to.
         */
        NOTIFICATIONS_OFF("Off"),
        PUSH_NOTIFICATIONS_ON("On"),
        PUSH_NOTIFICATIONS_OFF("Off"),
        NEWS_ON("On"),
        NEWS_OFF("Off"),
        AUTOEXPORT_ON("On"),
        AUTOEXPORT_OFF("Off"),
        SAVE_IN_GALLERY_ON("On"),
        SAVE_IN_GALLERY_OFF("Off"),
        // WIDGET ================================================
        WIDGET_SMALL("1-Small"),
        /**
         * These values carry a numeric prefix and may contain commas. In the Google Analytics sink
         * they travel after the colon in the label, not in the comma-joined category and action
         * field.
         */
        WIDGET_LARGE_RECEPIT("2-Large,Receipt"),
        WIDGET_LARGE_CAMERA("3-Large,Camera"),
        WIDGET_LARGE_EXPORT("4-Large,Export"),
        // FEEDBACK ================================================
        FEEDBACK_Q1_ENJOY("1A-ENJOY"),
        FEEDBACK_Q1_NO_ENJOY("1B-NO_ENJOY"),
        FEEDBACK_Q1_BACK("1C-BACK"),
        FEEDBACK_Q2_RATE("2A-RATE"),
        FEEDBACK_Q2_LATER("2B-LATER"),
        FEEDBACK_Q2_NEVER("2C-NEVER"),
        FEEDBACK_Q2_BACK("2D-BACK"),
        FEEDBACK_Q3_SEND("3A-SEND"),
        FEEDBACK_Q3_CANCEL("3B-CANCEL"),
        FEEDBACK_Q3_BACK("3C-BACK"),
        // API ================================================
        API_SAVE_ACTION_POSTEXPENSE("Create expense"),
        API_SAVE_ACTION_PUTEXPENSE("Update expense"),
        API_SAVE_ACTION_POSTEXPENSEITEM("Create expense item"),
        API_SAVE_ACTION_PUTEXPENSEITEM("Update expense item"),
        // PUSH NOTIFICATIONS RECEIVED ACTION ================================================
        PUSH_NOTIFICATIONS_RECEIVED_LIST("Push notificaiton "),
        // Image ================================================
    	IMAGE_FAILURE("Image data creation failed"),
        // DEFAULT ================================================
        UNKNOWN("UNKNOWN");
        //@formatter:on

        final String value;

        /**
         * trackWithValue sends this text, never the constant name. Renaming a constant leaves
         * reports unchanged, but editing the text splits them from earlier hits.
         */
        Value(String value) {
            this.value = value;
        }
    }

    /**
     * Names for values. Set by the metrics, global to all metrics
     * <p/>
     * Do NOT use strings to reference your values, instead use values below
     */
    public enum Label {

        //@formatter:off
        SIGNIN_NAME("Output"),
        /**
         * Label texts repeat (Switch, Count, Ids, Action), so hits with these labels can only be
         * told apart by their category.
         */
        NOTIFICATIONS_EMAILTOGGLE_NAME("Switch"),
        PUSH_NOTIFICATIONS_AMEXTOGGLE_NAME("Switch"),
        PUSH_NOTIFICATIONS_EXPENSETOGGLE_NAME("Switch"),
        NEWS_EMAILTOGGLE_NAME("Switch"),
        SETTINGS_AUTOEXPORT_NAME("Switch"),
        SETTINGS_SAVE_IN_GALLERY_NAME("Switch"),
        EXPENSELIST_SENDEXPENSE_NAME("Count"),
        EXPENSELIST_DELETEEXPENSE_NAME("Count"),
        EDITEXPENSE_SAVE_DATE_NAME("Date"),
        EDITEXPENSE_SAVE_VENDOR_NAME("Vendor"),
        EDITEXPENSE_SAVE_LOCATION_NAME("Location"),
        EDITEXPENSE_SAVE_TYPE_CODE("TypeCode"),
        EDITEXPENSE_SAVE_AMOUNT_NAME("Amount"),
        EDITEXPENSE_SAVE_CURRENCY_NAME("Currency"),
        EDITEXPENSE_SAVE_EDITNOTE_NAME("EditNote"),
        WIDGET_SMALL("SytaNix Small Widget"),
        WIDGET_LARGE("SytaNix Large Widget"),
        FEEDBACK_ACTION("Action"),
        INVALID_TOKEN("INVALID_TOKEN"),
        TIMESTAMP("Timestamp"),
        /**
         * API_DELETE and API_EXPORT send the same text, so the category has to tell them apart.
         */
        API_DELETE("Ids"),
        API_EXPORT("Ids"),
        API_IMAGE_REUPLOAD("Id"),
        API_SERVER_ERROR("Server error"),
        ERROR_KEY("error"),
        API_SAVE_ACTION("Save action"),
        PUSH_NOTIFICATIONS_RECEIVED_ACTION("Action"),
        PUSH_NOTIFICATIONS_RECEIVED_ALERT("Alert"),
        EXCEPTION_NAME("ExceptionName"),
        DEEPLINKING_URI("DeepLinkingUri"),
        UNKNOWN("UNKNOWN");
        //@formatter:on

        public final String label;

        Label(String label) {
            this.label = label;
        }
    }

    /**
     * The events Set by the metric creator. Each must have a lookup from
     * java.util.String.valueOf(Event.ENUM_VALUE)
     */
    public enum Event {

        //@formatter:off
        VIEW("VIEW"),
        CLICK("CLICK"),
        EVENT("EVENT"),
        POPUP("POPUP"),
        CREATED("CREATED"),
        UPLOADED("UPLOADED"),
        UNKNOWN("UNKNOWN"),
        SIGN_OUT("SIGN_OUT"),
        EDIT_RECEIPT("EDIT_RECEIPT"),
        UPLOAD_WITHOUT_IMAGE("UPLOAD_WITHOUT_IMAGE"),
        CANCEL("CANCEL"),
        EXCEPTION("EXCEPTION");
        //@formatter:on

        private final String value;

        /**
         * Each value equals its constant's name, which is what lets
         * fromValue(String.valueOf(event)) find the constant again. A value that differed from the
         * name would make that lookup return UNKNOWN.
         */
        Event(String value) {
            this.value = value;
        }

        /**
         * Given a String return the Event, or UNKNOWN if none matches
         */
        public static Event fromValue(String wanted) {
            // This is a linear scan over all constants. The values are distinct, so at most one
            // constant can match.
            for (Event event : Event.values()) {
                if (Strings.equals(event.toValue(), wanted)) {
                    return event;
                }
            }

            // Unmatched input returns UNKNOWN, never null, so callers need no null check on the
            // result.
            return Event.UNKNOWN;
        }

        /**
         * Get the value of the Event
         *
         * @return String representation
         */
        public final String toValue() {
            return value;
        }
    }

    /**
     * Categories -- USE THE LIST!!!
     */
    public enum Category {
        //@formatter:off
        ADDNOTE("ADDNOTE"),
        ADDNOTE_SAVE("ADDNOTE.SAVE"),
        EDITEXPENSE_SAVE("EDITEXPENSE.SAVE"),
        EDITEXPENSE_DATE("EDITEXPENSE.DATE"),
        EDITEXPENSE_VENDOR("EDITEXPENSE.VENDOR"),
        EDITEXPENSE_LOCATION("EDITEXPENSE.LOCATION"),
        EDITEXPENSE_CATEGORY("EDITEXPENSE.CATEGORY"),
        EDITEXPENSE_AMOUNT("EDITEXPENSE.AMOUNT"),
        EDITEXPENSE_CURRENCY("EDITEXPENSE.CURRENCY"),
        EDITEXPENSE_EDITNOTE("EDITEXPENSE.EDITNOTE"),
        EDITEXPENSE_MANUAL_EXPORT("EDITEXPENSE.MANUALADD.EXPORT"),
        EDITEXPENSE_MANAUL_ADDRECEIPT("EDITEXPENSE.MANUALADD.RECEIPT"),
        NO_EXPENSE_TYPES("ERR.NOEXPENSETYPES"),
        CAMERA("CAMERA"),
        CAMERA_OPENPHOTOROLL("CAMERA.OPENPHOTOROLL"),
        CAMERA_TAKEPHOTO("CAMERA.TAKEPHOTO"),
        CAMERA_FAILED_TO_OPEN("ERROR_FAILED_TO_OPEN_CAMERA"),
        IMAGEPREVIEW_RETAKE("IMAGEPREVIEW.RETAKE"),
        IMAGEPREVIEW_FORCE_USE("IMAGEPREVIEW.FORCE_USE_OF_IMAGE"),
        SD_CARD_MISSING("SD_CARD.MISSING"),
        EXPENSEDETAIL("EXPENSEDETAIL"),
        EXPENSEDETAIL_DELETEEXPENSE("EXPENSEDETAIL.DELETEEXPENSE"),
        EXPENSEDETAIL_SENDEXPENSE("EXPENSEDETAIL.SENDEXPENSE"),
        EXPENSEDETAIL_RETAKE("EXPENSEDETAIL.RETAKE"),
        EXPENSEDETAIL_RESEND("EXPENSEDETAIL.RESEND"),
        EXPENSEDETAIL_MANUAL_FROM_OCR("EXPENSEDETAIL.MANUAL_FROM_OCR"),
        HISTORYLIST("HISTORYLIST"),
        HISTORYLIST_EXPENSE("HISTORYLIST.EXPENSE"),
        HISTORYLIST_HELP("HISTORYLIST.HELP"),
        HISTORYLIST_SETTINGS("HISTORYLIST.SETTINGS"),
        HISTORYLIST_EXPENSELIST("HISTORYLIST.EXPENSELIST"),
        EXPENSELIST("EXPENSELIST"),
        EXPENSELIST_DELETEEXPENSE("EXPENSELIST.DELETEEXPENSE"),
        EXPENSELIST_EDITEXPENSE("EXPENSELIST.EDITEXPENSE"),
        EXPENSELIST_EDITNOTE("EXPENSELIST.EDITNOTE"),
        EXPENSELIST_SENDEXPENSE("EXPENSELIST.SENDEXPENSE"),
        EXPENSELIST_SENDEXPENSE_FAILED("EXPENSELIST.SENDEXPENSE.FAILED"),
        EXPENSELIST_SETTINGS("EXPENSELIST.SETTINGS"),
        EXPENSELIST_HISTORY("EXPENSELIST.HISTORY"),
        EXPENSELIST_SENDALL("EXPENSELIST.SENDALL"),
        EXPENSELIST_EXPENSE("EXPENSELIST.EXPENSE"),
        /**
         * This is sent as SETTINGS.ONLINESUPPORT, so these hits are counted under the settings
         * name rather than an EXPENSELIST one.
         */
        EXPENSELIST_HELP("SETTINGS.ONLINESUPPORT"),
        EXPENSELIST_ADDEXPENSE("EXPENSELIST.MANUALADD"),
        EXPENSELIST_GALLERY("EXPENSELIST.GALLERY"),
        EXPENSELIST_NOIMAGE("EXPENSELIST.NOIMAGE"),
        EXPENSELIST_RETAKE("EXPENSELIST.RETAKE"),
        EXPENSELIST_RESEND("EXPENSELIST.RESEND"),
        EXPENSELIST_MANUAL_FROM_OCR("EXPENSELIST.MANUAL_FROM_OCR"),
        EXPENSELIST_SORTING("EXPENSELIST.SORTING"),
        SETTINGS("SETTINGS"),
        SETTINGS_SIGNOUT("SETTINGS.SIGNOUT"),
        SETTINGS_AUTOEXPORT("SETTINGS.AUTOEXPORT"),
        SETTINGS_NOTIFICATIONS("SETTINGS.NOTIFICATIONS"),
        SETTINGS_PUSH_NOTIFICATIONS("SETTINGS.PUSH_NOTIFICATIONS"),
        SETTINGS_NEWS("SETTINGS.NEWS"),
        SETTINGS_SAVE_IN_GALLERY("SETTINGS.SAVE_TO_GALLERY"),
        SETTINGS_CLEAR_CACHE("SETTINGS.CLEAR_CACHE"),
        SETTINGS_CHANGE_CACHE_SIZE("SETTINGS.CHANGE_CACHE_SIZE"),
        SETTINGS_APP_NAME("SETTINGS.APP_NAME"),
        SETTINGS_PRIVACY_HELP("SETTINGS.PRIVACY.HELP"),
        NEWS("NEWS"),
        NEWS_NEWSTOGGLE("NEWS.NEWSTOGGLE"),
        NOTIFICATIONS("NOTIFICATIONS"),
        NOTIFICATIONS_EMAILTOGGLE("NOTIFICATIONS.EMAILTOGGLE"),
        NOTIFICATIONS_ALL("NOTIFICATIONS.ALL"),
        NOTIFICATIONS_ANY("NOTIFICATIONS.ANY"),
        PUSH_NOTIFICATIONS("PUSH_NOTIFICATIONS"),
        PUSH_NOTIFICATIONS_AMEXTOGGLE("PUSH_NOTIFICATIONS.AMEXTOGGLE"),
        PUSH_NOTIFICATIONS_EXPENSETOGGLE("PUSH_NOTIFICATIONS.EXPENSETOGGLE"),
        PUSH_NOTIFICATIONS_ALL("PUSH_NOTIFICATIONS.ALL"),
        PUSH_NOTIFICATIONS_ANY("PUSH_NOTIFICATIONS.ANY"),
        SIGNIN("SIGNIN"),
        SIGNIN_NAME("SIGNIN.NAME"),
        SIGNIN_PASSWORD("SIGNIN.PASSWORD"),
        SIGNIN_HELP("SIGNIN.HELP"),
        SIGNIN_CREATEACCOUNT_HELP("SIGNIN.CREATEACCOUNT.HELP"),
        SIGNIN_PRIVACY_HELP("SIGNIN.PRIVACY.HELP"),
        SIGNIN_SIGNIN("SIGNIN.SIGNIN"),
        AUTO_SIGNOUT("AUTOSIGNOUT"),
        NOTIFICATIONCHOICE1("NOTIFICATIONCHOICE1"),
        NOTIFICATIONCHOICE1_YES("NOTIFICATIONCHOICE1.YES"),
        NOTIFICATIONCHOICE1_NO("NOTIFICATIONCHOICE1.NO"),
        AUTOEXPORTCHOICE("AUTOEXPORTCHOICE"),
        AUTOEXPORTCHOICE_NO_REVIEW("AUTOEXPORTCHOICE.NO_REVIEW"),
        AUTOEXPORTCHOICE_KEEP_REVIEW("AUTOEXPORTCHOICE.KEEP_REVIEW"),
        WIDGET("WIDGET"),
        EXPENSE_ID("EXPENSE.ID"),
        EXPENSE_IMAGE("EXPENSE.IMAGE"),
        EXPENSE_IMAGE_RETRY("EXPENSE.IMAGE.RETRY"),
        FEEDBACK("FEEDBACK"),
        API_PLATFORM_ERROR("API.PLATFORM.ERROR"),
        API_CLIENT_ERROR("API.CLIENT.ERROR"),
        API_JSON_ERROR("API.JSON.ERROR"),
        API_MAPPING_ERROR("API.MAPPING.ERROR"),
        API_IO_ERROR("API.IO.ERROR"),
        API_EXPORT_FAILED("API.EXPORT.FAILED"),
        API_DELETE_FAILED("API.DELETE.FAILED"),
        API_SAVE_FAILED("API.SAVE.FAILED"),
        PUSH_NOTIFICATIONS_RECEIVED("PUSH_NOTIFICATIONS.RECEIVED"),
        PUSH_NOTIFICATIONS_RECEIVED_AMEX("PUSH_NOTIFICATIONS.RECEIVED.AMEX"),
        PUSH_NOTIFICATIONS_IGNORED_OFFLINE("PUSH_NOTIFICATIONS.IGNORED.OFFLINE"),
        PUSH_NOTIFICATIONS_RECEIVED_UNKNOWN("PUSH_NOTIFICATIONS.RECEIVED.UNKNOWN"),
        EBUNSHO_CAMERA_WARNING("EBUNSHO.CAMERA.WARNING"),
        EBUNSHO_IMAGE_WARNING("EBUNSHO.IMAGE.WARNING"),
        EBUNSHO_IMAGE_WARNING_CAMERA_RETAKE("EBUNSHO.IMAGE.WARNING.CAMERA_RETAKE"),
        EBUNSHO_IMAGE_WARNING_GALLERY_RETAKE("EBUNSHO.IMAGE.WARNING.GALLERY_RETAKE"),
        EBUNSHO_IMAGE_WARNING_SHARE_RETAKE("EBUNSHO.IMAGE.WARNING.SHARE_RETAKE"),
        EBUNSHO_IMAGE_WARNING_ACCEPT("EBUNSHO.IMAGE.WARNING.ACCEPT"),
        EBUNSHO_IMAGE_UPLOAD("EBUNSHO.IMAGE.UPLOAD"),
        // DEFAULT ================================================
        UNKNOWN("UNKNOWN"),

        USER_ACTION("USER.ACTION"),

        USER_ACTION_DEEP_LINKING("USER.ACTION.DEEP.LINKING");
        //@formatter:on

        public final String category;

        /**
         * Reports group by this string, not by the constant name. Changing the string separates
         * new counts from earlier hits.
         */
        Category(String category) {
            this.category = category;
        }

    }

    /**
     * Every track call fans out to each sink in list order. An empty list drops the call, and a
     * sink added twice receives each event twice.
     */
    public final List<MetricInterface> sinks = new ArrayList<MetricInterface>();

    /**
     * No Value, return a simple category (nothing with Value special)
     *
     * @param category The Category used in conjunction with the labels and values passed
     */
    public final void track(Category category, Event eventType) {
        // Each sink receives the category string and the event value with no property attached.
        for (MetricInterface sink : sinks) {
            sink.sendEvent(category.category, eventType.toValue());
        }
    }

    /**
     * Value is an enum
     *
     * @param category    The Category used in conjunction with the labels and
     *                    values passed
     * @param eventType   The event type -- click, view, etc.
     * @param valueLabels The business label for the value. Each metric will have to be
     *                    carefully defined
     *                    see Metrics.Label
     * @param value       The business value for the measurement being
     *                    tracked. See Value
     */
    public final void trackWithValue(Category category, Event eventType,
                                     Label valueLabels, Value value) {
        // The value must be non-null. Its text is what gets sent, e.g. SIGNIN_FAILURE sends
        // "Failure".
        trackWithStringValue(category, eventType, valueLabels, value.value);
    }

    /**
     * The int is neither a measurement of any kind (time, unit, currency), and
     * is not associated with a finite list of enum values
     */
    public final void trackWithIntValue(Category category, Event eventType,
                                        Label valueLabels, int value) {
        // For example, 3 is sent as "3" and -1 as "-1". Through the Google Analytics sink with
        // label EXPENSELIST_SENDEXPENSE_NAME, 3 becomes "Count:3".
        trackWithStringValue(category, eventType, valueLabels, String
                .valueOf(value));
    }

    /**
     * Sends the category and event with a single labelled string value to every sink
     */
    public final void trackWithStringValue(Category category, Event eventType,
                                           Label label,
                                           String value) {
        // Each call sends exactly one label and value pair to every sink. The label and category
        // must be non-null because their fields are read here.
        for (MetricInterface sink : sinks) {
            sink.sendEventWithProperty(category.category, eventType.toValue(),
                    label.label, value);
        }
    }

}
