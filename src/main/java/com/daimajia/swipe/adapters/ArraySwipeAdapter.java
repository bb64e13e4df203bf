/*
 * Wraps an ArrayAdapter so every row view it returns is passed to a SwipeItemMangerImpl, which
 * tracks which rows are swiped open.
 */
package com.daimajia.swipe.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.daimajia.swipe.implments.SwipeItemMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;

public abstract class ArraySwipeAdapter<T> extends ArrayAdapter implements SwipeAdapterInterface {
  public SwipeItemMangerImpl mItemManger;

  public ArraySwipeAdapter(Context context) {
    super(context, 0);
    mItemManger = new SwipeItemMangerImpl(this);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = super.getView(position, convertView, parent);
    // This runs on recycled views too, so the listeners already on a reused view are moved to the
    // new position.
    bindSwipeLayout(position, v);
    return v;
  }

  public final void bindSwipeLayout(int position, View v) {
    mItemManger.bind(v, position);
  }
}
