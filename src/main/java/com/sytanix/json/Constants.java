/*
 * Shared date-time formats for JSON values, using one "yyyy-MM-dd HH:mm:ss" pattern with two
 * zones. The pattern carries no offset, so the formatter's zone decides which instant a text maps
 * to.
 */
package com.sytanix.json;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Constants {

    public static final String FMT_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Reads and writes wall-clock times in the US/Pacific zone.
     */
    public static final DateTimeFormatter FMT_DATE_TIME =
            DateTimeFormat.forPattern(FMT_DATE_TIME_PATTERN).withZone(DateTimeZone.forID("US/Pacific"));
    /**
     * Same pattern, read and written as UTC.
     */
    public static final DateTimeFormatter FMT_DATE_TIME_UTC =
            DateTimeFormat.forPattern(FMT_DATE_TIME_PATTERN).withZone(DateTimeZone.UTC);
}
