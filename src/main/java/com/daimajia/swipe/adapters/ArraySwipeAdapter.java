package com.daimajia.swipe.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.daimajia.swipe.implments.SwipeItemMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;

public abstract class ArraySwipeAdapter<T> extends ArrayAdapter implements SwipeAdapterInterface {
  public SwipeItemMangerImpl a_4;

  public ArraySwipeAdapter(Context context) {
    super(context, 0);
    a_4 = new SwipeItemMangerImpl(this);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = super.getView(position, convertView, parent);
    // Every row, recycled or new, goes to the helper so its stored position stays current.
    a(position, v);
    return v;
  }

  public final void a(int position, View v) {
    a_4.a(v, position);
  }
}
