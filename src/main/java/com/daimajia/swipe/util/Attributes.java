package com.daimajia.swipe.util;

public final class Attributes {
  // Swipe modes: Single = single open item, Multiple = multiple open items
  public static final class Mode {
    public static final int Single;
    public static final int Multiple;
    private static final int[] VALUES;

    static {
      // Modes are compared by value, so these constants must stay distinct.
      Single = 0x1;
      Multiple = 0x2;
      VALUES = new int[]{Single, Multiple};
    }

    protected Mode() {
    }
  }
}
