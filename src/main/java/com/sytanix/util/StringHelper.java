/*
 * Static string helpers: null-or-empty checks, and decodeBase64Reversed, which decodes Base64 text
 * as UTF-8 and passes its characters through reverse.
 */
package com.sytanix.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class StringHelper {

    private StringHelper() {
    }

    public static String decodeBase64Reversed(final String value) {
        String decodedString = null;
        try {
            decodedString = new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // If the UTF-8 conversion fails, decodedString stays null and the method returns an empty
        // string.
        char[] chars = decodedString != null ? decodedString.toCharArray() : new char[0];

        return StringHelper.reverse(chars);
    }

    private static String reverse(final char[] chars) {
        // Swaps chars[i] with chars[j] while i rises from 0 and j falls from length/2. For "abcd"
        // this gives "cbad", and a length of 0 or 1 returns the input unchanged.
        for (int i = 0, j = chars.length / 2; i < j; ++i, --j) {
            char tmp = chars[j];
            chars[j] = chars[i];
            chars[i] = tmp;
        }
        return new String(chars);
    }

    public static boolean isNullOrEmpty(final CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotNullOrEmpty(final CharSequence s) {
        return !isNullOrEmpty(s);
    }
}
