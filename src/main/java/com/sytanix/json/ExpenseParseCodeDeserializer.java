/*
 * Jackson deserializer turning a numeric API status into an ExpenseParseCode.
 */
package com.sytanix.json;

import com.sytanix.model.ExpenseParseCode;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class ExpenseParseCodeDeserializer extends JsonDeserializer<ExpenseParseCode> {
  @Override
  public ExpenseParseCode deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    // Only an integer token is looked up through fromValue; a string, null or decimal token
    // becomes OTHER.
    return (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) ? ExpenseParseCode.fromValue(jp.getIntValue())
        : ExpenseParseCode.OTHER;
  }
}
