package com.daimajia.swipe.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public abstract class a<T> extends ArrayAdapter implements com.daimajia.swipe.c.a {
  public com.daimajia.swipe.b.a a_4;

  public a(Context context) {
    super(context, 0);
    a_4 = new com.daimajia.swipe.b.a(this);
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
