/*
 * Hides the soft keyboard through either an injected InputMethodManager or one fetched from an
 * activity. It also checks the device maker against a pattern.
 */
package com.sytanix.nativeui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import javax.inject.Inject;

public class Keyboard {

    private static final String DEVICES_WITHOUT_KEYBOARD_HIDE_SUPPORT = "samsung.*|htc.*|HTC.*";

    @Inject
    InputMethodManager inputMethodManager;

    public Keyboard() {
    }

    public final void hideKeyboard(View view) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * matches needs the whole manufacturer string to fit and is case sensitive, so "samsung"
     * matches while "Samsung" does not.
     */
    public static boolean isKeyboardHideSupported() {
        return !Build.MANUFACTURER.matches(DEVICES_WITHOUT_KEYBOARD_HIDE_SUPPORT);

    }

    public static boolean hideActivityKeyboard(Activity activity) {
        InputMethodManager inm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returns false without hiding when no view has focus; otherwise returns what
        // hideSoftInputFromWindow reports.
        return null != activity.getCurrentFocus() && inm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }
}
