/*
 * Jackson serializer writing a DateTime as a "yyyy-MM-dd HH:mm:ss" string in UTC, so it can be
 * read back by the UTC deserializer.
 */
package com.sytanix.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.joda.time.DateTime;

public class DateTimeSerializerUtc extends JsonSerializer<DateTime> {

    @Override
    public void serialize(DateTime value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        if (value == null) {
            jgen.writeNull();
        } else {
            // The value is converted to UTC first, so any zone held by the DateTime is lost in the
            // text.
            jgen.writeString(value.toString(Constants.FMT_DATE_TIME_UTC));
        }
    }
}
