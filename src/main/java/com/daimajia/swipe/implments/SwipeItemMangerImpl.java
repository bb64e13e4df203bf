/*
 * Remembers which list rows are swiped open and reapplies that state when a row's SwipeLayout is
 * laid out, because row views are reused for other positions. bind attaches a SwipeMemory listener
 * and an OnLayoutListener to each view once, keeps both in a ValueBox tag, and on later binds only
 * rewrites their position. SwipeMemory writes the shared open state as rows open and close, and
 * OnLayoutListener reads it back through isOpen. Single mode keeps one position in mOpenPosition,
 * while multiple mode keeps a set in mOpenPositions.
 */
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
  public final int INVALID_POSITION;
  protected int mOpenPosition;
  protected Set<Integer> mOpenPositions;
  protected Set<SwipeLayout> mShownLayouts;

  int mode;
  protected SwipeAdapterInterface swipeAdapterInterface;

  public SwipeItemMangerImpl(SwipeAdapterInterface adapterInterface) {
    // In single mode mOpenPosition records the one active position; -1 (INVALID_POSITION) means
    // none.
    mode = Attributes.Mode.Single;
    INVALID_POSITION = -1;
    mOpenPosition = INVALID_POSITION;
    mOpenPositions = new HashSet<>();
    mShownLayouts = new HashSet<>();

    if (adapterInterface == null) {
      throw new IllegalArgumentException("SwipeAdapterInterface can not be null");
    }

    this.swipeAdapterInterface = adapterInterface;
  }

  public final void setMode(int mode) {
    this.mode = mode;
    // Open state recorded under the old mode is discarded, so isOpen starts with nothing open
    // under the new mode.
    mOpenPositions.clear();
    mShownLayouts.clear();
    mOpenPosition = INVALID_POSITION;
  }

  public final void bind(View v, int position) {
    // The row view must contain a SwipeLayout with id R.id.swipe, and the same id also keys the
    // tag used below.
    SwipeLayout sl = (SwipeLayout) v.findViewById(R.id.swipe);
    if (sl == null) {
      throw new IllegalStateException("can not find SwipeLayout in target view");
    }
    // A null tag means this SwipeLayout has never been bound, so listeners are added only once per
    // view instance.
    if (sl.getTag(R.id.swipe) == null) {
      OnLayoutListener posLis = new OnLayoutListener(position);
      SwipeMemory itemLis = new SwipeMemory(position);
      sl.addSwipeListener(itemLis);
      if (sl.mOnLayoutListeners == null) {
        sl.mOnLayoutListeners = new ArrayList<>();
      }
      sl.mOnLayoutListeners.add(posLis);
      sl.setTag(R.id.swipe, new ValueBox(position, itemLis, posLis));
      mShownLayouts.add(sl);
    } else {
      // A reused view keeps its listeners and only their position changes: a view first bound at 3
      // and now shown at 10 reports opens and closes for 10.
      ValueBox tag = (ValueBox) sl.getTag(R.id.swipe);
      tag.swipeMemory.position = position;
      tag.onLayoutListener.position = position;
      tag.position = position;
    }
  }

  final class ValueBox {
    SwipeMemory swipeMemory;
    OnLayoutListener onLayoutListener;
    int position;

    ValueBox(int position, SwipeMemory swipeMemory, OnLayoutListener onLayoutListener) {
      this.swipeMemory = swipeMemory;
      this.onLayoutListener = onLayoutListener;
      this.position = position;
    }
  }

  final class SwipeMemory extends SimpleSwipeListener {
    int position;

    SwipeMemory(int p) {
      position = p;
    }

    @Override
    public final void onClose(SwipeLayout layout) {
      if (mode == Attributes.Mode.Multiple) {
        // Multiple mode tracks every position in mOpenPositions; single mode keeps only
        // mOpenPosition.
        mOpenPositions.remove(position);
      } else {
        mOpenPosition = INVALID_POSITION;
      }
    }

    @Override
    public final void onStartOpen(SwipeLayout layout) {
      if (mode == Attributes.Mode.Single) {
        closeAllExcept(layout);
      }
    }

    @Override
    public final void onOpen(SwipeLayout layout) {
      if (mode == Attributes.Mode.Multiple) {
        mOpenPositions.add(position);
      } else {
        // When the row finishes opening, other rows are closed again and this row replaces any
        // earlier single open position.
        closeAllExcept(layout);
        mOpenPosition = position;
      }
    }
  }

  final class OnLayoutListener implements SwipeLayout.OnLayout {
    int position;

    OnLayoutListener(int p) {
      position = p;
    }

    @Override
    public final void onLayout(SwipeLayout sl) {
      // Each layout reapplies the recorded state, so a recycled view shows its current row's state
      // instead of the previous row's.
      if (isOpen(position)) {
        sl.open(false, false);
      } else {
        sl.close(false, false);
      }
    }
  }

  public final void closeAllExcept(SwipeLayout layout) {
    // Views are compared by identity, and only views registered by bind are visited.
    for (SwipeLayout s : mShownLayouts) {
      if (s != layout)
        s.close();
    }
  }

  public final void closeAllItems() {
    // The recorded state is cleared first, then every registered view is closed.
    if (mode == Attributes.Mode.Multiple) {
      mOpenPositions.clear();
    } else {
      mOpenPosition = INVALID_POSITION;
    }

    for (SwipeLayout s : mShownLayouts) {
      s.close();
    }
  }

  public final boolean isOpen(int position) {
    // In single mode with mOpenPosition 4, isOpen(4) is true and isOpen(5) is false, and
    // INVALID_POSITION -1 matches no real row.
    return mode == Attributes.Mode.Multiple ? mOpenPositions.contains(position) : mOpenPosition == position;
  }
}
