/*
 * Jackson serializer writing an ExpenseParseCode as its numeric API value.
 */
package com.sytanix.json;

import com.sytanix.model.ExpenseParseCode;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ExpenseParseCodeSerializer extends JsonSerializer<ExpenseParseCode> {
  @Override
  public void serialize(ExpenseParseCode value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
    Integer apiValue = value.value();
    // When value() returns null, nothing at all is written for the field.
    if ( apiValue != null ) {
      jgen.writeNumber(apiValue);
    }
  }
}
