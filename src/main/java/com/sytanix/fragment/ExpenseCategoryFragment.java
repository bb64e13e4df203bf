/*
 * Lets the user pick an expense type from an expandable list grouped by category, and returns the
 * choice to the calling activity as its result. The injected adapter builds the groups and marks
 * the type passed in the arguments as selected. It also reports data changes and filter results
 * back through its listener, and this fragment re-expands every group after each change. When no
 * type groups exist, or a search leaves no matches, a message view takes the place of the list.
 * The emptyStateShown flag keeps the two views from being switched redundantly.
 */
package com.sytanix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.adapter.ExpenseCategoryListAdapter;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.ExpenseType;
import com.sytanix.nativeui.Keyboard;

import javax.inject.Inject;

import roboguice.inject.InjectView;

public class ExpenseCategoryFragment extends AbstractSearchFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, ExpenseCategoryListAdapter.OnExpenseCategoryListAdapterListener {

    @InjectView(R.id.list)
    private ExpandableListView list;
    @InjectView(R.id.negative_state)
    private TextView negState;
    @Inject
    AccountInfoDataService accountInfoDataService;
    @Inject
    Metrics metrics;
    @Inject
    ExpenseCategoryListAdapter adapter;

    /**
     * Records which of the two views is showing. It starts false, so the first showList call
     * changes nothing.
     */
    private boolean emptyStateShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expense_category_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Used only in the non-empty branch, where it must be non-null because containsKey is
        // called on it without a check.
        final Bundle bundle = getArguments();
        if (!accountInfoDataService.hasExpenseTypeGroups()) {
            setEmptyState(true);
        } else {
            showList();

            // Registers this fragment for the adapter's data-change and filter callbacks.
            adapter.listener = this;
            list.setAdapter(adapter);

            list.setOnGroupClickListener(this);

            list.setOnChildClickListener(this);

            if (bundle.containsKey("com.sytanix.extra.current.selected.item")) {
                Object obj = bundle.getSerializable("com.sytanix.extra.current.selected.item");

                // The instanceof check already rejects null, and any other serialized type is
                // ignored.
                if (obj != null && obj instanceof ExpenseType) {
                    adapter.selectedType = (ExpenseType) obj;
                }
            }

            // Groups are built after selectedType is set and then expanded, since an expandable
            // list starts with its groups collapsed.
            adapter.makeGroups();
            expandAllGroups();

        }
    }

    private void showList() {
        if (emptyStateShown) {
            emptyStateShown = false;
            // runOnUiThread runs the block at once when already on the UI thread, and posts it
            // otherwise.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    negState.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void setEmptyState(final boolean expenseTypesUnavailable) {
        if (!emptyStateShown) {
            emptyStateShown = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (expenseTypesUnavailable) {
                        negState.setText(R.string.sytanix_no_expense_types_available_msg);
                        metrics.track(Metrics.Category.NO_EXPENSE_TYPES, Metrics.Event.EVENT);
                    } else {
                        negState.setText(R.string.no_matches);
                    }
                    negState.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                }
            });
        }
    }

    private void expandAllGroups() {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            list.expandGroup(i);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // A null child leaves the click unhandled and the activity open.
        ExpenseType et = (ExpenseType) adapter.getChild(groupPosition, childPosition);

        if (et != null) {
            Bundle b = new Bundle();
            b.putSerializable("com.sytanix.extra.activity.result", et);

            Intent resData = new Intent();
            resData.putExtras(b);
            // The chosen type goes back as a Serializable under the activity.result key, and the
            // keyboard is hidden before finishing.
            getActivity().setResult(Activity.RESULT_OK, resData);
            Keyboard.hideActivityKeyboard(getActivity());
            getActivity().finish();

            return true;
        }
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes group clicks, so tapping a header cannot collapse its group.
        return true;
    }

    @Override
    public void applySearch(String input) {
        // Android's Filter does this work asynchronously, so the list updates after the call
        // returns.
        adapter.getFilter().filter(input);
    }

    @Override
    public void onDataSetChanged() {
        // Expanding again after a change keeps newly built groups open.
        expandAllGroups();
    }

    @Override
    public void onDataSetInvalidated() {
        expandAllGroups();
    }

    @Override
    public void onFiltered(int categoryItemsCount) {
        // Zero matches passes false, so the no-matches text appears rather than the no-types text
        // and its metrics event.
        if (categoryItemsCount == 0) {
            setEmptyState(false);
        } else {
            showList();
        }
    }
}
