package com.daimajia.swipe.util;

public final class Attributes {
  // Swipe modes: a = single open item, b = multiple open items
  public static final class Mode {
    public static final int a;
    public static final int b;
    private static final int[] c;

    static {
      // Modes are compared by value, so these constants must stay distinct.
      a = 0x1;
      b = 0x2;
      c = new int[]{a, b};
    }

    protected Mode() {
    }
  }
}
