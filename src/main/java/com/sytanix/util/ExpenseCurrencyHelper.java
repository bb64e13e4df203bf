/*
 * Builds currency choices from resource arrays and keeps a persisted list of recently used
 * currencies, with the newest entry last. The recent list is loaded lazily from PaperHelperImpl
 * under one key, seeded from the common-currency arrays when nothing is stored, cached in memory
 * and written back after each change. Currencies are matched by their display string, not by
 * object identity. getLastUsedCurrency reads the end of that list, or the default locale's
 * currency when the list is empty.
 */
package com.sytanix.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.sytanix.R;
import com.sytanix.model.ExpenseCurrency;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

@Singleton
public class ExpenseCurrencyHelper {

    /**
     * In-memory cache of the recent list. It stays null until getRecentCurrencies first loads it,
     * and every other method goes through that getter.
     */
    private ArrayList<ExpenseCurrency> recentCurrencies;

    @Inject public Resources res;

    @Inject Context context;

    @Inject PaperHelperImpl paperHelper;

    public Map<String, String> displayNames;

    /**
     * Fallback locale when the default locale has no currency.
     */
    private static final Locale usLocale = Locale.US;

    /**
     * Loads all currencies from the resource arrays.
     */
    public final ExpenseCurrency[] loadAllCurrencies() {
        // note: array and description string is in proper order
        CharSequence[] currencyCodes = res.getTextArray(R.array.currency_abbr_list);
        CharSequence[] currencyFullDescriptions = res.getTextArray(R.array.currency_text_list);

        // The code and description arrays are paired by index, so they must share their order. A
        // description array shorter than the code array throws ArrayIndexOutOfBoundsException.
        ExpenseCurrency[] currencyChoices = new ExpenseCurrency[currencyCodes.length];
        for (int i = 0; i < currencyCodes.length; i++) {
            currencyChoices[i] = new ExpenseCurrency((String) currencyCodes[i], (String) currencyFullDescriptions[i]);
        }

        return currencyChoices;
    }

    /**
     * Excludes specified list of currencies.
     */
    public final List<ExpenseCurrency> excludeCurrencies(List<ExpenseCurrency> currencies) {
        List<ExpenseCurrency> filtered = new ArrayList<ExpenseCurrency>();

        // Compares every currency with every excluded one by display string, and drops any
        // currency whose display string matches an entry in the given list.
        for (ExpenseCurrency allCurrency : loadAllCurrencies()) {
            boolean isExcluded = false;
            for (ExpenseCurrency currency : currencies) {
                if (allCurrency.getDisplayString(res).equals(currency.getDisplayString(res))) {
                    isExcluded = true;
                    break;
                }
            }

            if (!isExcluded) {
                filtered.add(allCurrency);
            }
        }
        return filtered;
    }

    public final void rememberCurrency(ExpenseCurrency currency) {
        // Null currencies and blank display strings are ignored, and nothing is saved for them.
        if (currency == null || TextUtils.isEmpty(currency.getDisplayString(res))) {
            return;
        }

        boolean isNewValue = true;
        for (ExpenseCurrency recentValue : getRecentCurrencies()) {
            if (recentValue.getDisplayString(res).equals(currency.getDisplayString(res))) {
                isNewValue = false;
                break;
            }
        }

        if (isNewValue) {
            // The oldest entry at index 0 is dropped only when the list holds exactly five:
            // [A,B,C,D,E] plus F gives [B,C,D,E,F].
            if (getRecentCurrencies().size() == 5) {
                getRecentCurrencies().remove(0);
                getRecentCurrencies().add(currency);
            } else {
                getRecentCurrencies().add(currency);
            }
        } else {
            // A currency already in the list moves to the end, so [A,B,C] with B again gives
            // [A,C,B]. The passed object replaces the stored one.
            int changeIndex = -1;
            for (int i = 0; i < getRecentCurrencies().size(); i++) {
                if (getRecentCurrencies().get(i).getDisplayString(res).equals(currency.getDisplayString(res))) {
                    changeIndex = i;
                    break;
                }
            }
            if (changeIndex != -1) {
                getRecentCurrencies().remove(changeIndex);
                getRecentCurrencies().add(currency);
            }
        }
        // Persists after every accepted call, even when only the order changed.
        saveRecentCurrencies(getRecentCurrencies());
    }

    public final ExpenseCurrency getLastUsedCurrency() {
        Currency currency;

        // Currency.getInstance(Locale) throws IllegalArgumentException for a locale without a
        // country, such as plain English, and the US dollar is then used. The description is left
        // empty in this fallback.
        if (getRecentCurrencies().isEmpty()) {
            try {
                currency = Currency.getInstance(Locale.getDefault());
            } catch (IllegalArgumentException e) {
                currency = Currency.getInstance(usLocale);
            }
            return new ExpenseCurrency(currency.getCurrencyCode(), "");

        } else {
            ExpenseCurrency last = getRecentCurrencies().get(getRecentCurrencies().size() - 1);
            // Builds a fresh object from the stored display strings, so the caller gets a new
            // object rather than the cached entry.
            return new ExpenseCurrency(last.getDisplayString(res), last.getDisplayFullString(res));
        }
    }

    public final ArrayList<ExpenseCurrency> getRecentCurrencies() {
        if (recentCurrencies != null) {
            return recentCurrencies;
        }

        // Unchecked cast: the stored value is whatever saveRecentCurrencies last wrote under this
        // key.
        recentCurrencies = (ArrayList<ExpenseCurrency>) paperHelper.read("com.sytanix.paper.recent.currencies");
        if (recentCurrencies == null) {
            CharSequence[] currencyCodes = res.getTextArray(R.array.common_currency_abbr_list);
            CharSequence[] currencyFullDescriptions = res.getTextArray(R.array.common_currency_text_list);

            ExpenseCurrency[] currencyChoices = new ExpenseCurrency[currencyCodes.length];
            for (int i = 0; i < currencyCodes.length; i++) {
                currencyChoices[i] = new ExpenseCurrency((String) currencyCodes[i], (String) currencyFullDescriptions[i]);
            }
            ArrayList<ExpenseCurrency> defaultCurrencies = new ArrayList<ExpenseCurrency>
                    (Arrays.asList(currencyChoices));

            // The seed list is persisted at once, so later reads take the stored path.
            saveRecentCurrencies(defaultCurrencies);
            recentCurrencies = defaultCurrencies;
        }

        return recentCurrencies;
    }

    private void saveRecentCurrencies(ArrayList<ExpenseCurrency> currencies) {
        paperHelper.write("com.sytanix.paper.recent.currencies", currencies);
    }


    public static boolean hasCurrencies(List<ExpenseCurrency> currencies) {

        // True only for a list that is neither null nor empty.
        return !((currencies == null) || currencies.isEmpty());

    }

    public final boolean containsCurrencyMatching(List<ExpenseCurrency> currencies, String constraint) {
        // A null list throws NullPointerException here, before the constraint is checked.
        if (currencies.isEmpty()) {
            return false;
        }
        if (TextUtils.isEmpty(constraint)) {
            return false;
        }
        for (final ExpenseCurrency currency : currencies) {
            // The display text is lower-cased but the constraint is not, so upper-case letters in
            // the constraint never match. For example, "eu" can match text starting with EUR, but
            // "EU" cannot.
            if (currency.getDialogString(res).toLowerCase(Locale.getDefault()).contains(constraint)) {
                return true;
            }
        }

        return false;
    }
}
