/*
 * Immutable event carrying an AccountInfoModel, stored as given and returned by its getter.
 */
package com.sytanix.service.events;

import com.sytanix.json.AccountInfoModel;

public class AccountInfoChangedEvent {
	private final AccountInfoModel account;

	public AccountInfoChangedEvent(AccountInfoModel account) {
		this.account = account;
	}

	public AccountInfoModel getAccount() {
		return account;
	}
}
