package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.util.Attributes;
import com.sytanix.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

final public class SwipeItemMangerImpl {
  public final int b;
  protected int c;
  protected Set<Integer> d;
  protected Set<SwipeLayout> e;

  int a_4;
  protected SwipeAdapterInterface f;

  public SwipeItemMangerImpl(SwipeAdapterInterface adapterInterface) {
    // In single mode c records the one active position; -1 (b) means none.
    a_4 = Attributes.Mode.a;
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
      OnLayoutListener posLis = new OnLayoutListener(position);
      SwipeMemory itemLis = new SwipeMemory(position);
      sl.a(itemLis);
      if (sl.d_3 == null) {
        sl.d_3 = new ArrayList<>();
      }
      sl.d_3.add(posLis);
      sl.setTag(R.id.swipe, new ValueBox(position, itemLis, posLis));
      e.add(sl);
    } else {
      ValueBox tag = (ValueBox) sl.getTag(R.id.swipe);
      tag.b.a_4 = position;
      tag.a.a = position;
      tag.c = position;
    }
  }

  final class ValueBox {
    SwipeMemory b;
    OnLayoutListener a;
    int c;

    ValueBox(int position, SwipeMemory itemListener, OnLayoutListener swipeListener) {
      this.b = itemListener;
      this.a = swipeListener;
      this.c = position;
    }
  }

  final class SwipeMemory extends SimpleSwipeListener {
    int a_4;

    SwipeMemory(int p) {
      a_4 = p;
    }

    @Override
    public final void c(SwipeLayout layout) {
      if (SwipeItemMangerImpl.this.a_4 == Attributes.Mode.b) {
        // Multiple mode tracks every position in d; single mode keeps only c.
        SwipeItemMangerImpl.this.d.remove(a_4);
      } else {
        SwipeItemMangerImpl.this.c = SwipeItemMangerImpl.this.b;
      }
    }

    @Override
    public final void a(SwipeLayout layout) {
      if (SwipeItemMangerImpl.this.a_4 == Attributes.Mode.a) {
        SwipeItemMangerImpl.this.a(layout);
      }
    }

    @Override
    public final void b(SwipeLayout layout) {
      if (SwipeItemMangerImpl.this.a_4 == Attributes.Mode.b) {
        SwipeItemMangerImpl.this.d.add(a_4);
      } else {
        SwipeItemMangerImpl.this.a(layout);
        SwipeItemMangerImpl.this.c = a_4;
      }
    }
  }

  final class OnLayoutListener implements SwipeLayout.OnLayout {
    int a;

    OnLayoutListener(int p) {
      a = p;
    }

    @Override
    public final void a(SwipeLayout sl) {
      // Row state comes from the recorded positions, not the view, so a recycled row shows its new
      // position's state.
      if (SwipeItemMangerImpl.this.b(a)) {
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
    if (a_4 == Attributes.Mode.b) {
      d.clear();
    } else {
      c = b;
    }

    for (SwipeLayout s : e) {
      s.b();
    }
  }

  public final boolean b(int position) {
    return a_4 == Attributes.Mode.b ? d.contains(position) : c == position;
  }
}
