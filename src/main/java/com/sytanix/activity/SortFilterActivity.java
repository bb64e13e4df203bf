package com.sytanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.sytanix.R;
import com.sytanix.fragment.SortFilterFragment;
import com.sytanix.model.ExpenseType;

import roboguice.inject.ContentView;
import roboguice.inject.InjectFragment;

/**
 * Presents the Sort and Filter UI.
 */
@ContentView(R.layout.sort_filter_layout)
public class SortFilterActivity extends BaseActivity {

    @InjectFragment(R.id.sort_filter_fragment)
    protected SortFilterFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.sort_and_filter);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The up arrow goes through onBackPressed, so the change check also runs for it.
            case android.R.id.home: onBackPressed(); break;
            default: return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // report a change when any setting differs from the saved one
        if (fragment.selectedSort != fragment.userDataService.getListSortCode()
                || fragment.selectedFilter != fragment.userDataService.getListFilterCode()
                || !fragment.expenseTypeKey.equals(fragment.userDataService.getExpenseTypeFilter())) {
            // RESULT_OK is set only when something differs from the stored values, and it must be
            // set before super.onBackPressed() finishes the activity. Otherwise the caller keeps
            // the default canceled result. expenseTypeKey must not be null here.
            fragment.getActivity().setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // result of the expense type picker
        if (requestCode == 7) {
            ExpenseType expenseType = new ExpenseType();

            switch (resultCode) {
                // A canceled picker clears the expense type with null.
                case Activity.RESULT_CANCELED:
                    fragment.applyExpenseType(null, false);
                    break;
                case 1:
                    // Result code 1 applies a fresh, empty ExpenseType instead of null.
                    fragment.applyExpenseType(expenseType, false);
                    break;
                case Activity.RESULT_OK:
                    // Only this branch reads the intent, so it must be non-null only for
                    // RESULT_OK.
                    expenseType = (ExpenseType) intent.getSerializableExtra("com.sytanix.extra.activity.result");
                    fragment.applyExpenseType(expenseType, true);
                    break;
                default:
                    break;
            }
        }
    }
}
