/*
 * Serialises an ExpenseMetadata to JSON with the given Jackson mapper and keeps the UTF-8 bytes as
 * a Retrofit request body. toString decodes those same bytes back into the JSON text.
 */
package com.sytanix.api;

import com.sytanix.json.ExpenseMetadata;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import retrofit.mime.TypedByteArray;

public final class JsonTypedBody extends TypedByteArray {

  public JsonTypedBody(ObjectMapper mapper, ExpenseMetadata body) throws JsonProcessingException {
    super("application/json; charset=UTF-8", mapper.writeValueAsString(body).getBytes(Charset.forName("UTF-8")));
  }

  @Override
  public final String toString() {
    try {
      return new String(getBytes(), "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      // Every Java platform must support UTF-8, so this branch is not expected to be reached.
      throw new AssertionError("Must be able to decode UTF-8");
    }
  }
}
