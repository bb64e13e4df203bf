/*
 * Shows a searchable list of currencies and returns the user's pick to the hosting activity. When
 * the view is created, it looks up the already selected currency by the display string in the
 * arguments. It then fills the adapter with recent currencies, leaves that selection out, and
 * rebuilds the rows. Search text goes to the adapter's filter. Tapping a value row either reports
 * result code 1 for the current selection or returns the tapped currency with RESULT_OK, then
 * hides the keyboard and finishes the activity.
 */
package com.sytanix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.adapter.AbstractSearchAdapter;
import com.sytanix.adapter.ExpenseCurrencyAdapter;
import com.sytanix.model.ExpenseCurrency;
import com.sytanix.nativeui.Keyboard;
import com.sytanix.util.ExpenseCurrencyHelper;

import java.io.Serializable;
import java.util.ArrayList;

import javax.inject.Inject;

import roboguice.inject.InjectView;

public class ExpenseCurrencyFragment extends AbstractSearchFragment implements AdapterView.OnItemClickListener {

	@InjectView(R.id.currency_list)
	ListView list;

	@InjectView(R.id.negative_state_message)
	TextView negativeState;

	@Inject
	ExpenseCurrencyAdapter currencyAdapter;

	@Inject
	Keyboard keyboard;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.currency_suggestion_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		list.setAdapter(currencyAdapter);
		list.setOnItemClickListener(this);
		list.setEmptyView(negativeState);
		// The argument holds the display string of the currency already chosen. It is compared
		// with each loaded currency's display string, built with the helper's resources.
		if (args.containsKey("com.sytanix.extra.current.selected.item")) {
			Serializable selected = args.getSerializable("com.sytanix.extra.current.selected.item");
			if (selected instanceof String) {
				String displayString = (String) selected;
				if (!TextUtils.isEmpty(displayString)) {
					// find the currency whose display string matches the current selection
					ExpenseCurrencyHelper currencyHelper = currencyAdapter.currencyHelper;
					ExpenseCurrency match = null;
					for (ExpenseCurrency currency : currencyHelper.loadAllCurrencies()) {
						if (currency.getDisplayString(currencyHelper.res).equals(displayString)) {
							match = currency;
							break;
						}
					}
					// Example: if the argument equals the display string of the second loaded
					// currency, the loop stops there and that currency is selected. If nothing
					// matches, null is stored.
					currencyAdapter.selectedCurrency = match;
				}
			}
		}
		// Order matters here: fill the list, remove the selection from it, build rows from the
		// reduced list, then notify so the ListView redraws.
		currencyAdapter.currencies = new ArrayList<>();
		currencyAdapter.currencies.addAll(currencyAdapter.currencyHelper.getRecentCurrencies());
		currencyAdapter.removeSelectedFromList();
		currencyAdapter.items = currencyAdapter.buildItems();
		currencyAdapter.notifyDataSetChanged();
	}

	@Override
	public final void applySearch(final String s) {
		currencyAdapter.getFilter().filter(s);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		// arg2 is the tapped position. A null item or a row of any other view type is ignored, and
		// the activity stays open.
		AbstractSearchAdapter.SearchListItem item = currencyAdapter.getItemAt(arg2);
		// view type 1 is a selectable value row
		if (item != null && item.getViewType() == 1) {
			ExpenseCurrency currency = (ExpenseCurrency) item.getValue();
			boolean isCurrentSelected = false;
			Bundle args = getArguments();
			String currentSelected;
			if (args.containsKey("com.sytanix.extra.current.selected.item")) {
				currentSelected = (String) args.getSerializable("com.sytanix.extra.current.selected.item");
				if (currency != null && !TextUtils.isEmpty(currentSelected)) {
					// This is the same comparison as in onViewCreated, but it builds the display
					// string with the fragment's resources.
					isCurrentSelected = currentSelected.equals(currency.getDisplayString(getResources()));
				}
			}
			if (isCurrentSelected) {
				// Picking the currency that is already selected sets result code 1 and sends no
				// data back.
				getActivity().setResult(1);
			} else {
				Bundle data = new Bundle();
				data.putSerializable("com.sytanix.extra.activity.result", currency);
				Intent intent = new Intent();
				intent.putExtras(data);
				getActivity().setResult(Activity.RESULT_OK, intent);
			}
			Keyboard.hideActivityKeyboard(getActivity());
			getActivity().finish();
		}
	}
}
