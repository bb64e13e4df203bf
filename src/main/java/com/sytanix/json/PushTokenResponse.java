/*
 * JSON reply carrying a push token under "pushToken", on top of the shared error fields.
 */
package com.sytanix.json;

import com.sytanix.model.ErrorResponse;
import com.sytanix.model.PushToken;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PushTokenResponse extends ErrorResponse {

  @JsonProperty("pushToken")
  private PushToken token;

  public PushToken getToken() {
    return token;
  }

  public void setToken(PushToken token) {
    this.token = token;
  }
}
