/*
 * Typed getters and setters over shared preferences for per-user state: user name, first-launch
 * and tutorial flags, gallery saving, cache size, the expense list's sort and filter codes with an
 * expense-type filter, and the user list's search state. Each setter writes with apply, and each
 * getter supplies a default when its key is absent. The is-filter and is-sort helpers compare the
 * stored code with one enum constant's code.
 */
package com.sytanix.dataservices.prefs;

import android.content.SharedPreferences;

import com.sytanix.sortfilter.ExpenseDateSource;
import com.sytanix.sortfilter.ExpenseSource;

import javax.inject.Inject;

public class UserDataService {

    @Inject
    public SharedPreferences sharedPreferences;

    public final String getUserName() {
        // Returns an empty string when no user name is stored.
        return sharedPreferences.getString("user_name", "");
    }

    /**
     * Read with the default true as the first-time-user hint on the receipt list.
     */
    public final void setFirstLaunch(boolean firstLaunch) {
        sharedPreferences.edit().putBoolean("PREFS_FIRST_TIME_USER", firstLaunch).apply();
    }

    public final void setReceiptImgTutorialShown(boolean shown) {
        sharedPreferences.edit().putBoolean("receipt_img_tutorial", shown).apply();
    }

    public final boolean isSaveInGallery() {
        return sharedPreferences.getBoolean("save_in_gallery", false);
    }

    public final void setSaveInGallery(boolean value) {
        sharedPreferences.edit().putBoolean("save_in_gallery", value).apply();
    }

    public final int getCacheSize() {
        // The default, 20971520, equals 20 × 1024 × 1024.
        return sharedPreferences.getInt("cache_size_value", 20971520);
    }

    public final int getListSortCode() {
        // With no stored code the list sorts by time of creation, so isSortByDateOnReceipt stays
        // false until setListSortCode stores DATE_ON_RECEIPT's code.
        return sharedPreferences.getInt("list_sort_code", ExpenseDateSource.TIME_OF_CREATION.code);
    }

    public final void setListSortCode(int sortCode) {
        sharedPreferences.edit().putInt("list_sort_code", sortCode).apply();
    }

    public final int getListFilterCode() {
        // Without a stored code this returns ExpenseSource.NONE's code; each isFilter helper below
        // re-reads it and matches it against one source.
        return sharedPreferences.getInt("list_filter_code", ExpenseSource.NONE.code);
    }

    public final void setListFilterCode(int listFilterCode) {
        sharedPreferences.edit().putInt("list_filter_code", listFilterCode).apply();
    }

    /**
     * Each check reads the preference again, so it sees a setListFilterCode value at once, because
     * apply updates the in-memory preferences before it writes to disk.
     */
    public final boolean isFilterManual() {
        return getListFilterCode() == ExpenseSource.EXPENSE_MANUALLY.code;
    }

    public final boolean isFilterAmex() {
        return getListFilterCode() == ExpenseSource.AMEX.code;
    }

    public final boolean isFilterFromReceipt() {
        return getListFilterCode() == ExpenseSource.EXPENSE_FROM_RECEIPT.code;
    }

    public final boolean isSortByDateOnReceipt() {
        return getListSortCode() == ExpenseDateSource.DATE_ON_RECEIPT.code;
    }

    public final boolean isFilterExpenseType() {
        return getListFilterCode() == ExpenseSource.EXPENSE_TYPE.code;
    }

    public final void setExpenseTypeFilter(String type) {
        // Stored apart from the filter code, so changing the type string does not change what
        // isFilterExpenseType reports.
        sharedPreferences.edit().putString("filter_expense_type_key", type).apply();
    }

    public final String getExpenseTypeFilter() {
        // Returns an empty string when no type is stored.
        return sharedPreferences.getString("filter_expense_type_key", "");
    }

    public final void setUserListSearchExpanded(boolean isExpanded) {
        sharedPreferences.edit().putBoolean("user_list_search_expanded", isExpanded).apply();
    }

    public final boolean isUserListSearchExpanded() {
        return sharedPreferences.getBoolean("user_list_search_expanded", false);
    }

    public final void setUserListSearchQuery(String filterStr) {
        sharedPreferences.edit().putString("user_list_search_query", filterStr).apply();
    }

    public final String getUserListSearchQuery() {
        return sharedPreferences.getString("user_list_search_query", "");
    }

    public final boolean isEbunshoUser() {
        return sharedPreferences.getBoolean("ebunsho_user", false);
    }

    public final void markEbunshoCameraChecked() {
        // This only ever sets the flag to true; nothing in this class resets it.
        sharedPreferences.edit().putBoolean("ebunsho_camera_check", true).apply();
    }

}
