/*
 * Backs an expandable list of expense categories. makeGroups builds the full group list once
 * selectedType and the injected helpers are set. Every count, lookup and view method then reads
 * filteredGroups, which the lazily created ExpenseCategoryFilter may narrow. Both notify methods
 * also call the optional listener, so the owning screen can react to data changes.
 */
package com.sytanix.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.model.ExpenseType;
import com.sytanix.model.ExpenseTypeGroup;
import com.sytanix.util.ExpenseTypeHelper;
import com.sytanix.util.SearchHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ExpenseCategoryListAdapter extends BaseExpandableListAdapter implements
		Filterable {
	@Inject
	SearchHelper searchHelper;

	@Inject
	Context context;

	@Inject
	public ExpenseTypeHelper expenseTypeHelper;

	/**
	 * Optional callback; when it is null, notifications reach only the list's own observers.
	 */
	public OnExpenseCategoryListAdapterListener listener;

	public ExpenseType selectedType;

	/**
	 * Created on the first getFilter call and then reused.
	 */
	private Filter filter;

	public List<ExpenseTypeGroup> allGroups;

	/**
	 * Every count and lookup reads this list, not allGroups. makeGroups points both at the same
	 * list, and a null value yields zero groups.
	 */
	public List<ExpenseTypeGroup> filteredGroups;

	public static interface OnExpenseCategoryListAdapterListener {
		void onDataSetInvalidated();

		void onDataSetChanged();

		void onFiltered(int groupCount);
	};

	/**
	 * Builds the groups: first the recent group (its name is the recent label), holding the
	 * selected type and then the recently used ones, newest first; then the account's groups. The
	 * list shows all of them until a filter narrows them.
	 */
	public final void makeGroups() {
		// Copies the current choice into the helper before asking it whether a type is selected.
		expenseTypeHelper.selectedType = selectedType;
		List<ExpenseTypeGroup> groups = new ArrayList<ExpenseTypeGroup>();

		ExpenseTypeGroup recentGroup = new ExpenseTypeGroup();
		recentGroup.setName(searchHelper.getRecentLabel());
		if (expenseTypeHelper.hasSelectedType()) {
			recentGroup.addType(selectedType);
		}
		for (ExpenseType type : expenseTypeHelper.getReversedRecentTypes()) {
			recentGroup.addType(type);
		}
		// An empty recent group is left out, so the account's groups then start at position 0.
		if (!recentGroup.getTypes().isEmpty()) {
			groups.add(recentGroup);
		}

		groups.addAll(expenseTypeHelper.accountInfoDataService.getExpenseTypeGroups());

		allGroups = groups;
		filteredGroups = groups;
		// Goes through the override below, so the listener's onDataSetChanged also runs.
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		if (listener != null) {
			listener.onDataSetInvalidated();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (listener != null) {
			listener.onDataSetChanged();
		}
	}

	@Override
	public int getGroupCount() {
		return filteredGroups == null ? 0 : filteredGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Positions past the end give 0 children instead of throwing.
		if (filteredGroups != null && groupPosition < filteredGroups.size()) {
			return filteredGroups.get(groupPosition).getTypes().size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (filteredGroups != null && groupPosition < filteredGroups.size()) {
			return filteredGroups.get(groupPosition);
		}
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Relies on getGroup returning null for a position past the end, so a bad group position
		// yields null instead of an exception.
		ExpenseTypeGroup group = (ExpenseTypeGroup) getGroup(groupPosition);
		if (group != null && childPosition < group.getTypes().size()) {
			return group.getTypes().get(childPosition);
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they shift after filtering; hasStableIds reports false to
		// match.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are unique only within a group; for example, (0,2) and (1,2) both give 2.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ExpenseTypeGroup group = (ExpenseTypeGroup) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.search_list_group_item,
					parent, false);
		}

		TextView titleTv = (TextView) convertView.findViewById(R.id.text1);

		// groupPosition must be in range, because getGroup returns null otherwise.
		titleTv.setText(group.getName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ExpenseType type = (ExpenseType) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.search_list_child_item,
					parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.text1);
		ImageView recentImg = (ImageView) convertView
				.findViewById(R.id.recent_img);
		ImageView selectedChk = (ImageView) convertView
				.findViewById(R.id.selected_check);
		ImageView selectedImg = (ImageView) convertView
				.findViewById(R.id.selected_bar);

		// Text colour and all three markers are reset first, because a recycled view may still
		// carry the state of another row.
		textView.setText(type.getName());
		textView.setTextColor(ContextCompat.getColor(context, R.color.black));
		recentImg.setVisibility(View.GONE);
		selectedChk.setVisibility(View.GONE);
		selectedImg.setVisibility(View.GONE);

		ExpenseTypeGroup group = (ExpenseTypeGroup) getGroup(groupPosition);
		// A row counts as recent when its group's name equals the recent label, so any group with
		// that name gets the blue style and icon.
		if (group.getName().equals(searchHelper.getRecentLabel())) {
			recentImg.setVisibility(View.VISIBLE);
			textView.setTextColor(ContextCompat.getColor(context,
					R.color.sytanix_blue));
		}

		// Matching is by key, not by identity, so the selected type gets a check both in the
		// recent group and in its account group.
		boolean isChecked = type != null && selectedType != null
				&& type.getKey().equals(selectedType.getKey());
		if (isChecked) {
			selectedChk.setVisibility(View.VISIBLE);
			// The bar shows only in group 0. When the recent group exists, it is group 0 and holds
			// the selected type first.
			selectedImg.setVisibility((groupPosition == 0 ? View.VISIBLE
					: View.GONE));
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ExpenseCategoryFilter(this);
		}
		return filter;
	}

}
