/*
 * Jackson binds JSON whose accessToken object holds a token field. getToken unwraps that nested
 * string, or returns null when accessToken is absent.
 */
package com.sytanix.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class AccessTokenResponse {
  @JsonProperty("accessToken")
  private AccessToken accessToken;

  @JsonIgnore
  public final String getToken() { return (accessToken != null) ? accessToken.token : null; }

  public static final class AccessToken {
    @JsonProperty("token") String token;
  }
}
