package com.sytanix.api;

/**
 * API version and its path prefix.
 */
public enum ApiVersion {
  V2("/v2"), 
  V3("/v3");

  /**
   * Starts with a slash and has none at the end, e.g. "/v2".
   */
  final String path;
  
  private ApiVersion(String path) {
    this.path = path;
  }
}
