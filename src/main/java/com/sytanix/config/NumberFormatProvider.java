/*
 * Supplies a default-locale NumberFormat with exactly two fraction digits and half-up rounding;
 * get and createNumberFormat each build a new instance. In an English locale, 2.125 formats as
 * 2.13 and 3 as 3.00.
 */
package com.sytanix.config;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import javax.inject.Provider;

public class NumberFormatProvider implements Provider<NumberFormat> {

    @Override
    public NumberFormat get() {
        return createNumberFormat();
    }

    public static NumberFormat createNumberFormat() {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        return numberFormat;
    }
}
