package com.sytanix.fragment;

import com.sytanix.util.ObservableRunnable;

/**
 * Saves the fragment's current expense first and then requests a sync, so the sync sees the saved
 * change. It yields no result.
 */
public final class AddNoteFragment$1 implements ObservableRunnable {
    final AddNoteFragment fragment;

    public AddNoteFragment$1(AddNoteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object compute() {
        fragment.expensesDataService.saveExpenseAndRefresh(fragment.expense);
        fragment.syncFrameworkHelper.requestSync();
        return null;
    }
}
