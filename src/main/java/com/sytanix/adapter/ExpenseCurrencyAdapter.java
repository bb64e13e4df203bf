/*
 * Backs a searchable currency list with up to three sections: the selected currency, the recent
 * currencies, and a results section of whatever excludeCurrencies leaves. buildAllItems makes the
 * unfiltered rows. The filter's background pass rebuilds rows from buildFilteredItems plus
 * matching results, then publishResults swaps items and notifies. getView draws headers through
 * GroupSearchItem and marks currency rows as recent or selected by comparing display strings.
 */
package com.sytanix.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.model.ExpenseCurrency;
import com.sytanix.util.ExpenseCurrencyHelper;
import com.sytanix.util.SearchHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class ExpenseCurrencyAdapter extends AbstractSearchAdapter implements Filterable {

	@Inject
	Resources res;

	@Inject
	Context context;

	@Inject
	SearchHelper searchHelper;
	
	@Inject
	public ExpenseCurrencyHelper currencyHelper;

	/**
	 * The recent currencies. buildItems lists them under the recent label, and
	 * removeSelectedFromList strips the selected one out.
	 */
	public List<ExpenseCurrency> currencies;

	public ExpenseCurrency selectedCurrency;

	private Filter filter;

	/**
	 * The rows shown; a null value gives a count of 0. performFiltering produces no rows while
	 * this is null, so it must be set before the first filter pass.
	 */
	public List<SearchListItem> items;

	public Object getItem(int position) {
		return getItemAt(position);
	}

	public int getCount() {
		return items != null ? items.size() : 0;
	}

	/**
	 * Unlike getCount, this has no null or range check; any bad position throws.
	 */
	public final SearchListItem getItemAt(int position) {
		return items.get(position);
	}

	/** @see android.widget.Adapter#getItemId(int) */
	public long getItemId(int position) {
		return position;
	}

	/** @see android.widget.Adapter#getView(int, View, ViewGroup) */

	public View getView(int position, View convertView, ViewGroup parent) {
		SearchListItem item = getItemAt(position);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = item.createView(inflater, convertView, parent);

		// Only currency rows (type 1) carry state; group headers are fully drawn by createView.
		if (item.getViewType() == 1) {
			ExpenseCurrency currency = (ExpenseCurrency) item.getValue();

			TextView textView = (TextView) view.findViewById(R.id.text1);
			ImageView recentImg = (ImageView) view.findViewById(R.id.recent_img);
			ImageView selectedChk = (ImageView) view.findViewById(R.id.selected_check);
			ImageView selectedImg = (ImageView) view.findViewById(R.id.selected_bar);

			textView.setText(currency.getDialogString(res));
			textView.setTextColor(ContextCompat.getColor(context, R.color.black));

			// Every marker is hidden first, because a recycled view may still show another
			// currency's state.
			recentImg.setVisibility(View.GONE);
			selectedChk.setVisibility(View.GONE);
			selectedImg.setVisibility(View.GONE);

			boolean hasCurrencies = ExpenseCurrencyHelper.hasCurrencies(currencies);
			// Recency is checked against currencyHelper.getRecentCurrencies, not against the
			// currencies field. That check runs only when currencies is non-empty.
			boolean isRecent = hasCurrencies &&containsCurrency(currencyHelper.getRecentCurrencies(), currency);
			// A currency that is both recent and selected gets only the selection marks, not the
			// blue recent style.
			if (isRecent && !isSelected(currency)) {
				textView.setTextColor(ContextCompat.getColor(context, R.color.sytanix_blue));
				recentImg.setVisibility(View.VISIBLE);
			}

			if (isSelected(currency)) {
				selectedChk.setVisibility(View.VISIBLE);
				selectedImg.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	private boolean containsCurrency(List<ExpenseCurrency> currencies, ExpenseCurrency currency) {
		for (ExpenseCurrency item : currencies) {
			// Equality is by display string, so two currencies with the same display text count as
			// one.
			if (item.getDisplayString(res).equals(currency.getDisplayString(res))) {
				return true;
			}
		}
		return false;
	}

	private boolean isSelected(ExpenseCurrency currency) {
		return currency != null && selectedCurrency != null && currency.getDisplayString(res).equals(selectedCurrency.getDisplayString(res));
	}

	/** @see android.widget.Adapter#getItemViewType(int) */
	
	public int getItemViewType(int position) {
		return items.get(position).getViewType();
	}

	/** @see android.widget.Adapter#getViewTypeCount() */
	
	public int getViewTypeCount() {
		// Matches the two view types: 0 for group headers, 1 for currency rows.
		return 2;
	}

	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				
				protected final FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					// No rows leads publishResults to install an empty list.
					if (items == null) {
						synchronized (this) {
							results.count = 0;
							results.values = null;
						}
					} else {
						if (TextUtils.isEmpty(constraint)) {
							synchronized (this) {
								// An empty constraint restores the full list. buildAllItems runs
								// twice here, so the count and the values come from separate
								// builds.
								results.count = buildAllItems().size();
								results.values = buildAllItems();
							}
						} else {
							results.count = 0;
							ArrayList<SearchListItem> itemList = new ArrayList<SearchListItem>();
							// Lowercased once with the default locale. Every comparison below
							// lowercases the dialog string the same way and tests substring
							// containment; for example, "EU" becomes "eu" and matches any dialog
							// string containing "eu".
							String lowerCaseConstraint = constraint.toString().toLowerCase(Locale.getDefault());
							ArrayList<SearchListItem> temp = new ArrayList<SearchListItem>();
							temp.addAll(buildFilteredItems(lowerCaseConstraint));

							// Candidates are the recent plus selected currencies that contain the
							// text, narrowed by excludeCurrencies. The results header is added
							// only if containsCurrencyMatching finds one, and each currency is
							// checked again before its row is added.
							List<ExpenseCurrency> filtered = filterCurrencies(lowerCaseConstraint);

							List<ExpenseCurrency> resultCurrencies = currencyHelper.excludeCurrencies(filtered);
							boolean hasMatch = currencyHelper.containsCurrencyMatching(resultCurrencies, lowerCaseConstraint);
							if (hasMatch) {
								temp.add(new GroupSearchItem(searchHelper.getResultsLabel()));

								for (ExpenseCurrency currency : resultCurrencies) {
									if (currency.getDialogString(res).toLowerCase(Locale.getDefault()).contains(lowerCaseConstraint)) {
										CurrencyItem childItem = new CurrencyItem(currency);
										temp.add(childItem);
									}
								}
							}
							itemList.addAll(temp);
							synchronized (this) {
								results.values = itemList;
								results.count = itemList.size();
							}
						}
					}
					return results;
				}

				protected final void publishResults(CharSequence constraint, FilterResults results) {
					// An empty list, rather than null, keeps getCount at 0 while letting later
					// filter passes still run.
					if (results.count > 0)
						items = ((List<SearchListItem>) results.values);
					else
						items = Collections.emptyList();
					notifyDataSetChanged();
				}
			};
		}

		return filter;
	}

	public final List<SearchListItem> buildItems() {
		List<SearchListItem> items = new ArrayList<SearchListItem>();

		// The selected section comes first and appears only when the selected currency has a
		// non-empty display string.
		if (hasSelectedCurrency()) {
			// add selected Group
			items.add(new GroupSearchItem(searchHelper.getSelectedCurrencyLabel()));
			items.add(new CurrencyItem(selectedCurrency));
		}

		// The recent section lists currencies as they are, so the selected currency appears here
		// too unless removeSelectedFromList ran first.
		if (ExpenseCurrencyHelper.hasCurrencies(currencies)) {
			// add recent Group
			items.add(new GroupSearchItem(searchHelper.getRecentLabel()));
			for (ExpenseCurrency currency : currencies) {
				items.add(new CurrencyItem(currency));
			}
		}

		return items;
	}

	protected final List<SearchListItem> buildFilteredItems(String filter) {
		List<SearchListItem> items = new ArrayList<SearchListItem>();
		if (hasSelectedCurrency()) {
			List<ExpenseCurrency> selected = Arrays.asList(selectedCurrency);
			// The header depends on containsCurrencyMatching, while the row below tests the dialog
			// string itself; the two tests are separate.
			if (currencyHelper.containsCurrencyMatching(selected, filter)) {
				items.add(new GroupSearchItem(searchHelper.getSelectedCurrencyLabel()));
				if (selectedCurrency.getDialogString(res).toLowerCase(Locale.getDefault()).contains(filter)) {
					items.add(new CurrencyItem(selectedCurrency));
				}
			}
		}

		// The recent header is added only when some recent currency matches, so a filter never
		// yields an empty recent section.
		boolean hasMatch = currencyHelper.containsCurrencyMatching(currencies, filter);
		if (hasMatch) {
			// add recent Group
			items.add(new GroupSearchItem(searchHelper.getRecentLabel()));
			for (ExpenseCurrency currency : currencies) {
				if (currency.getDialogString(res).toLowerCase(Locale.getDefault()).contains(filter)) {
					items.add(new CurrencyItem(currency));
				}
			}
		}
		return items;
	}

	static final class CurrencyItem extends SearchItemBase {

		public CurrencyItem(ExpenseCurrency value) {
			super(value);
		}

		public final int getViewType() {
			return 1; // currency
		}

		public final View createView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			return inflateOrReuse(inflater, convertView, parent, R.layout.search_list_child_item);
		}

	}

	public final List<SearchListItem> buildAllItems() {
		List<SearchListItem> items = new ArrayList<SearchListItem>();
		items.addAll(this.buildItems());

		// The results section is drawn from recent plus selected, after excludeCurrencies; its
		// header appears only when something remains.
		List<ExpenseCurrency> resultCurrencies = currencyHelper.excludeCurrencies(allCurrencies());

		if (!resultCurrencies.isEmpty()) {
			items.add(new GroupSearchItem(searchHelper.getResultsLabel()));
			for (ExpenseCurrency currency : resultCurrencies) {
				CurrencyItem childItem = new CurrencyItem(currency);
				items.add(childItem);
			}
		}
		return items;
	}

	private List<ExpenseCurrency> allCurrencies() {
		List<ExpenseCurrency> items = new ArrayList<ExpenseCurrency>();
		// currencies must be non-null here; the selected currency, if any, is appended last.
		items.addAll(currencies);
		if (hasSelectedCurrency()) {
			items.add(selectedCurrency);
		}
		return items;
	}

	private List<ExpenseCurrency> filterCurrencies(final String lowerCaseConstraint) {
		List<ExpenseCurrency> filtered = new ArrayList<ExpenseCurrency>();
		for (ExpenseCurrency currency : allCurrencies()) {
			if (currency.getDialogString(res).toLowerCase(Locale.getDefault()).contains(lowerCaseConstraint)) {
				filtered.add(currency);
			}
		}
		return filtered;
	}

	private boolean hasSelectedCurrency() {
		// A selected currency counts only if it is non-null and its display string is non-empty.
		return selectedCurrency != null && !TextUtils.isEmpty(selectedCurrency.getDisplayString(res));
	}

	public final void removeSelectedFromList() {
		if (hasSelectedCurrency()) {

			// Removes every entry whose display string equals the selected one, so duplicates all
			// go; currencies must support iterator removal.
			Iterator<ExpenseCurrency> it = currencies.iterator();
			while (it.hasNext()) {
				ExpenseCurrency element = it.next();
				if (selectedCurrency.getDisplayString(res).equals(element.getDisplayString(res))) {
					it.remove();
				}
			}
		}
	}
}
