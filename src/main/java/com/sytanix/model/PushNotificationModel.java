/*
 * Mutable holder for one push notification's fields: its ids, alert and action texts, the extra
 * message and alert strings, and two flags. The action and alert flags each sit beside a matching
 * string. The class has no logic beyond getters and setters, so callers decide which fields belong
 * together.
 */
package com.sytanix.model;

public class PushNotificationModel {

    /**
     * The notification and expense ids are kept as strings, so a caller must convert an expense id
     * before using it as a number.
     */
    private String notificationId;
    private String expenseId;

    private String alertString;
    private String actionString;
    private String gcmExtraMessage;
    private String gcmExtraAlert;


    /**
     * Both flags start false. The explicit initialiser matches the default that alert gets.
     */
    private boolean action = false;
    private boolean alert;


    public boolean isAction() {
        return action;
    }

    public void setAction(boolean action) {
        this.action = action;
    }


    public String getActionString() {
        return actionString;
    }

    public void setActionString(String actionString) {
        this.actionString = actionString;
    }


    public String getGcmExtraMessage() {
        return gcmExtraMessage;
    }

    public void setGcmExtraMessage(String gcmExtraMessage) {
        this.gcmExtraMessage = gcmExtraMessage;
    }





    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getGcmExtraAlert() {
        return gcmExtraAlert;
    }

    public void setGcmExtraAlert(String gcmExtraAlert) {
        this.gcmExtraAlert = gcmExtraAlert;
    }



    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    public String getAlertString() {
        return alertString;
    }

    public void setAlertString(String alertString) {
        this.alertString = alertString;
    }
}
