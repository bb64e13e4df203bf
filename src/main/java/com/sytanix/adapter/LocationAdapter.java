/*
 * Backs a searchable location list with selected, recent and results sections. The filter's
 * background pass first builds local prefix matches from selectedLocation and locations. When
 * online and the query is non-empty, it then asks the ExpenseApi searchLocations service and
 * appends remote locations whose labels are not already listed. networkErrorFlag records whether
 * the last pass was offline or hit an IOException. publishResults swaps items and notifies the
 * list.
 */
package com.sytanix.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.api.ApiClient;
import com.sytanix.api.ExpenseApi;
import com.sytanix.dataservices.os.NetworkInfoDataService;
import com.sytanix.db.SytaNixDatabase;
import com.sytanix.model.Location;
import com.sytanix.util.SearchHelper;
import com.sytanix.util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import roboguice.util.Ln;
import roboguice.util.Strings;

public class LocationAdapter extends AbstractSearchAdapter implements Filterable {

	@Inject
	public SytaNixDatabase database;

	@Inject
	Context context;

	@Inject
	SearchHelper searchHelper;

	@Inject
	ApiClient apiClient;

	@Inject
	NetworkInfoDataService networkUtil;

	public List<Location> locations;

	public Location selectedLocation;

	private Filter filter;

	/**
	 * Atomic because the filter thread writes it while other code may read it. It is reset at the
	 * start of each pass and set only when offline or on an IOException.
	 */
	public final AtomicBoolean networkErrorFlag = new AtomicBoolean();

	@Inject
	public LocationAdapter() {
		networkErrorFlag.set(false);
	}

	/**
	 * The rows shown; a null value gives a count of 0. Unlike in the currency adapter, filtering
	 * does not read this field.
	 */
	public List<SearchListItem> items;

	public Object getItem(int position) {
		return getItemAt(position);
	}

	public int getCount() {
		return items != null ? items.size() : 0;
	}

	public final SearchListItem getItemAt(int position) {
		return items.get(position);
	}

	/** @see android.widget.Adapter#getItemId(int) */
	public long getItemId(int position) {
		return position;
	}

	/** @see android.widget.Adapter#getViewTypeCount() */
	
	public int getViewTypeCount() {
		return 2;
	}

	/** @see android.widget.Adapter#getItemViewType(int) */
	
	public int getItemViewType(int position) {
		return getItemAt(position).getViewType();
	}

	/** @see android.widget.Adapter#getView(int, View, ViewGroup) */
	
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchListItem item = getItemAt(position);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = item.createView(inflater, convertView, parent);

		if (item.getViewType() == 1) {
			Location location = (Location) item.getValue();

			TextView textView = (TextView) view.findViewById(R.id.text1);
			ImageView recentImg = (ImageView) view.findViewById(R.id.recent_img);
			ImageView selectedChk = (ImageView) view.findViewById(R.id.selected_check);
			ImageView selectedImg = (ImageView) view.findViewById(R.id.selected_bar);

			textView.setText(location.getLabel());
			// Colour and markers are reset, because a recycled view may still show another
			// location's state.
			textView.setTextColor(ContextCompat.getColor(context, R.color.black));

			recentImg.setVisibility(View.GONE);
			selectedChk.setVisibility(View.GONE);
			selectedImg.setVisibility(View.GONE);

			boolean hasLocations = hasLocations();
			// A location counts as recent when its label matches one in locations. A selected
			// location that is also recent gets both the blue style and the selection marks.
			boolean isRecent = hasLocations && containsLocation(locations, location);
			if (isRecent) {
				textView.setTextColor(ContextCompat.getColor(context, R.color.sytanix_blue));
				recentImg.setVisibility(View.VISIBLE);
			}

			if (isSelected(location)) {
				selectedChk.setVisibility(View.VISIBLE);
				selectedImg.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	/**
	 * Null-safe on both arguments, and stops at the first matching label.
	 */
	private boolean containsLocation(List<Location> recentLocations, Location location) {
		boolean containsLocation = false;
		if (location != null && recentLocations != null) {
			for (Location item : recentLocations) {
				if (location.getLabel().equals(item.getLabel())) {
					containsLocation = true;
					break;
				}
			}
		}
		return containsLocation;
	}

	private boolean isSelected(final Location location) {
		return location != null && selectedLocation != null && location.getLabel().equals(selectedLocation.getLabel());
	}

	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				
				protected final void publishResults(CharSequence constraint, FilterResults results) {
					// An empty list rather than null keeps getCount at 0.
					if (results.count > 0)
						items = ((List<SearchListItem>) results.values);
					else
						items = Collections.emptyList();
					notifyDataSetChanged();
				}

				
				protected final FilterResults performFiltering(CharSequence constraint) {

					FilterResults results = new FilterResults();
					results.count = 0;
					// Cleared first, so the flag reflects only this pass.
					networkErrorFlag.set(false);
					// Temp set for checking duplicates
					Set<String> s = new HashSet<String>();
					List<SearchListItem> temp = new ArrayList<SearchListItem>();
					// Local matching uses the lowercased text, but the server receives the query
					// in its original case.
					String lowerCaseConstraint = constraint.toString().toLowerCase(Locale.getDefault());
					temp.addAll(buildFilteredItems(lowerCaseConstraint));

					for (SearchListItem item : temp) {
						if (item.getViewType() == 1) { // location
							Location location = (Location) item.getValue();
							if (location != null) {
								s.add(location.getLabel());
							}
						}
					}
					// Local rows are published first, so they survive when the network step is
					// skipped or fails.
					synchronized (this) {
						results.values = temp;
						results.count = temp.size();
					}

					// When offline, the pass keeps only local rows and raises the flag.
					if (networkUtil.isOffline()) {
						networkErrorFlag.set(true);
					} else {
						if (!Strings.isEmpty(constraint)) {
							try {
								String query = constraint.toString();
								List<Location> loc;
								if (query != null && query.length() > 0) {
									// A synchronous call on the filter thread. The returned list
									// is edited in place below, so it must support removal.
									loc = apiClient.serviceGenerator.createService(ExpenseApi.class,
											apiClient.xauthenticatedRequestInterceptor).searchLocations(query);
								} else {
									loc = Collections.emptyList();
								}
								Iterator<Location> it = loc.iterator();

								while (it.hasNext()) {
									Location locNameTemp = it.next();
									if (s.contains(locNameTemp.getLabel())) {
										it.remove();
									}
								}

								// The results header is added only if something remains after
								// duplicates are dropped.
								if (!loc.isEmpty()) {
									temp.add(new GroupSearchItem(searchHelper.getResultsLabel()));
								}

								for (Location location : loc) {
									temp.add(new LocationItem(location));
								}

								synchronized (this) {
									results.count = temp.size();
									results.values = temp;
								}

							} catch (IOException e) {
								// A network IOException raises the flag. Any other exception is
								// only logged. In both cases the local rows set earlier are
								// returned.
								Ln.e(e, "GetLocation: ");
								networkErrorFlag.set(true);
							} catch (Exception e) {
								Ln.e(e, "GetLocation: ");
							}

						}
					}
					return results;
				}

			};
		}
		return filter;
	}

	public final List<SearchListItem> buildItems() {

		List<SearchListItem> items = new ArrayList<SearchListItem>();

		if (hasSelectedLocation()) {
			// add selected Group
			items.add(new GroupSearchItem(searchHelper.getSelectedLocationLabel()));
			items.add(new LocationItem(selectedLocation));
		}

		if (hasLocations()) {
			// add recent Group
			items.add(new GroupSearchItem(searchHelper.getRecentLabel()));
			for (Location location : locations) {
				items.add(new LocationItem(location));
			}
		}

		return items;
	}

	public final List<SearchListItem> buildFilteredItems(String filter) {

		List<SearchListItem> items = new ArrayList<SearchListItem>();

		// Matching is by prefix: "par" matches "Paris" but not "Nice, Paris".
		boolean isSelected = hasSelectedLocation() && selectedLocation.getLabel().toLowerCase(Locale.getDefault()).startsWith(filter);
		if (isSelected) {
			// add selected Group
			items.add(new GroupSearchItem(searchHelper.getSelectedLocationLabel()));
			items.add(new LocationItem(selectedLocation));
		}

		// The recent header appears only when at least one label starts with the filter, so no
		// empty recent section is shown.
		boolean hasMatch = hasMatchingLocation(filter);
		if (hasMatch) {
			// add recent Group
			items.add(new GroupSearchItem(searchHelper.getRecentLabel()));
			for (Location location : locations) {
				if (location.getLabel().toLowerCase(Locale.getDefault()).startsWith(filter)) {
					items.add(new LocationItem(location));
				}
			}
		}
		return items;
	}

	private boolean hasLocations() {
		return locations != null && !locations.isEmpty();
	}

	public final boolean hasSelectedLocation() {
		// A selected location counts only if it has a non-empty label.
		return selectedLocation != null && StringHelper.isNotNullOrEmpty(selectedLocation.getLabel());
	}

	private boolean hasMatchingLocation(String filter) {
		if (hasLocations()) {
			for (Location location : locations) {
				if (location.getLabel().toLowerCase(Locale.getDefault()).startsWith(filter)) {
					return true;
				}
			}
		}
		return false;
	}

	static final class LocationItem extends SearchItemBase {

		public LocationItem(Location value) {
			super(value);
		}

		public final int getViewType() {
			// View type 1 is what getView checks before applying the recent and selected markers.
			return 1; // location
		}

		public final View createView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			return inflateOrReuse(inflater, convertView, parent, R.layout.search_list_child_item);
		}

	}

}
