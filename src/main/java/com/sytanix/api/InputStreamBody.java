package com.sytanix.api;

import java.io.InputStream;

/**
 * Wraps an InputStream together with a name for said stream.
 */
public final class InputStreamBody {

  public InputStream stream;
  public String name;

  /**
   * This class never reads or closes the stream.
   */
  public InputStreamBody(InputStream stream, String name) {
    this.stream = stream;
    this.name = name;
  }
}
