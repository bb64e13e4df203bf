/*
 * Lists the banners the app can show, each pairing a message string resource with background and
 * text color resources. DEFAULT carries zeros and is the only constant isHidden reports as hidden,
 * so callers check isHidden before resolving any of its ids.
 */
package com.sytanix.model;

import com.sytanix.R;

public enum BannerStatus {
    /**
     * Zero is not a valid resource id, so these values must not be passed to resource lookups.
     */
    DEFAULT (0, 0, 0), // this banner is here not to be shown
    GENERAL_TECHNICAL_FAILURE_ON_BACKEND(R.string.invalid_image_error_msg, R.color.orange, R.color.white),
    MAINTENANCE_BACKEND(R.string.sytanix_server_maintenance_msg, R.color.orange, R.color.white),
    GET_STARTED(R.string.sytanix_get_started_banner, R.color.receipt_list_banner, R.color.white),
    NO_CONNECTION(R.string.sytanix_no_connection_no_action_banner, R.color.orange, R.color.white),
    OPERATION_PENDING_PLEASE_CONNECT(R.string.sytanix_no_connection_pending_action_banner, R.color.orange, R.color.white),
    WILL_BE_AUTO_EXPORTED(R.string.sytanix_review_off_not_all_receipts_processed_banner, R.color.receipt_list_banner, R.color.white),
    I_PROMISE_WE_LL_GET_IT_RECOGNIZED(R.string.sytanix_review_on_not_all_receipts_processed_banner, R.color.receipt_list_banner, R.color.white),
    DONE_READY_FOR_EXPORT(R.string.sytanix_review_on_all_receipts_processed_banner, R.color.receipt_list_banner, R.color.white),
    /**
     * Shares message and colors with ALL_DONE; they differ only as constants, so switch and equals
     * still tell them apart.
     */
    HEY_THERE_IS_HISTORY_PAGE_LOOK_AT_IT(R.string.sytanix_review_off_all_receipts_processed_banner, R.color.receipt_list_banner, R.color.white),
    ALL_DONE(R.string.sytanix_review_off_all_receipts_processed_banner, R.color.receipt_list_banner, R.color.white);

    private final int msgId;
    private final int backgroundColorId;
    private final int textColorId;

    /**
     * Every id is stored unchanged and read back by the final getters below.
     */
    private BannerStatus(int msgId, int backgroundColorId, int textColorId) {
        this.msgId = msgId;
        this.backgroundColorId = backgroundColorId;
        this.textColorId = textColorId;
    }

    public final int getMsgId() {
        return msgId;
    }

    public final int getBackgroundColorId () {
        return backgroundColorId;
    }

    public final int getTextColorId () {
        return textColorId;
    }

    /**
     * Enum constants are singletons, so equals here is an identity check against DEFAULT.
     */
    public final boolean isHidden () {
        return this.equals(BannerStatus.DEFAULT);
    }
}
