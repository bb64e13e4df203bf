package com.sytanix.util;

import android.content.Context;

import java.text.DateFormat;

import javax.inject.Inject;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class DateFormatUtils {

    @Inject
    Context context;

    private DateFormat dateFormat = null;

    /**
     * Formats with the medium date format. LocalDate.toDate() shifts the built Date so it lands on
     * the requested day in the default time zone.
     */
    public final String formatDate(LocalDate date) {
        return getDateFormat().format(date.toDate());
    }

    /**
     * Appends a 24-hour time after a space, e.g. 14:05 for five past two in the afternoon.
     */
    public static String formatDateTime(LocalDateTime localDateTime) {
        return localDateTime.toString(DateTimeFormat.mediumDate()) + " " + localDateTime.toString(DateTimeFormat.forPattern("HH:mm"));
    }

    /**
     * Built on first use and cached, since the injected context is only set after construction.
     */
    public final DateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        }
        return dateFormat;
    }
}
