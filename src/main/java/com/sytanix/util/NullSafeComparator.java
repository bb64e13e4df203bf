/*
 * Orders two possibly-null Comparables, placing a non-null value before null.
 */
package com.sytanix.util;

public final class NullSafeComparator {

    public static <T extends Comparable> int compare(T lhs, T rhs) {
        int result;
        if (lhs != null && rhs != null) {
            result = lhs.compareTo(rhs);
        } else if (lhs != null && rhs == null) {
            result = -1;
        } else if (rhs != null && lhs == null) {
            result = 1;
        } else {
            result = 0;
        }

        return result;

    }
}
