package com.daimajia.swipe.d;

public final class a {
  // Swipe modes: a = single open item, b = multiple open items
  public static final class a_2 {
    public static final int a;
    public static final int b;
    private static final int[] c;

    static {
      // Modes are compared by value, so these constants must stay distinct.
      a = 0x1;
      b = 0x2;
      c = new int[]{a, b};
    }

    protected a_2() {
    }
  }
}
