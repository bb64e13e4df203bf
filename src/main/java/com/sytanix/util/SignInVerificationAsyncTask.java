/*
 * Signs a user in and reports the outcome on the event bus. call runs loginWithRetry, which runs
 * requestAccessToken and repeats it once if the active network type changed during a failure.
 * requestAccessToken fetches a token with the given credentials, wipes the previous account's data
 * when a different user name signs in, then registers the sync account, saves account info and
 * requests a sync. Its Pair of token response and has-token flag reaches onSuccess, which picks
 * the event and metric to send, while any exception thrown from call reaches onException instead.
 */
package com.sytanix.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.sytanix.api.AccessTokenResponse;
import com.sytanix.api.ApiClient;
import com.sytanix.api.AuthApi;
import com.sytanix.auth.User;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.db.SytaNixDatabase;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.ErrorResponse;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseItem;
import com.sytanix.model.Location;
import com.sytanix.nativeui.OneTimeUseTooltip;
import com.sytanix.service.events.SignInExceptionOccurredEvent;
import com.sytanix.service.events.SignInLoginFailedEvent;
import com.sytanix.service.events.SignInNonProvisionedEvent;
import com.sytanix.service.events.SignInProgressChangedEvent;
import com.sytanix.service.events.SignInSuccessEvent;
import com.sytanix.sortfilter.ExpenseDateSource;
import com.sytanix.sortfilter.ExpenseSource;
import com.sytanix.sync.SyncFrameworkHelper;
import com.j256.ormlite.table.TableUtils;

import javax.inject.Inject;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;
import roboguice.util.Strings;

public class SignInVerificationAsyncTask
  extends RoboAsyncTask
{
  @Inject
  AccountInfoDataService accountInfoDataService;
  @Inject
  ApiClient apiClient;
  @Inject
  ConnectivityManager connectivity;
  @Inject
  EventBusHelper eventBusWrapper;
  @Inject
  Metrics metrics;
  final String password;
  @Inject
  SyncFrameworkHelper syncFrameworkHelper;
  /**
   * Sent with the password as Basic authorization, and compared with the stored user name to
   * decide whether the previous account's data is wiped.
   */
  final String username;
  @Inject
  WidgetRefreshUtil widgetService;
  
  public SignInVerificationAsyncTask(Context context, String username, String password)
  {
    super(context);
    this.username = username;
    this.password = password;
  }
  
  /**
   * Records the active network type before the request, or -1 when there is none. On failure it
   * retries once, only when a network is now active and its type differs: a request started on
   * Wi-Fi that fails after a switch to mobile is repeated, while a failure with no network or on
   * the same network type is rethrown. An exception from the retry propagates to onException.
   */
  private Pair<AccessTokenResponse, Boolean> loginWithRetry()
    throws Exception
  {
    NetworkInfo networkInfo = this.connectivity.getActiveNetworkInfo();
    int networkType = networkInfo != null ? networkInfo.getType() : -1;
    try
    {
      return requestAccessToken();
    }
    catch (Exception exception)
    {
      // retry once only if the active network changed while the request was running
      NetworkInfo currentNetworkInfo = this.connectivity.getActiveNetworkInfo();
      if ((currentNetworkInfo == null) || (networkType == currentNetworkInfo.getType())) {
        throw exception;
      }
      Ln.d("request failed, retrying with new network (%s)", currentNetworkInfo.getTypeName());
      return requestAccessToken();
    }
  }
  
  /**
   * Returns the token response and whether it carries a non-empty token. The wipe of a previous
   * user's data runs before the sync account is set up and a sync is requested, so the sync that
   * follows starts from cleared tables.
   */
  private Pair<AccessTokenResponse, Boolean> requestAccessToken()
    throws Exception
  {
    Ln.d("*** request");
    Ln.d("*** request: getAccessToken");
    ApiClient client = this.apiClient;
    AccessTokenResponse tokenResponse = client.serviceGenerator.createService(AuthApi.class, client.tokenRequestInterceptor)
      .getAccessToken(ApiClient.buildBasicAuthorization(this.username, this.password));
    if (Strings.notEmpty(tokenResponse.getToken()))
    {
      Ln.i(this.username + " has succcessfully logged in");
      User user = client.user;
      // Runs on every successful login, whether or not the user name changed.
      user.tokenInvalidationOnSync.pendingTokenInvalidationDataService.clear();
      // a different user signed in: wipe everything left from the previous account
      if (!user.userSettingsDataService.getUserName().equals(this.username))
      {
        user.clearPreferences();
        OneTimeUseTooltip oneTimeUseTooltip = user.oneTimeUseTooltip;
        oneTimeUseTooltip.sharedPreferences.edit().remove(oneTimeUseTooltip.getDismissedPreferenceKey()).apply();
        ExpensesDataService expensesDataService = user.expensesDataService;
        // The four tables are cleared under the shared expenses lock and inside one transaction.
        // setTransactionSuccessful is reached only when every clear succeeds, so endTransaction in
        // the finally block rolls back partial clears; the exception is logged and rethrown,
        // failing the sign-in.
        synchronized (ExpensesDataService.expensesLock)
        {
          SytaNixDatabase database = expensesDataService.database;
          SQLiteDatabase writableDatabase = database.getWritableDatabase();
          writableDatabase.beginTransaction();
          try
          {
            TableUtils.clearTable(database.getConnectionSource(), Location.class);
            TableUtils.clearTable(database.getConnectionSource(), ErrorResponse.class);
            TableUtils.clearTable(database.getConnectionSource(), Expense.class);
            TableUtils.clearTable(database.getConnectionSource(), ExpenseItem.class);
            writableDatabase.setTransactionSuccessful();
          }
          catch (SQLException exception)
          {
            Ln.e(exception);
            throw exception;
          }
          catch (java.sql.SQLException exception)
          {
            exception.printStackTrace();
            throw exception;
          }
          finally
          {
            writableDatabase.endTransaction();
          }
        }
        WidgetRefreshUtil.notifyWidgetDataChanged(expensesDataService.context);
        user.accountManagerHelper.setAccount(null);
        user.sdCardHelper.deleteDirectory(user.imageToFileSaver.getImagesDirectory());
        user.sdCardHelper.deleteDirectory(user.context.getCacheDir());
        user.accountInfoDataService.resetDatabase();
        user.universalImageLoaderProvider.clearDiskCache();
        // Storing the new user name here means a later sign-in with the same name skips this wipe.
        user.userSettingsDataService.sharedPreferences.edit().putString("user_name", this.username).apply();
        user.userSettingsDataService.setFirstLaunch(true);
        user.userSettingsDataService.setReceiptImgTutorialShown(true);
        user.userSettingsDataService.setListFilterCode(ExpenseSource.NONE.code);
        user.userSettingsDataService.setListSortCode(ExpenseDateSource.TIME_OF_CREATION.code);
        user.userSettingsDataService.setExpenseTypeFilter("");
        user.userSettingsDataService.setUserListSearchExpanded(false);
        user.userSettingsDataService.setUserListSearchQuery("");
      }
    }
    else
    {
      Ln.i(this.username + " could not log in");
      // hasToken below is computed from the response that is actually returned, so the flag always
      // matches the Pair's first element.
      tokenResponse = new AccessTokenResponse();
    }
    boolean hasToken = Strings.notEmpty(tokenResponse.getToken());
    if (hasToken)
    {
      // Only reached with a token; an exception from setting up the account, fetching account info
      // or requesting the sync propagates, so onException runs even though a token was issued.
      this.syncFrameworkHelper.setUpAccount(this.username, tokenResponse.getToken());
      this.accountInfoDataService.saveAccountInfoModel(this.apiClient.getAccountInfo());
      this.syncFrameworkHelper.requestSync();
    }
    return new Pair(tokenResponse, Boolean.valueOf(hasToken));
  }
  
  /**
   * The returned Pair goes to onSuccess; any exception goes to onException.
   */
  public Object call()
    throws Exception
  {
    return loginWithRetry();
  }
  
  /**
   * Posts the exception event before clearing the progress state, then logs it and records a
   * SIGNIN_FAILURE metric. onSuccess also calls this directly for a null result.
   */
  protected void onException(Exception exception)
    throws RuntimeException
  {
    super.onException(exception);
    EventBusHelper.post(new SignInExceptionOccurredEvent(exception));
    EventBusHelper.post(new SignInProgressChangedEvent(false));
    Ln.e(exception, "SignInFragment.onSignInVerify: onException");
    this.metrics.trackWithValue(Metrics.Category.SIGNIN_SIGNIN, Metrics.Event.CLICK, Metrics.Label.SIGNIN_NAME, Metrics.Value.SIGNIN_FAILURE);
  }
  
  /**
   * Announces that sign-in is in progress before call runs, after the superclass hook.
   */
  protected void onPreExecute()
    throws Exception
  {
    super.onPreExecute();
    EventBusHelper.post(new SignInProgressChangedEvent(true));
    Ln.d("*** onPreExecute");
  }
  
  /**
   * Reads the Pair built by requestAccessToken. A token with a true flag posts SignInSuccessEvent
   * without a progress-off event, an empty token posts progress off and a login-failed event, and
   * any other combination posts progress off and a non-provisioned event.
   */
  protected void onSuccess(Object result)
    throws Exception
  {
    Metrics.Value value;
    Pair pair = (Pair)result;
    super.onSuccess(pair);
    Ln.d("*** onSuccess");
    // A null result goes through onException, which records SIGNIN_FAILURE, and then also records
    // the broken-task value, so two metrics are sent; widgets are not refreshed in this case.
    if (pair == null)
    {
      onException(new NullPointerException());
      value = Metrics.Value.SIGNIN_ANDROID_BROKEN_ASYNC_TASK;
      this.metrics.trackWithValue(Metrics.Category.SIGNIN_SIGNIN, Metrics.Event.CLICK, Metrics.Label.SIGNIN_NAME, value);
    }
    else
    {
      AccessTokenResponse tokenResponse = (AccessTokenResponse)pair.first;
      Boolean provisioned = (Boolean)pair.second;
      if ((Strings.notEmpty(tokenResponse.getToken())) && (provisioned.booleanValue()))
      {
        EventBusHelper.post(new SignInSuccessEvent(this.username, tokenResponse.getToken()));
        value = Metrics.Value.SIGNIN_SUCCESS;
      }
      else if (!Strings.notEmpty(tokenResponse.getToken()))
      {
        EventBusHelper.post(new SignInProgressChangedEvent(false));
        EventBusHelper.post(new SignInLoginFailedEvent());
        value = Metrics.Value.SIGNIN_FAILURE;
      }
      else
      {
        EventBusHelper.post(new SignInProgressChangedEvent(false));
        EventBusHelper.post(new SignInNonProvisionedEvent());
        value = Metrics.Value.SIGNIN_NOT_PROVISIONED;
      }
      // Widgets are refreshed for every non-null result, whichever event was posted.
      WidgetRefreshUtil.refreshWidgets(getContext());
      this.metrics.trackWithValue(Metrics.Category.SIGNIN_SIGNIN, Metrics.Event.CLICK, Metrics.Label.SIGNIN_NAME, value);
    }
  }

  /**
   * True once the sign-in has ended, its callbacks included, or was cancelled; false before
   * execute.
   */
  public boolean isDone()
  {
    return this.future != null && this.future.isDone();
  }
}
