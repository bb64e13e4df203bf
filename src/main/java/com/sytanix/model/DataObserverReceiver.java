/*
 * Relays the app's expense-data-changed broadcast to a loader. Construction registers the receiver
 * on the loader's context, and each matching broadcast calls onContentChanged; unregister must be
 * called exactly once, since unregistering a receiver that is not registered throws.
 */
package com.sytanix.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class DataObserverReceiver extends BroadcastReceiver {

    public static final String EXPENSE_DATA_CHANGED_INTENT_FILTER = "expense_data_changed_intent_filter";

    final SytanixLoader mLoader;

    public DataObserverReceiver(SytanixLoader loader) {
        super();
        mLoader = loader;
        // Registration happens inside the constructor, so a new instance starts listening at once.
        mLoader.getContext().registerReceiver(this, new IntentFilter(EXPENSE_DATA_CHANGED_INTENT_FILTER));
    }

    public void unregister() {
        mLoader.getContext().unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mLoader.onContentChanged();
    }
}
