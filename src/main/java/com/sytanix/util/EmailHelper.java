package com.sytanix.util;

/**
 * Email help for the settings screen, which holds one. The screen masks the address itself and
 * calls nothing here yet.
 */
public class EmailHelper {
}
