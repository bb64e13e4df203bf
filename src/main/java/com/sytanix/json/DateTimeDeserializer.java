/*
 * Jackson deserializer turning a "yyyy-MM-dd HH:mm:ss" string into a DateTime read in the
 * US/Pacific zone.
 */
package com.sytanix.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.joda.time.DateTime;

public class DateTimeDeserializer extends JsonDeserializer<DateTime> {
  @Override
  public DateTime deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    DateTime result = null;
    // Only string tokens are parsed; a JSON null, a number or any other token yields null.
    if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
      // A string that does not fit the pattern makes Joda throw IllegalArgumentException.
      result = DateTime.parse(jp.getValueAsString(), Constants.FMT_DATE_TIME);
    }

    return result;
  }
}
