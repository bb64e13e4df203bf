/*
 * Shows a searchable list of locations and returns the user's pick to the hosting activity. When
 * the view is created, it seeds the adapter's network flag from connectivity. It registers an
 * observer that switches the empty-list text between an offline message and a no-matches message.
 * It then marks the argument string as the selected location and loads recent locations without
 * it. Search text goes to the adapter's filter. Tapping a value row returns the Location with
 * RESULT_OK, hides the keyboard and finishes the activity. The observer is unregistered in
 * onDestroyView.
 */
package com.sytanix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.adapter.AbstractSearchAdapter;
import com.sytanix.adapter.LocationAdapter;
import com.sytanix.dataservices.os.NetworkInfoDataService;
import com.sytanix.model.Location;
import com.sytanix.nativeui.Keyboard;

import java.io.Serializable;
import java.util.Iterator;

import javax.inject.Inject;

import roboguice.inject.InjectView;

public class LocationFragment extends AbstractSearchFragment implements AdapterView.OnItemClickListener {

	@Inject
	LocationAdapter adapter;

	@InjectView(android.R.id.empty)
	private TextView empty;

	@InjectView(android.R.id.list)
	ListView list;

	@Inject
	NetworkInfoDataService networkUtil;

	/** Set in onViewCreated and dropped with the view. */
	private DataSetObserver emptyTextObserver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.location_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();

		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setEmptyView(empty);
		// The observer reads this flag on each data change, so the empty text follows whatever
		// value the flag holds at that moment.
		adapter.networkErrorFlag.set(networkUtil.isOffline());
		emptyTextObserver = new DataSetObserver() {

			@Override
			public void onChanged() {
				super.onChanged();
				if (adapter.networkErrorFlag.get()) {
					empty.setText(R.string.sytanix_location_offline);
				} else {
					empty.setText(R.string.no_matches);
					
				}
			}

		};
		// The observer is registered before the notifyDataSetChanged below, so the empty text is
		// already set on the first load.
		adapter.registerDataSetObserver(emptyTextObserver);
		if (args.containsKey("com.sytanix.extra.current.selected.item")) {
			Serializable selected = args.getSerializable("com.sytanix.extra.current.selected.item");
			if (selected instanceof String) {
				// The selection is rebuilt from its label string alone, since the arguments carry
				// only a String.
				adapter.selectedLocation = new Location(String.valueOf(selected));
			}
		}
		// The loop below removes entries from the list returned by getRecentLocations, so that list must
		// support Iterator.remove.
		adapter.locations = adapter.database.getRecentLocations();
		// leave the currently selected location out of the suggestions
		Iterator<Location> iterator = adapter.locations.iterator();
		while (iterator.hasNext()) {
			Location location = iterator.next();
			// Matching is by label, and the loop does not break. For example, selected "Main St"
			// removes every recent entry labeled "Main St", duplicates included.
			if (adapter.hasSelectedLocation() && adapter.selectedLocation.getLabel().equals(location.getLabel())) {
				iterator.remove();
			}
		}
		adapter.items = adapter.buildItems();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onViewCreated, so a recreated view does not leave a
		// second observer on the adapter.
		adapter.unregisterDataSetObserver(emptyTextObserver);
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Only rows of view type 1 carry a Location. Null items and other row types are ignored.
		AbstractSearchAdapter.SearchListItem item = adapter.getItemAt(arg2);
		// view type 1 is a selectable value row
		if (item != null && item.getViewType() == 1) {
			Location location = (Location) item.getValue();
			Bundle data = new Bundle();
			data.putSerializable("com.sytanix.extra.activity.result", location);
			Intent intent = new Intent();
			intent.putExtras(data);
			getActivity().setResult(Activity.RESULT_OK, intent);
			Keyboard.hideActivityKeyboard(getActivity());
			getActivity().finish();
		}
	}

	@Override
	public final void applySearch(final String s) {
		adapter.getFilter().filter(s);
	}
}
