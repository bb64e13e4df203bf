/*
 * Maps the short card-type codes stored on an expense to enum constants, with UNKNOWN for any
 * unmatched code.
 */
package com.sytanix.model;

import roboguice.util.Strings;

public enum ExpenseCCType {
    AMEX("AX"),
    VISA("VI"),
    UNKNOWN("UNKNOWN");

    private String value;

    /**
     * Linear scan over the constants: "VI" gives VISA, and "MC" gives UNKNOWN.
     */
    public static ExpenseCCType fromValue(String v) {
        for (ExpenseCCType t : values()) {
            if (Strings.equals(t.value, v)) {
                return t;
            }
        }
        return UNKNOWN;
    }

    private ExpenseCCType(String value) {
        this.value = value;
    }

    public final String value() {
        return value;
    }

}
