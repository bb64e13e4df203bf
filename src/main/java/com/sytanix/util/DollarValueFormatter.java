/*
 * Parses and formats money amounts with the number format from
 * NumberFormatProvider.createNumberFormat(), and can bind a formatted amount into a TextView. The
 * static methods need no injection, and they do not use the injected provider field or clone().
 */
package com.sytanix.util;

import android.widget.TextView;

import com.sytanix.config.NumberFormatProvider;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.inject.Inject;

public class DollarValueFormatter implements Cloneable {

    @Inject
    NumberFormatProvider localeFormatterProvider;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public static Number parseDollarValue(String dataInEdit) {
        Number dollarValue = null;
        try {
            NumberFormat nf = NumberFormatProvider.createNumberFormat();
            ParsePosition pp = new ParsePosition(0);
            dollarValue = nf.parse(dataInEdit, pp);

            // With a ParsePosition, NumberFormat.parse stops at the first character it cannot read
            // instead of failing, so "12abc" reads as 12 up to index 2. Comparing the index to the
            // length rejects such partial input. An empty string passes this check, and the result
            // stays null.
            if (pp.getIndex() != dataInEdit.length()) {
                // input was only partly parsed
                throw new ParseException("Invalid input", pp.getIndex());
            }
        } catch (ParseException e) {
            // Any parse failure, including trailing text, ends in a null result rather than an
            // exception.
            e.printStackTrace();
            dollarValue = null;
        }
        return dollarValue;
    }

    /**
     * Formats the value with the locale number format; returns an empty string for null.
     */
    public static String formatDollarValue(Double value) {
        if (value == null) {
            return "";
        } else {
            NumberFormat nf = NumberFormatProvider.createNumberFormat();
            return nf.format(value);
        }
    }

    /**
     * A null value clears the view's text, because formatDollarValue returns an empty string for
     * it.
     */
    public static void bindDollarValue(TextView destination, Double value) {
        String formattedValue = formatDollarValue(value);
        destination.setText(formattedValue);
    }
}
