/*
 * Builds a date picker dialog whose starting date is passed through the fragment arguments, while
 * the callback for the chosen date stays in a plain field. newInstance fills both, and
 * onCreateDialog reads the arguments back each time the dialog is created, falling back to today's
 * date only when there are no arguments.
 */
package com.sytanix.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import org.joda.time.LocalDate;

import roboguice.fragment.RoboDialogFragment;

public final class DatePickerFragment extends RoboDialogFragment {

  /**
   * Callback passed on to the dialog; it is not part of the saved arguments, so after recreation
   * it stays null until the showing fragment assigns it again.
   */
  DatePickerDialog.OnDateSetListener listener;

  /**
   * The listener is held in a field, not in the arguments bundle, so the fragment that shows the
   * picker sets it again on a picker restored after recreation.
   */
  public static DatePickerFragment newInstance(final DatePickerDialog.OnDateSetListener listener,
      int year, int monthOfYear, int dayOfMonth) {
    DatePickerFragment fragment = new DatePickerFragment();

    Bundle args = new Bundle();
    // Month is stored as given, so callers pass the zero-based month the Android picker expects
    // (for example 2 for March).
    args.putInt("com.sytanix.extra.date.picker.year", year);
    args.putInt("com.sytanix.extra.date.picker.month", monthOfYear);
    args.putInt("com.sytanix.extra.date.picker.day", dayOfMonth);
    fragment.setArguments(args);

    fragment.listener = listener;

    return fragment;
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    // Defaults apply only when getArguments() is null; newInstance always sets a bundle, so in
    // that path the stored values always win.
    LocalDate currentDate = LocalDate.now();
    int year = currentDate.getYear();
    // Joda months run 1 to 12 while DatePickerDialog counts from 0, so a Joda month of 3 becomes
    // 2.
    int month = currentDate.getMonthOfYear() - 1;
    int dayOfMonth = currentDate.getDayOfMonth();

    Bundle arguments = getArguments();
    if (arguments != null) {
      // Bundle.getInt yields 0 for a key that is absent, so a bundle lacking a key opens the
      // picker on year, month or day 0.
      year = arguments.getInt("com.sytanix.extra.date.picker.year");
      month = arguments.getInt("com.sytanix.extra.date.picker.month");
      dayOfMonth = arguments.getInt("com.sytanix.extra.date.picker.day");
    }

    return new DatePickerDialog(getActivity(), listener, year, month, dayOfMonth);
  }
}
