/*
 * Renders each item into a single TextView inflated from the given layout and reuses recycled
 * views; filtering comes from ArrayAdapter.
 */
package com.sytanix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sytanix.view.editor.SuggestionEditor;

/** Adapter showing {@code SuggestionEditor} items by their dialog string */
public final class SuggestionAdapter extends ArrayAdapter<SuggestionEditor.SuggestionEditorInterface>
        implements Filterable {

    private int layoutResId;
    private Context context;

    protected SuggestionAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout's root view must be a TextView, since both recycled and newly inflated views
        // are cast to it.
        TextView view = (TextView)convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = (TextView)inflater.inflate(layoutResId, parent, false);
        }

        // The text is rebuilt on every bind, so a recycled view never keeps an earlier item's
        // label.
        view.setText(getItem(position).getDialogString(context.getResources()));

        return view;
    }
}
