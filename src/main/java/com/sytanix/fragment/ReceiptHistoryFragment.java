/*
 * Expense history list built on ReceiptListFragment. Overrides supply its layout and loader id 2,
 * turn off the header banner and open items in edit mode. Item clicks and the sort-options item
 * are also recorded in metrics. The options item opens SortFilterActivity for a result with a
 * slide transition, and filterList hands text to the adapter's filter.
 */
package com.sytanix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.sytanix.R;
import com.sytanix.activity.SortFilterActivity;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.NavigationService;

import javax.inject.Inject;

public class ReceiptHistoryFragment extends ReceiptListFragment {
	@Inject Metrics metrics;
	@Inject NavigationService navigationService;
	
	@Override
	public final int getLayoutResId() {
		return R.layout.receipt_history_fragment;
	}

	@Override
	public final boolean shouldOpenInEditMode() {
		return true;
	}

	@Override
	public final int getLoaderId() {
		return 2;
	}

	@Override
	public final boolean hasHeaderBanner() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// The base class handles the click first, and the metric is recorded afterwards.
		super.onItemClick(adapter, view, position, id);
		metrics.track(Metrics.Category.HISTORYLIST_EXPENSE, Metrics.Event.CLICK);
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.history_list_menu, menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.history_list_options:
			metrics.track(Metrics.Category.EXPENSELIST_SORTING, Metrics.Event.CLICK);
			// opens sort filter activity
			Activity activity = getActivity();
			Context context = navigationService.context;
			// Started on the activity rather than the fragment, so the result for request code 10
			// reaches the activity's onActivityResult.
			activity.startActivityForResult(new Intent(context, SortFilterActivity.class), 10);
			// Must follow the start call to replace the default transition for this launch.
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public final void filterList(String constraint) {
		// Android filtering runs asynchronously, so the list updates after this returns.
		adapter.getFilter().filter(constraint);
	}

	/**
	 * Static and always true, independent of any instance state.
	 */
	public static Boolean editSelected() {
		return true;
	}
}
