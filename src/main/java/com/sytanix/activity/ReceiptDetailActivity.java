/*
 * Shows one expense supplied by the caller and reports its image orientation back when the user
 * leaves. On every start the expense is taken from the launching intent and pushed into the
 * fragment. onResume sends the user to the insufficient-permissions screen whenever storage write
 * access is missing.
 */
package com.sytanix.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.sytanix.R;
import com.sytanix.fragment.ReceiptDetailFragment;
import com.sytanix.model.Expense;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.util.IPermissionManager;

import javax.inject.Inject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectFragment;

@ContentView(R.layout.receipt_detail_layout)
public class ReceiptDetailActivity extends BaseActivity {

    @InjectFragment(R.id.receipt_detail_fragment)
    protected ReceiptDetailFragment fragment;

    @Inject
    NavigationService navigationService;

    @Inject
    IPermissionManager permissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // hand the possibly changed image orientation back to the caller
        Intent intent = new Intent();
        intent.putExtra("com.sytanix.extra.expense.image.orientation", fragment.expense.getImageOrientation());
        // The result must be set before super.onBackPressed finishes the activity;
        // EditReceiptDetailActivity reads this key for request code 5.
        fragment.getActivity().setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Expense expense = getIntent().getParcelableExtra("com.sytanix.extra.expense.fullinstance");
        if (expense != null) {
            fragment.setExpense(expense);
        } else {
            // A missing expense is treated as a caller error and stops the start instead of
            // showing an empty screen.
            throw new IllegalArgumentException("Caller should always pass full expense, as an extra, named com.sytanix.extra.expense.fullinstance");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (permissionManager.askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != IPermissionManager.PERMISSION_GRANT_YES) {
            // Finishing after the redirect keeps this screen off the back stack while the
            // permission is missing.
            navigationService.openInsufficientPermissions();
            finish();
        }
    }
}
