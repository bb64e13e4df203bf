package com.sytanix.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A shown push notification, kept so it can be shown again after a reboot. An action item has an
 * action and an expense id; an alert item has an alert type instead. Stored as JSON, so it has a
 * no-argument constructor for reading back.
 */
public class NotificationItem {

    @JsonProperty("action")
    private String action;

    @JsonProperty("message")
    private String message;

    @JsonProperty("expenseId")
    private String expenseId;

    @JsonProperty("alertType")
    private String alertType;

    public NotificationItem() {
    }

    public NotificationItem(String action, String message, String expenseId) {
        this.action = action;
        this.message = message;
        this.expenseId = expenseId;
    }

    public NotificationItem(String alertType, String message) {
        this.alertType = alertType;
        this.message = message;
    }

    /**
     * Null for alert items.
     */
    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public String getAlertType() {
        return alertType;
    }
}
