/*
 * Two ways to date an expense, each with a fixed numeric code.
 */
package com.sytanix.sortfilter;

public enum ExpenseDateSource {

    TIME_OF_CREATION(0), DATE_ON_RECEIPT(1);

    public int code;

    ExpenseDateSource(int code) {
        this.code = code;
    }

}
