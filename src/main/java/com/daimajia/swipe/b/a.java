package com.daimajia.swipe.b;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.b_2;
import com.sytanix.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

final public class a {
  public final int b;
  protected int c;
  protected Set<Integer> d;
  protected Set<SwipeLayout> e;

  int a_4;
  protected com.daimajia.swipe.c.a f;

  public a(com.daimajia.swipe.c.a adapterInterface) {
    // In single mode c records the one active position; -1 (b) means none.
    a_4 = com.daimajia.swipe.d.a.a_2.a;
    b = -1;
    c = b;
    d = new HashSet<>();
    e = new HashSet<>();

    if (adapterInterface == null) {
      throw new IllegalArgumentException("SwipeAdapterInterface can not be null");
    }

    this.f = adapterInterface;
  }

  /**
   * Switching mode drops every recorded position from the old mode.
   */
  public final void a(int mode) {
    this.a_4 = mode;
    d.clear();
    e.clear();
    c = b;
  }

  public final void a(View v, int position) {
    SwipeLayout sl = (SwipeLayout) v.findViewById(R.id.swipe);
    if (sl == null) {
      throw new IllegalStateException("can not find SwipeLayout in target view");
    }
    // Listeners are attached only the first time a layout is seen; recycled views just get the new
    // position, so listeners never stack.
    if (sl.getTag(R.id.swipe) == null) {
      a_2 posLis = new a_2(position);
      b itemLis = new b(position);
      sl.a(itemLis);
      if (sl.d_3 == null) {
        sl.d_3 = new ArrayList<>();
      }
      sl.d_3.add(posLis);
      sl.setTag(R.id.swipe, new c(position, itemLis, posLis));
      e.add(sl);
    } else {
      c tag = (c) sl.getTag(R.id.swipe);
      tag.b.a_4 = position;
      tag.a.a = position;
      tag.c = position;
    }
  }

  final class c {
    b b;
    a_2 a;
    int c;

    c(int position, b itemListener, a_2 swipeListener) {
      this.b = itemListener;
      this.a = swipeListener;
      this.c = position;
    }
  }

  final class b extends b_2 {
    int a_4;

    b(int p) {
      a_4 = p;
    }

    @Override
    public final void c(SwipeLayout layout) {
      if (a.this.a_4 == com.daimajia.swipe.d.a.a_2.b) {
        // Multiple mode tracks every position in d; single mode keeps only c.
        a.this.d.remove(a_4);
      } else {
        a.this.c = a.this.b;
      }
    }

    @Override
    public final void a(SwipeLayout layout) {
      if (a.this.a_4 == com.daimajia.swipe.d.a.a_2.a) {
        a.this.a(layout);
      }
    }

    @Override
    public final void b(SwipeLayout layout) {
      if (a.this.a_4 == com.daimajia.swipe.d.a.a_2.b) {
        a.this.d.add(a_4);
      } else {
        a.this.a(layout);
        a.this.c = a_4;
      }
    }
  }

  final class a_2 implements SwipeLayout.c {
    int a;

    a_2(int p) {
      a = p;
    }

    @Override
    public final void a(SwipeLayout sl) {
      // Row state comes from the recorded positions, not the view, so a recycled row shows its new
      // position's state.
      if (a.this.b(a)) {
        sl.a(false, false);
      } else {
        sl.b(false, false);
      }
    }
  }

  public final void a(SwipeLayout layout) {
    // Only layouts wired by this helper are visited, and the given one is skipped.
    for (SwipeLayout s : e) {
      if (s != layout)
        s.b();
    }
  }

  public final void a() {
    if (a_4 == com.daimajia.swipe.d.a.a_2.b) {
      d.clear();
    } else {
      c = b;
    }

    for (SwipeLayout s : e) {
      s.b();
    }
  }

  public final boolean b(int position) {
    return a_4 == com.daimajia.swipe.d.a.a_2.b ? d.contains(position) : c == position;
  }
}
