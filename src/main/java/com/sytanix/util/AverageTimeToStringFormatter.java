/*
 * Turns an average processing time in seconds into a user-facing label built from localized
 * strings of the injected Context.
 */
package com.sytanix.util;

import android.content.Context;

import com.sytanix.R;

import javax.inject.Inject;

public class AverageTimeToStringFormatter {

    @Inject
    Context context;

    public final String formatProcessingTime(int timeInSeconds) {
        String labelText;
        if (timeInSeconds == -1) {
            // if average is unknown then show static message
            labelText = context.getString(R.string.more_than_15_minutes);
        } else {
            // Values from 0 to 59 land here, and so does any negative value other than -1.
            if (timeInSeconds < 60) {
                labelText = context.getString(R.string.receipt_processing_time_less_them_one_minute,
                        context.getString(R.string.minute));
            } else {
                // Rounds to the nearest minute: 90 seconds gives 1.5, which rounds to 2, while 89
                // seconds gives about 1.48, which rounds to 1.
                int timeInMinutes = Math.round(timeInSeconds / 60f);
                // Counts above 300 minutes get a fixed label with 5 hours. Exactly 300 still
                // prints as minutes.
                if (timeInMinutes > 300) {
                    labelText = context.getString(R.string.receipt_processing_time_exceeded, 5,
                            context.getString(R.string.hours));
                } else {
                    // The inflector pluralises the localized minute word to match the count, so a
                    // count of 1 keeps the singular form.
                    labelText = timeInMinutes + " " +
                            org.atteo.evo.inflector.English.plural(context.getString(R.string.minute), timeInMinutes);
                }
            }
        }
        return labelText;
    }
}
