/*
 * Moves account info between the local store and the server, with each direction gated by a
 * pending flag kept in AccountPendingDataService. uploadAccountInfo sends the local record when a
 * send is pending and stores the server's reply locally. downloadAccountInfo fetches the server
 * copy when a retrieve is pending, stores it and refreshes widgets. resetSync sets the send flag
 * and asks SyncFrameworkHelper for a sync run.
 */
package com.sytanix.sync;

import android.content.Context;

import com.sytanix.api.ApiClient;
import com.sytanix.api.ApiClientException;
import com.sytanix.dataservices.prefs.AccountPendingDataService;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.json.AccountInfoModel;
import com.sytanix.model.AccountInfo;
import com.sytanix.util.WidgetRefreshUtil;

import java.io.IOException;

import javax.inject.Inject;

public class AccountInfoSync {
	@Inject
	Context context;
	@Inject
	public SyncFrameworkHelper syncFrameworkHelper;
	@Inject
	WidgetRefreshUtil widgetService;
	@Inject
	AccountInfoDataService accountInfoDataService;
	@Inject
	public AccountPendingDataService pendingAccountInfoSyncDataService;
	@Inject
	ApiClient apiClient;

	/**
	 * Returns true when no send was pending and also when the save failed with an I/O, API or
	 * null-pointer error, so false means only that the upload and local save both completed.
	 */
	final boolean uploadAccountInfo()
	{
		boolean noNetwork = false;

		if (pendingAccountInfoSyncDataService.isAccountSendPending()) {
			try {
				AccountInfo accountInfo = accountInfoDataService.getAccountInfo();
				final AccountInfoModel accountInfoModel = new AccountInfoModel();
				accountInfoModel.setAccountInfo(accountInfo);

				final AccountInfoModel serverAccountInfo = apiClient.saveAccountInfo(accountInfoModel);
				// The reply's email addresses are replaced with the locally stored ones before
				// saving, so the local list survives the round trip.
				serverAccountInfo.setEmailAddresses(accountInfoDataService.getEmailAddresses());
				accountInfoDataService.saveAccountInfoModel(serverAccountInfo);
			} catch (IOException | ApiClientException | NullPointerException e) {
				noNetwork = true;
			}
		}
		else {
			noNetwork = true;
		}
		return noNetwork;
	}

	/**
	 * Same result convention as uploadAccountInfo: true when no retrieve was pending or the fetch
	 * or save failed; only IOException and ApiClientException are caught here.
	 */
	final boolean downloadAccountInfo() {
		boolean noNetwork = false;

		if (pendingAccountInfoSyncDataService.isAccountRetrievePending()) {
			try {
				AccountInfoModel accountInfo = apiClient.getAccountInfo();
				accountInfoDataService.saveAccountInfoModel(accountInfo);

				// Reached only after a successful save, so widgets are refreshed from the newly
				// stored data.
				WidgetRefreshUtil.refreshWidgets(context);
			} catch (IOException | ApiClientException e) {
				e.printStackTrace();
				noNetwork = true;
			}
		}
		else {
			noNetwork = true;
		}
		return noNetwork;
	}

	/**
	 * Sets only the send flag; the retrieve flag is left as it is.
	 */
	public final void resetSync()
	{
		pendingAccountInfoSyncDataService.markAccountSendPending();
		syncFrameworkHelper.requestSync();
	}
}
