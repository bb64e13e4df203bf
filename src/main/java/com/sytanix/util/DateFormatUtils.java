package com.sytanix.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.inject.Inject;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class DateFormatUtils {

    @Inject
    Context context;

    private DateFormat dateFormat = null;

    /**
     * Formats with the medium date format, first shifting the built Date so it lands on the
     * requested day in the default time zone.
     */
    public final String formatDate(LocalDate date) {
        DateFormat dateFormat = getDateFormat();
        int day = date.g();
        // The deprecated Date constructor takes years since 1900 and a zero-based month, hence the
        // offsets.
        Date date2 = new Date(date.e() - 1900, date.f() - 1, day);

        // The constructed Date may not fall on the requested day, e.g. around DST changes
        LocalDate tempDate = LocalDate.fromDateFields(date2);
        if (date == null) {
            throw new IllegalArgumentException("Partial cannot be null");
        } else {
            boolean before = tempDate.compareTo(date) < 0;
            if (before) {
                // find the next day that matches, then go back until day of month changes
                while (!tempDate.equals(date)) {
                    date2.setTime(date2.getTime() + 1000 * 60 * 60); // add 1 hour to DST-safe
                    tempDate = LocalDate.fromDateFields(date2);
                }

                while (date2.getDate() == day) {
                    // remove a second
                    date2.setTime(date2.getTime() - 1000);
                }

                // put us back in the range
                date2.setTime(date2.getTime() + 1000);
            } else if (tempDate.equals(date)) {
                // subtract DST savings ...
                long time = date2.getTime();
                TimeZone timeZone = TimeZone.getDefault();
                date2 = new Date(time - timeZone.getDSTSavings());
                // ... unless that changes the day of month
                if (date2.getDate() != day) {
                    date2 = new Date(time);
                }
            }
        }

        return dateFormat.format(date2);
    }

    /**
     * Appends a 24-hour time after a space, e.g. 14:05 for five past two in the afternoon.
     */
    public static String formatDateTime(LocalDateTime localDateTime) {
        return localDateTime.toString(DateTimeFormat.a()) + " " + localDateTime.toString(DateTimeFormat.a("HH:mm"));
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
