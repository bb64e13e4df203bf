/*
 * Wraps AccountManager around one account of the type named by AuthenticatorConfig. getAccount
 * picks the first account of that type, and every other method acts on its result, yielding null
 * or false when there is none. getAuthToken, setAccount and removeAccount block on account manager
 * futures, and two callback classes either run code or finish an activity when a future completes.
 */
package com.sytanix.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.sytanix.dataservices.prefs.ServerSettingsDataService;
import com.sytanix.sync.AuthenticatorConfig;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import roboguice.util.Ln;

public class AccountManagerHelper {

    @Inject
    public ServerSettingsDataService serverSettingsDataService;

    @Inject
    public SharedPreferences preferences;

    @Inject
    public AccountManager accountManager;

    @Inject
    public AuthenticatorConfig authenticatorConfig;

    public final boolean hasAccount() {

        return (getAccount() != null);
    }

    @SuppressLint("SecurityException")
    public final Account getAccount() {
        final Account[] accounts = accountManager.getAccountsByType(authenticatorConfig.getProviderName());
        // When several accounts of the type exist, accounts[0] is used; an empty array gives null,
        // which callers treat as no account.
        return (accounts.length > 0) ? accounts[0] : null;
    }

    /**
     * Makes the given account the only one of this app: a present account with another name is
     * removed first, and a new one is added without password or user data. Null removes the
     * present account. Blocks, so it must not run on the main thread.
     */
    public final void setAccount(final Account account) {
        final Account current = getAccount();
        // Removal happens when the names differ or when null is passed; an account with the same
        // name is kept as it is, so calling again with it changes nothing.
        if (current != null && (account == null || !current.name.equals(account.name))) {
            removeAccount(null);
        }
        // Checked again after the removal so that an account kept because its name matched is not
        // added a second time.
        if (account != null && getAccount() == null) {
            accountManager.addAccountExplicitly(account, null, null);
        }
    }

    public final String getServerName() {
        return (getAccount() != null) ? accountManager.getUserData(getAccount(),
                "PREFS_DEV_SERVER_NAME") : null;
    }

    public final boolean hasServerName() {
        return (getServerName() != null);
    }

    public final String getAuthToken() {
        String authToken = null;

        final Account account = getAccount();
        if (account != null) {
            // With a null activity, options, callback and handler, the token comes only through
            // the future; getResult then blocks until the authenticator answers, and any of the
            // caught failures leaves the result null.
            final AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account,
                    "authtoken", null, null, null, null);
            try {
                final Bundle bundle = future.getResult();

                if (bundle != null) {
                    final Object token = bundle.get(AccountManager.KEY_AUTHTOKEN);
                    authToken = (token != null) ? token.toString() : null;
                }
            } catch (OperationCanceledException | AuthenticatorException | IOException exception) {
                exception.printStackTrace();
            }
        }

        return authToken;
    }

    @SuppressLint("NewApi")
    public final void removeAccount(Callable<Void> callback){
    	try{
    		Account account = getAccount();
    		if(account != null){
    			// API 22 and later use the overload that takes an activity (null here); older
    			// releases use the Boolean overload. In both cases getResult blocks until removal
    			// ends.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
    				accountManager.removeAccount(account,null, new RemoveAccountCallback(callback),null).getResult();
    			}
    			else{
    				accountManager.removeAccount(account, new RemoveAccountCallback(callback), null).getResult();
    			}
    		}
        } catch (OperationCanceledException | AuthenticatorException | IOException e) {
        	Ln.e(e,"could not remove account");
        }
    }
    
    
    /**
     * Runs the caller's Callable only when future.getResult() returns without throwing; a failure,
     * or an exception from the Callable itself, is printed and swallowed.
     */
    private final static class RemoveAccountCallback<T> implements AccountManagerCallback<T>{
    
    	private Callable<Void> callback = null;
    	
    	RemoveAccountCallback(Callable<Void> callback){
    		this.callback = callback;
    	}
    	
    	@Override
    	public final void run(final AccountManagerFuture<T> future) {
    		try {
    			future.getResult();

    			if (callback != null) {
    				callback.call();
    			}

    		} catch (Exception exception) {
    			exception.printStackTrace();
    		}
    	}

	}
    
    /**
     * Finishes the given activity as soon as the future completes, without reading its result, so
     * success and failure both close the activity.
     */
    public static final class ActivityFinisher implements AccountManagerCallback<Bundle> {

        Activity activity;

        public ActivityFinisher(Activity activity) {
            this.activity = activity;
        }

        @Override
        public final void run(AccountManagerFuture<Bundle> future) {
            activity.finish();
        }
    }
}
