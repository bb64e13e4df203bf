/*
 * A singleton that memoizes the account info model its parent loads. The cache is filled on the
 * first read and set to null before each save or reset, all under cacheLock.
 */
package com.sytanix.dataservices.sql;

import com.sytanix.json.AccountInfoModel;

import javax.inject.Singleton;

@Singleton
public class AccountInfoCacheDataService extends AccountInfoDataService {

    AccountInfoModel cachedAccountInfoModel;

    private final Object cacheLock = new Object();

    @Override
    public final AccountInfoModel getAccountInfoModel() {
        synchronized (cacheLock) {
            if (cachedAccountInfoModel != null) {
                return cachedAccountInfoModel;
            } else {
                // A null load is not cached, so while no model is stored, every read queries the
                // database again.
                AccountInfoModel accountInfoModel = super.getAccountInfoModel();
                cachedAccountInfoModel = accountInfoModel;
                return accountInfoModel;
            }
        }
    }

    @Override
    public final void saveAccountInfoModel(AccountInfoModel model) {

        synchronized (cacheLock) {
            cachedAccountInfoModel = null;
            // The parent's save calls getAccountInfoModel, which dispatches back here and caches
            // the freshly loaded model. The merge then mutates that same object, so the cache ends
            // up holding the merged model.
            super.saveAccountInfoModel(model);

        }
    }

    @Override
    public final void resetDatabase() {
        synchronized (cacheLock) {
            cachedAccountInfoModel = null;
            super.resetDatabase();
        }
    }
}
