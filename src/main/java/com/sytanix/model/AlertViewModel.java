/*
 * Holds what one two-button alert needs: the message text, an int label for the positive button,
 * and a click listener for each button. The constructor sets all four and the getters only read
 * them, but the fields are package-private, so classes in this package can still change them.
 */
package com.sytanix.model;

import android.content.DialogInterface.OnClickListener;

@Deprecated
public class AlertViewModel {

    String alert_message;
    int positiveButtonLabel;
    OnClickListener positiveListener;
    OnClickListener negativeListener;

    /**
     * Arguments arrive in a different order than the fields are declared; the negative button gets
     * a listener but no label.
     */
    public AlertViewModel(OnClickListener positiveListener, OnClickListener negativeListener,
                          int positiveLabel, String alertMessage) {
        this.positiveListener = positiveListener;
        this.positiveButtonLabel = positiveLabel;
        this.negativeListener = negativeListener;
        this.alert_message = alertMessage;
    }

    public OnClickListener getPositiveListener() {
        return positiveListener;
    }

    public OnClickListener getNegativeListener() {
        return negativeListener;
    }

    public int getPositiveButtonLabel() {
        return positiveButtonLabel;
    }

    public String getAlertMessage(){
    	return alert_message;
    }
    
}
