/*
 * Builds section labels from string resources, upper-cased in the device's default locale.
 */
package com.sytanix.util;

import android.content.Context;

import com.sytanix.R;

import java.util.Locale;

import javax.inject.Inject;

public class SearchHelper {
    @Inject
    public Context context;

    public final String getRecentLabel() {
        return context.getString(R.string.recent).toUpperCase(Locale.getDefault());
    }

    public final String getResultsLabel() {
        return context.getString(R.string.Results).toUpperCase(Locale.getDefault());
    }

    /**
     * selected_item is a format string: the location or currency name is inserted first, and then
     * the whole result is upper-cased.
     */
    public final String getSelectedLocationLabel() {
        return context.getString(R.string.selected_item, context.getString(R.string.general_search_location)).toUpperCase(Locale.getDefault());
    }

    public final String getSelectedCurrencyLabel() {
        return context.getString(R.string.selected_item, context.getString(R.string.currency)).toUpperCase(Locale.getDefault());
    }


}
