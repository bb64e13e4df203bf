/*
 * Hosts the expense edit fragment and routes the options menu, the back key and the results of
 * launched screens to it. Each time the menu is built, its visible actions and the action bar
 * title are worked out from the fragment's current expense and the helper's rules. Every selected
 * menu item is handed straight to the fragment. Results are matched by request code, unpacked from
 * their extras and passed to the matching fragment setter.
 */
package com.sytanix.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.sytanix.R;
import com.sytanix.fragment.EditReceiptDetailFragment;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseCurrency;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.model.ExpenseType;
import com.sytanix.model.ExpensesHelper;
import com.sytanix.model.Location;

import javax.inject.Inject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectFragment;

@ContentView(R.layout.edit_receipt_detail_layout)
public class EditReceiptDetailActivity extends BaseActivity {


    /**
     * Set by injection or, if still null when a fragment attaches, by onAttachFragment; every
     * override below uses it without a null check.
     */
    @InjectFragment(R.id.edit_receipt_fragment)
    protected EditReceiptDetailFragment receiptFragment;

    @Inject
    ExpensesHelper expensesHelper;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.edit_receipt_detail_menu, menu);

        // The fragment may not hold an expense yet; a null receipt hides both actions and blanks
        // the title.
        Expense receipt = receiptFragment.getReceipt();

        // Enabled and visible are set together, so a disallowed action is removed from the menu
        // rather than shown greyed out.
        Boolean canExport = receipt != null && expensesHelper.shouldEnableExportOption(receipt);
        menu.findItem(R.id.receipt_detail_export).setEnabled(canExport).setVisible(canExport);

        Boolean canDelete = receipt != null && expensesHelper.shouldEnableDeleteOption(receipt);
        menu.findItem(R.id.receipt_detail_delete).setEnabled(canDelete).setVisible(canDelete);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // Title precedence runs draft, then retake error, then editability; for example, a
            // manual draft that is also editable still gets the create title.
            if (receipt != null) {
                if (receipt.getParsingStatusCode() == ExpenseParseCode.MANUAL_DRAFT) {
                    actionbar.setTitle(R.string.create_expense);
                }
                else if (receipt.isRetakeErrorOption()) {
                    actionbar.setTitle(R.string.resolve_expense);
                }
                else if (expensesHelper.shouldEnableEdit(receipt)) {
                    actionbar.setTitle(R.string.edit_expense);
                }
                else {
                    actionbar.setTitle(R.string.expense);
                }
            }
            else {
                actionbar.setTitle("");
            }
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        return true;

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Only the first attached edit fragment is kept, so an already injected reference is never
        // replaced by a later attach.
        if (receiptFragment == null && fragment instanceof EditReceiptDetailFragment) {
            receiptFragment = (EditReceiptDetailFragment) fragment;

        }
    }

    @Override
    public void onBackPressed() {
        // The unsaved-changes check runs only when the fragment did not consume the press, and the
        // activity leaves only if both calls return false.
        if (!receiptFragment.handleBackPress()
                && !receiptFragment.hasUnsavedChanges(true)) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return receiptFragment.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
            case 3:
                if (resultCode == RESULT_OK) {
                    // Both request codes carry an image path under the same extra key that
                    // GalleryActivity writes its resolved URI to.
                    receiptFragment.loadImageFile(data.getStringExtra("extra_image_url"));
                }
                break;
            case 5:
                if (resultCode == 5) { //explicit clear of image
                    receiptFragment.clearImage();
                } else if (resultCode == RESULT_OK) {
                    // Reads back the orientation that ReceiptDetailActivity puts on back press,
                    // defaulting to 0 when the extra is absent.
                    Integer oldOrientation = data.getIntExtra("com.sytanix.extra.expense.image.orientation", 0);
                    receiptFragment.setImageOrientation(oldOrientation);
                }
                break;
            case 7:
                if (resultCode == RESULT_OK) {
                    ExpenseType expenseType = (ExpenseType) data.getSerializableExtra(
                            "com.sytanix.extra.activity.result");
                    receiptFragment.setExpenseType(expenseType);
                }
                break;
            case 8:
                if (resultCode == RESULT_OK) {
                    Location expenseLocation = (Location) data.getSerializableExtra(
                            "com.sytanix.extra.activity.result");
                    receiptFragment.setLocation(expenseLocation);
                }
                break;
            case 9:
                if (resultCode == RESULT_OK) {
                    ExpenseCurrency expenseCurrency = (ExpenseCurrency) data.getSerializableExtra(
                            "com.sytanix.extra.activity.result");
                    receiptFragment.setCurrency(expenseCurrency);
                } else if (resultCode == 1) {
                    ExpenseCurrency expenseCurrency = new ExpenseCurrency();
                    receiptFragment.setCurrency(expenseCurrency);
                }
                break;
            default:
                break;
        }
    }

}
