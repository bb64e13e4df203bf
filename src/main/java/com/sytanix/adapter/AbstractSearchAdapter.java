/*
 * A base adapter for searchable lists whose rows are SearchListItem objects. Each item reports its
 * view type, exposes the value it wraps, and builds or reuses its own row view. SearchItemBase
 * holds the value and the shared inflate step. GroupSearchItem is the header row of view type 0.
 * Subclasses supply the unfiltered and filtered item lists.
 */
package com.sytanix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytanix.R;

import java.util.List;

public abstract class AbstractSearchAdapter extends BaseAdapter {

	public interface SearchListItem {

		int getViewType();

		Object getValue();

		View createView(LayoutInflater inflater, View convertView, ViewGroup parent);

	}

	static abstract class SearchItemBase implements SearchListItem {

		Object value;

		protected SearchItemBase(Object value) {
			this.value = value;
		}

		/**
		 * Inflates only when there is no recycled view, so the caller must reset every field it
		 * sets on a reused view.
		 */
		protected static View inflateOrReuse(LayoutInflater inflater, View convertView, ViewGroup parent, int layoutId) {

			if (convertView == null)
				convertView = inflater.inflate(layoutId, parent, false);

			return convertView;
		}
		public final Object getValue() {
			return value;
		}
	}

	static final class GroupSearchItem extends SearchItemBase {

		GroupSearchItem(String title) {
			super(title);
		}
		public final int getViewType() {
			return 0;
		}

		public final View createView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			View view = inflateOrReuse(inflater, convertView, parent, R.layout.search_list_group_item);

			TextView textView = (TextView) view.findViewById(R.id.text1);
			// String.valueOf turns a null title into the text "null" rather than throwing.
			textView.setText(String.valueOf(value));

			return view;
		}

	}



	protected abstract List<SearchListItem> buildItems();

	protected abstract List<SearchListItem> buildFilteredItems(String filter);

}
