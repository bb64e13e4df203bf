package com.sytanix.util;

public final class DeepLinkUtil {

    public static String toDeepLink(final long expenseMasterId) {
        return "sytanix://" + Long.toString(expenseMasterId);
    }

}
