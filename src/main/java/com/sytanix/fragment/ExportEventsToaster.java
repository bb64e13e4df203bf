/*
 * Shows a toast when expenses have been exported. It takes an ExpensesExportedEvent, formats its
 * amount as dollars, and fills the amount and currency string into a string resource.
 */
package com.sytanix.fragment;

import android.content.Context;

import com.sytanix.R;
import com.sytanix.nativeui.ToastProvider;
import com.sytanix.service.events.ExpensesExportedEvent;
import com.sytanix.util.DollarValueFormatter;

import javax.inject.Inject;

public class ExportEventsToaster {

	@Inject
	Context context;

	@Inject
	ToastProvider toastProvider;

	@Inject
	DollarValueFormatter dollarValueFormatter;

	public void onEventMainThread(ExpensesExportedEvent eevent) {
		String text = context.getResources().
				getString(R.string.sytanix_exported_succesfully_msg);
		String amount = DollarValueFormatter.formatDollarValue(eevent.getAmount());
		String curency = eevent.getCurrency();
		// The resource needs two format slots, amount first, then currency. For example, "12.50"
		// and "USD" fill them in that order.
		String msgToShow = String.format(text, amount, curency);
		toastProvider.showToast(msgToShow);
	}
}
