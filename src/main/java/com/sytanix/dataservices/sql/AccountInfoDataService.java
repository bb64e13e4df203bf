/*
 * Reads and writes the stored account info model (account info, email addresses and expense type
 * groups) through the app database. Reads go through the overridable getAccountInfoModel; each
 * convenience getter fetches the model again and supplies a fallback when nothing is stored.
 * Saving merges the incoming model into the stored one and rewrites the account tables in one
 * SQLite transaction under a static lock. It then posts an AccountInfoChangedEvent.
 */
package com.sytanix.dataservices.sql;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sytanix.db.SytaNixDatabase;
import com.sytanix.json.AccountInfoModel;
import com.sytanix.model.AccountInfo;
import com.sytanix.model.EmailAddress;
import com.sytanix.model.ExpenseType;
import com.sytanix.model.ExpenseTypeGroup;
import com.sytanix.model.PushSetting;
import com.sytanix.service.events.AccountInfoChangedEvent;
import com.sytanix.sync.AccountInfoSync;
import com.sytanix.util.EventBusHelper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import roboguice.util.Ln;

public class AccountInfoDataService {

    private static final Object accountInfoLock = new Object();

    @Inject
    public AccountInfoSync accountInfoSync;

    @Inject
    SytaNixDatabase database;

    @Inject
    EventBusHelper eventBusWrapper;

    /**
     * Overridable hook: the caching subclass replaces it, and saveAccountInfoModel calls it
     * through that override.
     */
    protected AccountInfoModel getAccountInfoModel() {
        synchronized (accountInfoLock) {
            return database.loadAccountInfoModel();
        }
    }

    public final AccountInfo getAccountInfo() {
        // Loads the model twice, once for the null check and once for the value.
        return !hasAccountInfoModel() ? null : getAccountInfoModel().getAccountInfo();
    }

    public void saveAccountInfoModel(AccountInfoModel model) {
        // The load and the merge run before accountInfoLock is taken; only the database rewrite
        // below is locked.
        AccountInfoModel mergedModel = getAccountInfoModel();
        // Account fields are merged into the stored info, while the incoming email list replaces
        // the stored one outright; populate then runs on the combined model.
        mergedModel.mergeAccountInfo(model.getAccountInfo());
        mergedModel.setEmailAddresses(model.getEmailAddresses());
        mergedModel.populate();

        synchronized (accountInfoLock) {
            final SytaNixDatabase db = database;
            final SQLiteDatabase dbs = db.getWritableDatabase();
            dbs.beginTransaction();

            try {
                // Inside the transaction, so a rollback restores what it removed.
                database.clearAccountData();
                // Clears the AccountInfo table when it has rows (or the query returns null), so
                // the create below leaves a single account row.
                List<AccountInfo> l = db.getAccountInfoDao().queryForAll();
                if (l == null || l.size() > 0)
                    TableUtils.clearTable(db.getConnectionSource(), AccountInfo.class);

                db.getAccountInfoDao().create(mergedModel.getAccountInfo());
                List<EmailAddress> ee = mergedModel.getEmailAddresses();
                if (ee != null) {
                    for (EmailAddress e : ee) {
                        // createOrUpdate updates an address whose id is already stored rather than
                        // adding a duplicate.
                        db.getEmailAddressDao().createOrUpdate(e);
                    }
                }

                // Expense types are written group by group from the merged account info; the
                // groups themselves are not written here.
                List<ExpenseTypeGroup> etypegroups = mergedModel.getAccountInfo().getExpenseTypeGroups();
                if (etypegroups != null) {
                    for (ExpenseTypeGroup g : etypegroups) {
                        List<ExpenseType> types = g.getTypes();
                        for (ExpenseType type : types) {
                            db.getExpenseTypeDao().createOrUpdate(type);
                        }
                    }
                }

                // Without this mark, endTransaction in the finally block rolls back every write,
                // including the clear.
                dbs.setTransactionSuccessful();
            } catch (SQLException e) {
                Ln.e(e);
                throw e;
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage(), e);
            } finally {
                dbs.endTransaction();
            }


        }

        // Posted only after the lock is released and only when no exception was thrown, carrying
        // the merged model.
        EventBusHelper.post(new AccountInfoChangedEvent(mergedModel));

    }

    public void resetDatabase() {
        synchronized (accountInfoLock) {
            // No transaction or event here; the caching subclass also drops its copy before
            // calling this.
            database.clearAccountData();
        }
    }

    public final List<EmailAddress> getEmailAddresses() {
        // Only the no-model case is replaced by an empty list; otherwise the list is returned as
        // the model gives it.
        return !hasAccountInfoModel() ? new ArrayList<EmailAddress>() : getAccountInfoModel().getEmailAddresses();
    }

    public final boolean hasAccountInfoModel() {
        return getAccountInfoModel() != null;
    }

    public final boolean hasAccountInfo() {
        return getAccountInfo() != null;
    }

    public final boolean isAutoCte() {
        // Without account info, auto CTE counts as on.
        return !hasAccountInfo() ? true : getAccountInfo().isAutoCTE();
    }

    public final void setAutoCte(boolean value) {
        // Does nothing when no account info is stored; otherwise it sets the value on the loaded
        // account info and resets the account sync.
        if (hasAccountInfo()) {
            getAccountInfo().setAutoCTE(value);
            accountInfoSync.resetSync();
        }
    }

    public final PushSetting getAmexPushSetting() {
        // Falls back to PushSetting.fromValue(true) when no account info is stored; the receipt
        // status getter below uses the same fallback.
        return !hasAccountInfo() ? PushSetting.fromValue(true) : getAccountInfo().getAmexPushSetting();
    }

    public final PushSetting getReceiptStatusPushSetting() {
        return !hasAccountInfo() ? PushSetting.fromValue(true) : getAccountInfo().getReceiptStatusPushSetting();
    }

    public final int getPushNotificationMode() {
        return !hasAccountInfo() ? -1 : getAccountInfo().getPushNotificationMode();
    }

    /**
     * True when account info is stored and carries both push settings.
     */
    public final boolean hasPushSetting() {
        return hasAccountInfo() && getAccountInfo().getReceiptStatusPushSetting() != null
                && getAccountInfo().getAmexPushSetting() != null;
    }

    /**
     * The receipt status and Amex push settings, in that order, for logging.
     */
    public final List<PushSetting> getPushSettings() {
        return Arrays.asList(getReceiptStatusPushSetting(), getAmexPushSetting());
    }

    /**
     * Which notifications this device gets (mode 0 = all, -1 without account info), for logging.
     */
    public final String getDeviceSettings() {
        return "pushNotificationMode=" + getPushNotificationMode();
    }

    public final List<ExpenseTypeGroup> getExpenseTypeGroups() {
        return !hasAccountInfo() ? new ArrayList<ExpenseTypeGroup>() : getAccountInfo().getExpenseTypeGroups();
    }

    @JsonIgnore
    public final boolean hasExpenseTypeGroups() {
        // True only for a non-null, non-empty list, so both the no-account-info fallback and a
        // stored null list count as having none.
        List<ExpenseTypeGroup> list = getExpenseTypeGroups();
        return list != null && !list.isEmpty();
    }

}
