/*
 * Keeps the app's expense data in one SQLite file through ORMLite, as an injected singleton. Each
 * table's DAO is fetched on first use and cached in a field. Saving an expense writes its error
 * responses, detail item and location before the expense row, and deleting removes the same
 * dependents first. Most methods catch SQLException, log it and return an empty list, null or 0
 * instead of throwing.
 */
package com.sytanix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sytanix.db.query.ExpenseQueryBuilder;
import com.sytanix.json.AccountInfoModel;
import com.sytanix.model.AccountInfo;
import com.sytanix.model.EmailAddress;
import com.sytanix.model.ErrorResponse;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseItem;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.model.ExpenseType;
import com.sytanix.model.ExpenseTypeGroup;
import com.sytanix.model.Location;
import com.google.common.collect.Iterables;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.joda.time.DateTime;

import roboguice.util.Ln;

@Singleton
public class SytaNixDatabase extends OrmLiteSqliteOpenHelper {

    /**
     * Set by field injection after the constructor runs; findExpensesByFilters uses it to split
     * filters by target class.
     */
    @Inject
    ExpenseQueryBuilder databaseHelper;
    /**
     * Each DAO field stays null until its getter first asks ORMLite for it, then holds that
     * instance.
     */
    private Dao<Expense, Integer> expenseDao = null;
    private Dao<ExpenseItem, Integer> expenseItemDao = null;
    private Dao<Location, Integer> locationDao = null;
    private Dao<EmailAddress, Integer> emailAddressDao = null;
    private Dao<ExpenseType, Integer> expenseTypeDao = null;
    private Dao<AccountInfo, Integer> accountInfoDao = null;
    private Dao<ErrorResponse, Integer> errorResponseDao = null;

    @Inject
    public SytaNixDatabase(Context context) {
        // The application context outlives any activity passed in. Version 16 must equal the
        // threshold of the last step in onUpgrade; raising it needs a matching new step there.
        super(context.getApplicationContext(), "sytanix.db", null, 16);
    }

    /**
     * Runs only on a fresh install. If one createTable fails, the tables after it are not created
     * and the error is printed, not rethrown.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AccountInfo.class);
            TableUtils.createTable(connectionSource, EmailAddress.class);
            TableUtils.createTable(connectionSource, ExpenseType.class);
            TableUtils.createTable(connectionSource, Location.class);
            TableUtils.createTable(connectionSource, ExpenseItem.class);
            TableUtils.createTable(connectionSource, Expense.class);
            TableUtils.createTable(connectionSource, ErrorResponse.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each step runs when oldVersion is below its threshold, in ascending order, so steps add up:
     * from version 9 the steps for 10, 14, 15 and 16 run, from 15 only the last.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        try {
            Dao accountInfoDao = getAccountInfoDao();
            final String accountInfoTableName = DatabaseTableConfig.extractTableName(AccountInfo.class);
            final String expenseTableName = DatabaseTableConfig.extractTableName(Expense.class);
            if (oldVersion < 5) {
                // IF EXISTS keeps this harmless when the table was never created.
                db.execSQL("DROP TABLE IF EXISTS missing_images");
            }
            if (oldVersion < 10) {
                // Raw SQL runs on the shared connection through any DAO; the account DAO serves
                // every raw step here, whatever table it touches.
                getAccountInfoDao().executeRaw("ALTER TABLE `"
                        + accountInfoTableName + "` ADD COLUMN api_version_identifier Text");
            }

            // Moves data out of the older expenses and locations tables: each old expenses row
            // becomes one expense row and one expense item row with the same id. INSERT … SELECT
            // without a column list fills by position, so each select list must stay in the new
            // table's column order.
            if (oldVersion < 14) {
                TableUtils.createTable(connectionSource, ErrorResponse.class);
                TableUtils.createTable(connectionSource, Location.class);
                TableUtils.createTable(connectionSource, Expense.class);
                TableUtils.createTable(connectionSource, ExpenseItem.class);
                // strftime('%s000', …) prints Unix seconds followed by three zeros, i.e.
                // milliseconds: 1700 seconds becomes 1700000.
                getAccountInfoDao().executeRaw("insert into expense select null as backgroundOperationErrorResponse_id, cc_type as ccType, strftime('%s000',expense_creation_date) as createdAt, 0 as eta, null as expenseError_id, expense_id as backendId, image_url as imageDataUrl, note, expense_parse_code as parsingStatusCode, processing_engine as processingEngine, report_id as reportId,   id, strftime('%s000',cte_date) as sendToCteAt, total_img_count as totalImageCount, total_images_uploaded as totalImagesUploaded  from expenses");
                getAccountInfoDao().executeRaw("insert into expenseitem select  total_amount as amount, expense_category_code as categoryCode, expense_category as categoryString, expense_category_full_name as categoryReadableString, strftime('%s000',creation_date) as createdAt, currency_code as currencyCode, purchase_date as date, expense_id as expenseId, expense_type as expenseType, expense_type_code as expenseTypeCode, expense_id as backendId, location, location_object_id as locationObject_id, id, spend_category as spendCategory, spend_category_code as spendCategoryCode, vendor_name as vendor from expenses");
                getAccountInfoDao().executeRaw("insert into location select locations_city as city, locations_countryCode as countryCode, locations_countryName as countryName, locations_countrySubCode as countrySubCode, locations_currencyCode as currencyCode, locations_displayName as displayName, locations_id as backendId, locations_id as id, locations_subdivisionCode as subdivisionCode, locations_subdivisionName as subdivisionName, locations_usageTimestamp as usageTimestamp from locations");

            }
            if (oldVersion < 15) {
                // Existing rows read NULL in a column added this way; imageOrientation below
                // behaves the same.
                getAccountInfoDao().executeRaw("ALTER TABLE `"
                        + expenseTableName + "` ADD COLUMN localId long");
            }

            if (oldVersion < 16) {
                getAccountInfoDao().executeRaw("ALTER TABLE `" + expenseTableName
                        + "` ADD COLUMN imageOrientation integer");
            }
        } catch (SQLException e) {
            // Android records the new version once onUpgrade returns, and this catch lets it
            // return, so steps skipped by the failure are not retried on the next open.
            Ln.e(e, "Failed to upgrade database from version " + oldVersion + " to " + newVersion);
        } catch (Exception e) {
            // Unchecked exceptions are logged and swallowed too; only Errors leave this method.
            Ln.e(e, "Upgrade script is severely broken. Please, contact devs so that they fix it.");
        }
    }

    /**
     * Builds the account model from three full-table reads and attaches the grouped expense types
     * to the first stored AccountInfo. Returns null when any of it throws SQLException.
     */
    public final AccountInfoModel loadAccountInfoModel() {
        AccountInfoModel result = null;
        try {
            List<AccountInfo> accountInfos = getAccountInfoDao().queryForAll();
            List<EmailAddress> emailAddresses = getEmailAddressDao().queryForAll();
            List<ExpenseType> expenseTypes = getExpenseTypeDao().queryForAll();

            Map<String, ExpenseTypeGroup> groupMap = new HashMap<String, ExpenseTypeGroup>();
            List<ExpenseTypeGroup> groups = new ArrayList<ExpenseTypeGroup>();
            // The list keeps groups in first-seen order while the map finds them by name: parents
            // A, B, A give [A with two types, B with one]. A null parent is a valid HashMap key,
            // so such types share one group.
            for (ExpenseType type : expenseTypes) {
                String groupName = type.getParentCategory();
                if (!groupMap.containsKey(groupName)) {
                    ExpenseTypeGroup newGroup = new ExpenseTypeGroup();
                    newGroup.setName(groupName);
                    groups.add(newGroup);
                    groupMap.put(groupName, newGroup);
                }
                groupMap.get(groupName).addType(type);
            }
            groupMap.clear();
            AccountInfo accountInfo;
            // Extra account rows are ignored; with none, the model still carries the email
            // addresses and a null account.
            if (accountInfos != null && accountInfos.size() > 0) {
                accountInfo = accountInfos.get(0);
                accountInfo.setExpenseTypeGroups(groups);
                accountInfo.populate();
            } else {
                accountInfo = null;
            }
            result = new AccountInfoModel();
            result.setAccountInfo(accountInfo);
            result.setEmailAddresses(emailAddresses);

        } catch (SQLException sqlex) {
            sqlex.printStackTrace();
        }
        return result;
    }

    /**
     * Clears three tables in one transaction, so all empty or none do. Android's unchecked
     * SQLException is logged and rethrown after finally rolls back; ORMLite's checked one is only
     * logged, and the unmarked transaction still rolls back.
     */
    public final void clearAccountData() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            TableUtils.clearTable(getConnectionSource(), AccountInfo.class);
            TableUtils.clearTable(getConnectionSource(), EmailAddress.class);
            TableUtils.clearTable(getConnectionSource(), ExpenseType.class);
            db.setTransactionSuccessful();
        } catch (android.database.SQLException e) {
            Ln.e(e);
            throw e;
        } catch (SQLException e) {
            Ln.e(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * At most five locations, highest usageTimestamp first; persistExpense sets that timestamp
     * when a location is saved. An empty list on failure.
     */
    public final List<Location> getRecentLocations() {
        List<Location> result;
        try {
            // get some lastly used places
            QueryBuilder<Location, Integer> q = getLocationDao().queryBuilder();
            q.orderBy("usageTimestamp", false);
            q.limit(5L);
            result = getLocationDao().query(q.prepare());
        } catch (SQLException e) {
            Ln.e(e, "Failed to obtain recent locations");
            result = new LinkedList<Location>();
        }
        return result;
    }

    /**
     * Each id is matched against both localId and backendId, so one collection can mix the two
     * kinds; a row matching both is returned once. An empty list on failure.
     */
    public final List<Expense> findExpensesByLocalOrBackendIds(Collection<Long> ids) {
        List<Expense> result;
        try {
            result = getExpenseDao().queryBuilder().where().in("localId", ids).or().in("backendId", ids).query();
        } catch (SQLException e) {
            Ln.e(e, "Failed to get not ordered list of expenses");
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Filters tagged for ExpenseItem go on an item-table query joined to the expense query; those
     * tagged for Expense go on the expense query's own where. ORMLite's join is inner, so with
     * item filters expenses lacking an item row drop out; without them no join is made and such
     * expenses still match. Highest backendId first.
     */
    @SuppressWarnings("unchecked")
    public final List<Expense> findExpensesByFilters(final List<BaseFilter> filters) {
        List<Expense> result = null;

        try {
            final QueryBuilder<Expense, Integer> queryBuilder = getExpenseDao().queryBuilder();
            final QueryBuilder<ExpenseItem, Integer> detailsQueryBuilder = getExpenseItemDao().queryBuilder();

            List<BaseFilter> itemFilters = databaseHelper.filterByCategory(filters, ExpenseItem.class.getName());

            if (!itemFilters.isEmpty()) {
                ExpenseQueryBuilder.appendConditions(detailsQueryBuilder.where(), itemFilters);
                queryBuilder.join(detailsQueryBuilder);
            }

            final Where<Expense, Integer> rootWhere = queryBuilder.where();
            final List<BaseFilter> expenseFilters = databaseHelper.filterByCategory(filters, Expense.class.getName());
            ExpenseQueryBuilder.appendConditions(rootWhere, expenseFilters);

            result = queryBuilder.orderBy("backendId", false).query();
        } catch (SQLException e) {
            Ln.e(e, "Could not filter expense by parse code");
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Both writes share one transaction. The original and the replacement need different ids,
     * because the delete runs last and removes by the original's id. Returns the rows deleted, not
     * the rows written, or 0 with nothing changed when the replacement could not be written.
     */
    public final int replaceExpense(final Expense original, final Expense replacement) {
        final SQLiteDatabase db = getWritableDatabase();
        int result = 0;
        db.beginTransaction();
        try {
            // the replacement is stored before the original is removed; if it could not be
            // stored, the transaction ends unmarked and the original stays
            if (persistExpense(replacement) == 0) {
                return 0;
            }
            // deleteExpense reports SQL failures as 0 instead of throwing, so the transaction is
            // marked successful whatever it returns. An Error thrown by either call leaves finally
            // to roll back.
            result = deleteExpense(original);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Writes an expense and what it owns, the expense row last. An id of -1 on the expense or its
     * detail throws Error, which the SQLException handler here does not catch. Returns the lines
     * changed for the expense row, or 0 after a SQLException, by which point earlier rows may
     * already be written.
     */
    public final int persistExpense(final Expense expense) {
        int changedRowsCount;
        // check ID
        if (expense.getId() == -1L) {
            throw new Error("persistExpense - invalid ID");
        }

        try {
            // save or drop the error responses
            if (expense.isHasBackgroundOperationError()) {
                if (expense.isQueuedForResend()) {
                    getErrorResponseDao().delete(expense.getBackgroundErrorInstance());
                } else {
                    getErrorResponseDao().createOrUpdate(expense.getBackgroundOperationErrorResponse());
                }
            }

            if(expense.isHasExpenseError())
            {
                if( expense.isQueuedForResend())
                {
                    getErrorResponseDao().delete(expense.getExpenseErrorInstance());
                }else
                {
                    getErrorResponseDao().createOrUpdate(expense.getExpenseError());
                }
            }

            /**
             * Handle the location object if it's set, clean-up along the way
             */
            if (expense.getDetail() != null) {
                ExpenseItem itm = expense.getDetail();

                // ensure that the expense item has valid ID
                if (itm.getId() == -1L) throw new Error("persistDetail - invalid ID");

                final Location detailLocation = itm.getLocationObject();

                if (detailLocation != null) {
                    // A stored location whose backendId equals the detail location's id replaces
                    // the given object; Iterables.getFirst falls back to the given location when
                    // none matches, so the item keeps a non-null location.
                    Location initialLocation = Iterables.getFirst(getLocationDao().queryBuilder().where().eq("backendId", detailLocation.getId()).query(), detailLocation);
                    itm.setLocationObject(initialLocation);
                }
                // createOrUpdate inserts the item or updates the row with its id.
                getExpenseItemDao().createOrUpdate(itm);
            }

            // replace stored locations with the same display name by the detail's location

            final ExpenseItem detail = expense.getDetail();
            if (detail != null) {
                final Location nuLoc = detail.getLocationObject();
                if (nuLoc != null) {
                    final String lastLocationDisplayName = nuLoc.getLabel();
                    // Rows whose displayName equals the label are removed before create, which can
                    // include the row the backendId lookup returned; create below writes it back
                    // with a new usage time.
                    final DeleteBuilder<Location, Integer> q = getLocationDao().deleteBuilder();
                    q.where().eq("displayName", lastLocationDisplayName);
                    q.delete();
                    // Valid locations keep their id; only the usage time, which orders
                    // getRecentLocations, changes.
                    if (nuLoc.isValid()) {
                        if( expense.isExported()){
                            nuLoc.setUsageTimestamp(expense.getSendToCteAt().getMillis());
                        } else {
                            nuLoc.setUsageTimestamp(DateTime.now().getMillis());
                        }
                    } else {
                        List<Location> prevLocation = getLocationDao().queryBuilder().orderBy("backendId", false).limit(1).query();

                        // an invalid location gets the next id after the highest stored one
                        final int presumedId = prevLocation!=null && prevLocation.size() > 0 ? (prevLocation.get(0).getId() + 1) : 1;
                        nuLoc.setId(presumedId);
                        nuLoc.setUsageTimestamp(DateTime.now().getMillis());
                    }
                    getLocationDao().create(nuLoc);
                    // the item was written before its location had this row: point it at the row
                    getExpenseItemDao().update(detail);
                }
            }

            // getNumLinesChanged counts only this row's insert or update, not the dependent rows
            // written above.
            changedRowsCount = getExpenseDao().createOrUpdate(expense).getNumLinesChanged();
        } catch (SQLException sqle) {
            Ln.e(sqle, "could not add up one expense, skipping");
            changedRowsCount = 0;
        }
        return changedRowsCount;
    }

    /**
     * Delegates to deleteExpenses for one expense, with the same Error and SQLException behaviour.
     */
    public final int deleteExpense(final Expense expense) {
        return deleteExpenses(Collections.singletonList(expense));
    }

    /**
     * Changes the primary key through ORMLite's updateId; the item and error rows are left as they
     * are. Any exception, not only SQLException, is logged and gives 0.
     */
    public final int updateExpenseId(final Expense expense, final int newId) {
        int result = 0;
        try {
            result = getExpenseDao().updateId(expense, newId);
        } catch (Exception e) {
            Ln.e(e, "failed to update id of the expense");
        }
        return result;
    }

    /**
     * Removes each expense's error responses and detail item, then all expense rows in one batch,
     * with no transaction. An invalid id throws Error part way, after earlier dependents are gone
     * and before any expense row is deleted; a SQLException gives 0, keeping whatever was already
     * removed.
     */
    public final int deleteExpenses(final Collection<Expense> expenses) {
        int deleteCount = 0;
        try {

            for (final Expense expense : expenses) {
                if (expense.getId() == -1L) {
                    throw new Error("deleteExpenses - invalid expense ID");
                }
                if (expense.isHasBackgroundOperationError()) {
                    this.getErrorResponseDao().delete(expense.getBackgroundErrorInstance());
                }

                if(expense.isHasExpenseError()){
                    this.getErrorResponseDao().delete(expense.getExpenseErrorInstance());
                }

                if (expense.getDetail() != null) {
                    if (expense.getDetail().getId() == -1L) {
                        throw new Error("deleteExpenses - invalid expense item ID");
                    }
                    getExpenseItemDao().delete(expense.getDetail());
                }
            }

            deleteCount = getExpenseDao().delete(expenses);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return deleteCount;
    }

    /**
     * Matches backendId only, unlike findExpensesByLocalOrBackendIds; an empty list on failure.
     */
    public final List<Expense> findExpensesByBackendIds(final Iterable<Long> ids) {
        List<Expense> result = null;
        try {
            result = getExpenseDao().queryBuilder().where().in("backendId", ids).query();
        } catch (SQLException sqle) {
            Ln.e(sqle, "could not fetch expenses by id");
            result = new LinkedList<>();
        }
        return result;
    }

    // count expenses already exported

    public final long countExported() {
        long result = 0;
        try {
            final QueryBuilder<Expense, Integer> q = getExpenseDao().queryBuilder();
            // countOf counts in SQL without loading rows; a failure gives 0, the same as no
            // exported rows.
            final Where<Expense, Integer> w = q.where().eq("parsingStatusCode", ExpenseParseCode.EXPORTED);
            result = w.countOf();
        } catch (SQLException e) {
            Ln.e(e, "could not count historical items");
        }
        return result;
    }

    /**
     * Counts expenses whose parse code is neither hidden from the UI nor EXPORTED, so this and
     * countExported never overlap; NULL parse codes fall in neither, as NOT IN with NULL is not
     * true. The copy into an ArrayList is needed because Arrays.asList is fixed-size and add would
     * throw.
     */
    public final long countVisible() {
        long result = 0;
        try {
            List<ExpenseParseCode> invisible = new ArrayList<ExpenseParseCode>(Arrays.asList(ExpenseParseCode.getNotVisibleForTheUIParseCodes()));
            invisible.add(ExpenseParseCode.EXPORTED);
            result = getExpenseDao().queryBuilder().where().notIn("parsingStatusCode", invisible).countOf();
        } catch (SQLException e) {
            Ln.e(e, "could not count visible items");
        }
        return result;
    }

    /**
     * Fetches the DAO once and reuses it; the private getters here serve only this class.
     */
    private Dao<ErrorResponse, Integer> getErrorResponseDao() throws SQLException {
        if (errorResponseDao == null) {
            errorResponseDao = getDao(ErrorResponse.class);
        }
        return errorResponseDao;
    }

    private Dao<ExpenseItem, Integer> getExpenseItemDao() throws SQLException {
        if (expenseItemDao == null) {
            expenseItemDao = getDao(ExpenseItem.class);
        }
        return expenseItemDao;
    }

    private Dao<Expense, Integer> getExpenseDao() throws SQLException {
        if (expenseDao == null) {
            expenseDao = getDao(Expense.class);
        }
        return expenseDao;
    }

    private Dao<Location, Integer> getLocationDao() throws SQLException {
        if (locationDao == null) {
            locationDao = getDao(Location.class);
        }
        return locationDao;
    }

    /**
     * Public, unlike the getters above, so other code can query the email table directly.
     */
    public final Dao<EmailAddress, Integer> getEmailAddressDao() throws SQLException {
        if (emailAddressDao == null) {
            emailAddressDao = getDao(EmailAddress.class);
        }
        return emailAddressDao;
    }

    public final Dao<ExpenseType, Integer> getExpenseTypeDao() throws SQLException {
        if (expenseTypeDao == null) {
            expenseTypeDao = getDao(ExpenseType.class);
        }
        return expenseTypeDao;
    }

    /**
     * The DAO through which onUpgrade runs every raw SQL statement.
     */
    public final Dao<AccountInfo, Integer> getAccountInfoDao() throws SQLException {
        if (accountInfoDao == null) {
            accountInfoDao = getDao(AccountInfo.class);
        }
        return accountInfoDao;
    }

}
