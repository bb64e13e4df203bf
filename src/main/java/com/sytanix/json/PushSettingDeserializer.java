/*
 * Jackson deserializer passing the raw token text to PushSetting.fromValue to pick the setting.
 */
package com.sytanix.json;

import com.sytanix.model.PushSetting;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class PushSettingDeserializer extends JsonDeserializer<PushSetting> {
  @Override
  public PushSetting deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    return PushSetting.fromValue(jp.getText());
  }
}
