/*
 * Jackson serializer that writes every amount as an empty string, whatever the Double holds.
 */
package com.sytanix.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class NullAmountSerializer extends JsonSerializer<Double> {
  @Override
  public void serialize(Double value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
    jgen.writeString("");
  }
}
