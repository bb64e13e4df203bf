/*
 * Looks up expense types in the account's type groups and keeps a persisted list of recently used
 * types, matched by key, along with a selected type that callers set. The recent list is loaded
 * lazily from PaperHelperImpl, cached and rewritten after each change. The newest entry is last,
 * so getReversedRecentTypes returns the newest first and leaves out the selected type when one is
 * set.
 */
package com.sytanix.util;

import android.text.TextUtils;

import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.model.ExpenseType;
import com.sytanix.model.ExpenseTypeGroup;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import roboguice.util.Strings;

@Singleton
public class ExpenseTypeHelper {


    /**
     * Set from outside. hasSelectedType treats both a null key and an empty key as no selection.
     */
    public ExpenseType selectedType;

    @Inject
    public AccountInfoDataService accountInfoDataService;

    @Inject
    public SearchHelper searchHelper;

    @Inject PaperHelperImpl paperHelper;

    private ArrayList<ExpenseType> recentTypes;

    /**
     * Searches every group and type in turn and returns the first match. It returns null when
     * account info or type groups are missing, or when no key matches.
     */
    public final ExpenseType findTypeByKey(String key) {
        if (accountInfoDataService.hasAccountInfo() && accountInfoDataService.hasExpenseTypeGroups()) {
            for (ExpenseTypeGroup expenseTypeGroup : accountInfoDataService.getExpenseTypeGroups()) {
                for (ExpenseType expenseType : expenseTypeGroup.getTypes()) {
                    if (Strings.equals(expenseType.getKey(), key)) {
                        return expenseType;
                    }
                }
            }
        }

        return null;
    }

    // recent types

    public final void rememberType(ExpenseType type) {
        // Types without a key could not be matched later, so they are ignored and nothing is
        // saved.
        if (type == null || type.getKey() == null) {
            return;
        }

        boolean isNewValue = true;
        for (ExpenseType recentValue : getRecentTypes()) {
            if (type.getKey().equals(recentValue.getKey())) {
                isNewValue = false;
                break;
            }
        }

        if (isNewValue) {
            // The oldest entry at index 0 is dropped only when exactly five are held: [A,B,C,D,E]
            // plus F gives [B,C,D,E,F].
            if (getRecentTypes().size() == 5) {
                getRecentTypes().remove(0);
                getRecentTypes().add(type);
            } else {
                getRecentTypes().add(type);
            }
        } else {
            // A known key moves to the end of the list, and the passed object replaces the stored
            // one.
            int changeIndex = -1;
            for (int i = 0; i < getRecentTypes().size(); i++) {
                if (getRecentTypes().get(i).getKey().equals(type.getKey())) {
                    changeIndex = i;
                    break;
                }
            }
            if (changeIndex != -1) {
                getRecentTypes().remove(changeIndex);
                getRecentTypes().add(type);
            }
        }
        // Persists after every accepted call, including a pure reorder.
        paperHelper.write("com.sytanix.paper.recent.expense.types", getRecentTypes());
    }

    public final boolean hasSelectedType() {
        return selectedType != null && !TextUtils.isEmpty(selectedType.getKey());
    }

    /**
     * Returns the recent types without the selected one.
     */
    public final List<ExpenseType> getRecentTypesExcludingSelected() {
        List<ExpenseType> result = new ArrayList<ExpenseType>();
        // Returns an empty list when nothing is selected, not the full list.
        // getReversedRecentTypes covers that case by reversing the full list instead.
        if (!getRecentTypes().isEmpty() && hasSelectedType()) {
            for (ExpenseType type : getRecentTypes()) {
                if (!type.getKey().equals(selectedType.getKey())) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    public final List<ExpenseType> getReversedRecentTypes() {
        List<ExpenseType> result;
        if (hasSelectedType()) {
            // Lists.reverse returns a reversed view, so [A,B,C] with B selected gives [C,A].
            // Without a selection, the view is backed by the cached list itself.
            result = Lists.reverse(getRecentTypesExcludingSelected());
        } else {
            result = Lists.reverse(getRecentTypes());
        }
        return result;
    }

    private ArrayList<ExpenseType> getRecentTypes() {
        if (recentTypes != null) {
            return recentTypes;
        }

        // Unchecked cast of whatever rememberType last wrote under this key.
        recentTypes = (ArrayList<ExpenseType>) paperHelper.read("com.sytanix.paper.recent.expense.types");

        if (recentTypes == null) {
            // An empty list is used when nothing is stored, but it is not saved until rememberType
            // writes it.
            recentTypes = new ArrayList<ExpenseType>();
        }

        return recentTypes;
    }

}
