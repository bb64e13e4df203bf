/*
 * Screen for choosing how the expense list is sorted and filtered, kept in step with the stored
 * user preferences. onViewCreated loads the stored codes and checks the matching sort and filter
 * items, then applyExpenseType shows the saved expense-type filter. Selecting an item writes the
 * matching sort or filter code back through UserDataService. The expense-type item instead opens a
 * search with request code 7, and the chosen type comes back through applyExpenseType, which also
 * stores the type key and its filter code.
 */
package com.sytanix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytanix.R;
import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.model.ExpenseType;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.sortfilter.ExpenseDateSource;
import com.sytanix.sortfilter.ExpenseSource;
import com.sytanix.util.ExpenseTypeHelper;
import com.sytanix.util.StringHelper;
import com.sytanix.view.SortFilterGroupView;
import com.sytanix.view.SortFilterItemView;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class SortFilterFragment extends RoboFragment implements SortFilterGroupView.SortFilterGroupListener {

  @Inject
  public UserDataService userDataService;

  @Inject
  ExpenseTypeHelper expenseTypeHelper;

  @InjectView(R.id.sort_group)
  SortFilterGroupView sortGroup;

  @InjectView(R.id.sort_time_of_creation)
  SortFilterItemView sortTimeOfCreation;

  @InjectView(R.id.sort_date_on_receipt)
  SortFilterItemView sortDateOnReceipt;

  @InjectView(R.id.filter_group)
  SortFilterGroupView filterGroup;

  @InjectView(R.id.filter_none)
  SortFilterItemView filterNone;

  @InjectView(R.id.filter_amex)
  SortFilterItemView filterAmex;

  @InjectView(R.id.filter_expense_from_receipt)
  SortFilterItemView filterExpenseFromReceipt;

  @InjectView(R.id.filter_expense_manually)
  SortFilterItemView filterExpenseManually;

  @InjectView(R.id.filter_expense_type)
  SortFilterItemView filterExpenseType;

  /**
   * Stored sort code read in onViewCreated.
   */
  public int selectedSort;

  /**
   * Stored filter code read in onViewCreated.
   */
  public int selectedFilter;

  /**
   * Key of the stored expense-type filter, resolved to an ExpenseType in onViewCreated.
   */
  public String expenseTypeKey;

  /**
   * Last type passed to applyExpenseType; handed to the search screen so it can start from the
   * current choice.
   */
  private ExpenseType selectedExpenseType;

  @Inject
  NavigationService navigationService;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.sort_filter_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Both groups report selections to onItemSelected.
    sortGroup.setSortFilterGroupListener(this);
    filterGroup.setSortFilterGroupListener(this);
    selectedSort = userDataService.getListSortCode();
    selectedFilter = userDataService.getListFilterCode();
    expenseTypeKey = userDataService.getExpenseTypeFilter();

    boolean isSortByReceipt = userDataService.isSortByDateOnReceipt();
    if (isSortByReceipt) {
      sortDateOnReceipt.setChecked(true);
    } else {
      sortTimeOfCreation.setChecked(true);
    }
    // Runs before applyExpenseType so the type-specific state below can override the general
    // selection.
    restoreFilterSelection();
    ExpenseType expenseType = expenseTypeHelper.findTypeByKey(expenseTypeKey);
    boolean selectByType = userDataService.isFilterExpenseType();
    // A key that findTypeByKey cannot resolve gives null here, which makes applyExpenseType fall
    // back to restoreFilterSelection.
    applyExpenseType(expenseType, selectByType);
  }

  /**
   * Checks exactly one filter item from the stored flags in fixed priority order: manual, then
   * from receipt, then expense type, then Amex, else none. If several flags are set, only the
   * first one in that order is shown.
   */
  private void restoreFilterSelection() {
    if (userDataService.isFilterManual()) {
      filterExpenseManually.setChecked(true);
    } else if (userDataService.isFilterFromReceipt()) {
      filterExpenseFromReceipt.setChecked(true);
    } else if (userDataService.isFilterExpenseType()) {
      filterExpenseType.setChecked(true);
      filterExpenseType.refreshLayout();
    } else if (userDataService.isFilterAmex()) {
      filterAmex.setChecked(true);
    } else {
      filterNone.setChecked(true);
    }
  }

  @Override final public void onItemSelected(SortFilterItemView item) {
    // Codes are written only for a checked radio item; the expense-type item reaches the default
    // branch, because its code is written by applyExpenseType once a type is chosen.
    if (item.isRadioChecked())
      switch (item.getId()) {
        case R.id.sort_time_of_creation:
          userDataService.setListSortCode(ExpenseDateSource.TIME_OF_CREATION.code);
          break;
        case R.id.sort_date_on_receipt:
          userDataService.setListSortCode(ExpenseDateSource.DATE_ON_RECEIPT.code);
          break;
        case R.id.filter_none:
          userDataService.setListFilterCode(ExpenseSource.NONE.code);
          break;
        case R.id.filter_amex:
          userDataService.setListFilterCode(ExpenseSource.AMEX.code);
          break;
        case R.id.filter_expense_from_receipt:
          userDataService.setListFilterCode(ExpenseSource.EXPENSE_FROM_RECEIPT.code);
          break;
        case R.id.filter_expense_manually:
          userDataService.setListFilterCode(ExpenseSource.EXPENSE_MANUALLY.code);
          break;
        default:
          break;
      }
    // Runs whether or not the item is checked, so every selection of the expense-type item opens
    // the search.
    if (item.getId() == R.id.filter_expense_type) {
      // 7 is the request code for choosing an expense type
      navigationService
        .openSearch(getActivity(), 7, selectedExpenseType);
    }
  }

  /**
   * Applies an expense type to the filter; checked decides whether the type also becomes the
   * active filter. With null, the type item is unchecked and the stored flags decide the selection
   * again, which can check the type item again when the stored flag says so. A non-null type with
   * an empty key clears the type filter and switches to no filter.
   */
  public final void applyExpenseType(ExpenseType data, boolean checked) {
    if (data == null) {
      filterExpenseType.setChecked(false);
      restoreFilterSelection();
    } else {
      // Kept even when the key is empty, so the next search starts from this type.
      selectedExpenseType = data;
      if (StringHelper.isNotNullOrEmpty(data.getKey())) {
        userDataService.setExpenseTypeFilter(data.getKey());
        filterExpenseType.setAdditionalInfoText(data.getName());
        // With checked false the key and label are stored, but the current filter code and
        // selection are left as they are.
        if (checked) {
          userDataService.setListFilterCode(ExpenseSource.EXPENSE_TYPE.code);
          filterExpenseType.setChecked(true);
        }
      } else {
        // An empty key clears the saved filter and resets the list to the NONE filter code.
        userDataService.setExpenseTypeFilter("");
        filterExpenseType.setAdditionalInfoText("");
        filterExpenseType.setChecked(false);
        filterNone.setChecked(true);
        userDataService.setListFilterCode(ExpenseSource.NONE.code);
      }
    }
  }
}
