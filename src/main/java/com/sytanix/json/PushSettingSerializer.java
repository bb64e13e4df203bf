/*
 * Jackson serializer writing a PushSetting as its name string.
 */
package com.sytanix.json;

import com.sytanix.model.PushSetting;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class PushSettingSerializer extends JsonSerializer<PushSetting> {
  @Override
  public void serialize(PushSetting value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
    String str = value.name();
    // When name() gives null, nothing is written for the field.
    if ( str != null ) {
      jgen.writeString(str);
    }
  }
}
