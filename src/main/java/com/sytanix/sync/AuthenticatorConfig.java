/*
 * Reads the provider name from string resources; both getters return the same
 * receipts_provider_name string.
 */
package com.sytanix.sync;

import android.content.Context;

import com.sytanix.R;

import javax.inject.Inject;

public class AuthenticatorConfig {
	@Inject
	Context context;

	public final String getProviderName() {
		return context.getString(R.string.receipts_provider_name);
	}

	public final String getProviderDisplayName() {
		return context.getString(R.string.receipts_provider_name);
	}
}
