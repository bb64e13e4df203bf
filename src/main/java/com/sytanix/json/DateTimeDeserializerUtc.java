/*
 * Jackson deserializer turning a "yyyy-MM-dd HH:mm:ss" string into a DateTime read as UTC.
 */
package com.sytanix.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.joda.time.DateTime;

public class DateTimeDeserializerUtc extends JsonDeserializer<DateTime> {

    @Override
    public DateTime deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        DateTime result = null;
        // Tokens other than strings give null instead of an error.
        if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
            // A badly formed string makes Joda throw IllegalArgumentException.
            result = DateTime.parse(jp.getValueAsString(), Constants.FMT_DATE_TIME_UTC);
        }

        return result;
    }
}
