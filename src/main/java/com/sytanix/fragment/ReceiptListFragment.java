/*
 * Shows a list of expenses grouped into date sections, with swipe actions on each expense row and
 * an optional status banner above the list. Subclasses supply the layout, the loader id, whether a
 * banner exists and whether a tap opens an expense in edit mode. onViewCreated builds the adapter
 * and starts the loader, and onLoadFinished passes each loaded list to ReceiptListAdapter. The
 * adapter flattens the list into header, divider and expense rows, and carries selection over by
 * expense id. refreshContent recomputes the banner on a background task and invalidates the
 * options menu after each load, on resume and on connectivity events. Row clicks and swipes post
 * events on the event bus, and the fragment receives events only between onResume and onPause.
 */
package com.sytanix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.sytanix.R;
import com.sytanix.adapter.ReceiptListFilter;
import com.sytanix.auth.User;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.BannerStatus;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.model.SytanixLoader;
import com.sytanix.model.ExpensesHelper;
import com.sytanix.nativeui.Keyboard;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.service.events.AccountInfoChangedEvent;
import com.sytanix.service.events.ConnectivityChangedEvent;
import com.sytanix.service.events.DeleteSwipeEvent;
import com.sytanix.service.events.ElementSwipedEvent;
import com.sytanix.service.events.ExportSwipeEvent;
import com.sytanix.service.events.RetakeSwipeEvent;
import com.sytanix.sortfilter.ExpenseDateSource;
import com.sytanix.sync.SyncFrameworkHelper;
import com.sytanix.util.BannerStatusDataService;
import com.sytanix.util.EventBusHelper;
import com.sytanix.util.ExpenseViewUtil;
import com.sytanix.util.IBackgroundTask;
import com.sytanix.util.ObservableRunnable;
import com.sytanix.util.ReadOnlyOperationsHelper;
import com.sytanix.util.StringHelper;
import com.sytanix.view.binders.ExpenseMasterBinder;
import com.sytanix.view.listeners.SwipeRefreshListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDate;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

import rx.functions.Action1;

/**
 * The fragment is its own loader callback and item click listener, and getLoaderId is used both to
 * start the loader and to match its results.
 */
@SuppressWarnings({"unchecked", "unused"})
public abstract class ReceiptListFragment extends RoboListFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

  // Created in onViewCreated, so onResume, the event handlers and onLoadFinished all rely on the
  // view having been created first.
  protected ReceiptListAdapter adapter;
  // Recomputed from every list the matching loader delivers.
  protected boolean exportAllEnabled;
  @Inject Context context;
  @Inject IBackgroundTask backgroundTask;
  @Inject UniversalImageLoaderProvider imageLoaderProvider;
  @Inject Keyboard keyboard;
  @InjectView(R.id.list_swipe_to_refresh) SwipeRefreshLayout swipeRefreshLayout;
  // May be absent from the layout; the banner then never updates, because refreshContent checks
  // for null.
  @Nullable @InjectView(R.id.receipt_list_banner) TextView headerTextView;
  @Inject BannerStatusDataService bannerStatusDataService;
  @Inject SwipeRefreshListener swipeRefreshListener;
  @Inject NavigationService navigationService;
  @Inject SyncFrameworkHelper syncFrameworkHelper;
  @Inject ReadOnlyOperationsHelper operationsHelper;
  @Inject Metrics metrics;
  @Inject ExpensesHelper expensesHelper;
  @Inject User user;
  @Inject EventBusHelper eventBusWrapper;
  @Inject AccountInfoDataService accountInfoDataService;

  // Passed to the navigation service when an expense row is tapped.
  public abstract boolean shouldOpenInEditMode();

  // Results for any loader id other than getLoaderId are ignored. Position 1 is the first expense
  // row, because the adapter always starts a non-empty list with a date header. For example, if
  // the list was [header, A, divider, B] and the reload puts a local-only expense C on top, the
  // ids of A and C differ and the list scrolls back to the top.
  @Override public void onLoadFinished(final Loader loader, Object data) {
    final List<Expense> list = (List<Expense>) data;

    if (loader.getId() == getLoaderId()) {
      exportAllEnabled = expensesHelper.shouldEnableExportAllOption(list);

      Expense currentTopExpense = null;
      if (adapter.getCount() > 2) {
        currentTopExpense = adapter.getItemAt(1).getExpense();
      }

      // Selection survives a reload in two ways: through the ids from getSelectedExpenseIds, and
      // through createItem copying the state of the previous row with the same id.
      adapter.setExpensesKeepingSelection(list, getSelectedExpenseIds());

      // Only for loader id 2 is the raw list also stored in the adapter's public expenses field.
      if (loader.getId() == 2) {
        adapter.expenses = list;
      }

      if (currentTopExpense != null && adapter.getCount() > 2) {
        Expense newTopExpense = adapter.getItemAt(1).getExpense();
        if (newTopExpense != null
            && currentTopExpense.getId() != newTopExpense.getId()
            && newTopExpense.getParsingStatusCode().isLocalOnly()) {
          ListView listView = getListView();
          if (listView != null) {
            listView.smoothScrollToPosition(0);
          }
        }
      }
      refreshContent();
    }
  }

  // setHasOptionsMenu is needed for the fragment to take part in the options menu, which
  // refreshOptionsMenu later invalidates.
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    return inflater.inflate(getLayoutResId(), container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    // The banner is added as a non-selectable header before setListAdapter, which older list views
    // require. onItemClick subtracts it again through getHeaderViewsCount.
    if (hasHeaderBanner()) {
      View layout = View.inflate(getActivity(), R.layout.receipt_banner_view, null);
      getListView().addHeaderView(layout, null, false);
    }
    super.onViewCreated(view, savedInstanceState);
    adapter = new ReceiptListAdapter(context);
    setListAdapter(adapter);
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setOnRefreshListener(swipeRefreshListener);
      swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.swipe_refresh_layout_color));
    }
    getListView().setOnItemClickListener(this);
    // The image loader is paused while scrolling and flinging, as the provider's flags set. Every
    // scroll also re-checks whether pull-to-refresh may start.
    getListView().setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoaderProvider.get(),
        UniversalImageLoaderProvider.PAUSE_ON_SCROLL, UniversalImageLoaderProvider.PAUSE_ON_FLING) {
      @Override public final void onScroll(AbsListView absListView, int first, int visible, int total) {
        updateRefreshEnabled();
        super.onScroll(absListView, first, visible, total);
      }
    });
    // Hides the keyboard when the user drags, and calls performClick on release. Returning false
    // still lets the list handle the touch as usual.
    getListView().setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_MOVE) {
          keyboard.hideKeyboard(view);
        } else if (action == MotionEvent.ACTION_UP) {
          view.performClick();
        }
        return false;
      }
    });
    // Uses the activity's loader manager, so a loader that already has this id is reused;
    // otherwise onCreateLoader builds one.
    getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, this);
  }

  @Override public void onResume() {
    super.onResume();
    // Rebinds the banner, menu and rows, since data may have changed while the fragment was
    // paused.
    refreshContent();
    adapter.notifyDataSetChanged();
    // Paired with the unregister call in onPause, so event handlers run only while the fragment is
    // resumed.
    EventBusHelper.register(this);
  }

  @Override public void onPause() {
    super.onPause();
    EventBusHelper.unregister(this);
  }

  // Computes the banner status in compute() through backgroundTask, and applies it in the Action1
  // callback. Checks run in this order: maintenance, then offline, then online. The status is null
  // only when bannerStatusDataService is null, and the callback then leaves the banner unchanged.
  public final void updateBanner() {
    backgroundTask
        .addToFragmentWithResult(this, new ObservableRunnable() {
          @Override public final Object compute() {
            BannerStatus status = null;
            if (bannerStatusDataService != null) {
              BannerStatusDataService service = bannerStatusDataService;
              if (service.maintenanceModeDataService.enabled) {
                status = BannerStatus.MAINTENANCE_BACKEND;
              } else if (service.networkInfoDataService.isOffline()) {
                // Offline with no active expenses always shows NO_CONNECTION. Otherwise the
                // pending-work query below chooses between NO_CONNECTION and asking the user to
                // reconnect.
                if (service.hasNoActiveExpenses()) {
                  status = BannerStatus.NO_CONNECTION;
                } else {
                  // Codes of expenses that still wait for a server round trip
                  List<ExpenseParseCode> pendingCodes = Arrays.asList(ExpenseParseCode.ANALYZING_REMOTELY_PENDING,
                      ExpenseParseCode.QUEUED_FOR_CREATION, ExpenseParseCode.QUEUED_FOR_DELETE,
                      ExpenseParseCode.QUEUED_FOR_EXPORT, ExpenseParseCode.QUEUED_FOR_MODIFY,
                      ExpenseParseCode.QUEUED_FOR_UPLOAD, ExpenseParseCode.QUEUED_FOR_RESEND,
                      ExpenseParseCode.UNPARSED, ExpenseParseCode.UPLOADED,
                      ExpenseParseCode.UPLOADED_BUT_NOT_QUEUED,
                      ExpenseParseCode.QUEUED_FOR_EXPORT_ON_SERVER,
                      ExpenseParseCode.QUEUED_FOR_MODIFY_AND_EXPORT);
                  // Any expense in one of these codes means OPERATION_PENDING_PLEASE_CONNECT; an
                  // empty result falls back to NO_CONNECTION.
                  status = service.expensesDataService.queryExpensesByParseCodes(false, pendingCodes).isEmpty()
                      ? BannerStatus.NO_CONNECTION : BannerStatus.OPERATION_PENDING_PLEASE_CONNECT;
                }
              } else {
                // When there are neither expenses nor active expenses, this block is skipped and
                // DEFAULT is shown.
                if (!service.hasNoExpenses() || !service.hasNoActiveExpenses()) {
                  // The expenses of the current list, as its loader queries them: neither exported
                  // nor hidden.
                  List<Expense> expenses = service.expensesDataService.queryExpensesByParseCodes(true,
                      com.google.common.collect.Lists.asList(ExpenseParseCode.EXPORTED, ExpenseParseCode.getNotVisibleForTheUIParseCodes()));
                  // Checked first, so the auto-export notice takes precedence over every
                  // recognition status below.
                  if (service.accountInfoDataService.isAutoCte() && ExpensesDataService.hasExportableExpense(expenses)) {
                    return BannerStatus.WILL_BE_AUTO_EXPORTED;
                  }
                  if (!service.expensesDataService.allProcessedOrInError(expenses)) {
                    return BannerStatus.I_PROMISE_WE_LL_GET_IT_RECOGNIZED;
                  }
                  // Reached only when every listed expense is processed or in error.
                  // DONE_READY_FOR_EXPORT is shown while active expenses remain.
                  if (service.expensesDataService.allProcessedOrInError(expenses) && !service.hasNoActiveExpenses()) {
                    return BannerStatus.DONE_READY_FOR_EXPORT;
                  }
                  // Some expenses exist but none is active. The first-time-user preference, which
                  // defaults to true, chooses between the history-page hint and ALL_DONE.
                  if (service.hasNoActiveExpenses() && !service.hasNoExpenses()) {
                    return service.user.getBooleanPreference("PREFS_FIRST_TIME_USER", true)
                        ? BannerStatus.HEY_THERE_IS_HISTORY_PAGE_LOOK_AT_IT : BannerStatus.ALL_DONE;
                  }
                }
                // Any online case not matched above falls through to DEFAULT.
                status = BannerStatus.DEFAULT;
              }
            }
            return status;
          }
        }, new Action1() {
          // Runs with the computed status. A hidden status collapses the banner; any other status
          // sets its text and colors from the status's resource ids.
          @Override public void call(Object o) {
            BannerStatus status = (BannerStatus) o;
            if (status != null && headerTextView != null) {
              if (status.isHidden()) {
                headerTextView.setVisibility(View.GONE);
              } else {
                headerTextView.setVisibility(View.VISIBLE);
                headerTextView.setText(status.getMsgId());
                headerTextView.setBackgroundColor(ContextCompat.getColor(context, status.getBackgroundColorId()));
                headerTextView.setTextColor(ContextCompat.getColor(context, status.getTextColorId()));
              }
            }
          }
        });
  }

  @Override public void onDestroyView() {
    // Detaches the listener before the view goes away, so the list no longer calls back into this
    // fragment.
    getListView().setOnItemClickListener(null);
    super.onDestroyView();
  }

  @Override public void onDestroy() {
    // Drops the pending background work, so a banner result is not delivered after the fragment is
    // destroyed.
    backgroundTask.unsubscribe();
    super.onDestroy();
  }

  // The banner depends on the offline state, so it and the rows are redrawn. Regaining a
  // connection also requests a sync.
  @SuppressWarnings({"UnusedDeclaration"}) public void onEventMainThread(ConnectivityChangedEvent event) {
    refreshContent();
    adapter.notifyDataSetChanged();
    if (event.isConnected()) {
      syncFrameworkHelper.requestSync();
    }
  }

  // Only the options menu and the rows are redrawn here; the banner is left as it is.
  @SuppressWarnings({"UnusedDeclaration"}) public void onEventMainThread(AccountInfoChangedEvent event) {
    refreshOptionsMenu();
    adapter.notifyDataSetChanged();
  }

  // The banner is recomputed only when the subclass has one and the layout provides
  // headerTextView.
  public void refreshContent() {
    if (hasHeaderBanner() && headerTextView != null) {
      updateBanner();
    }
    refreshOptionsMenu();
  }

  private void refreshOptionsMenu() {
    // getActivity is null once the fragment is detached, and refreshContent can run at such a
    // time.
    if (getActivity() != null) {
      getActivity().invalidateOptionsMenu();
    }
  }

  // The ListView position counts the banner header, so it is shifted to an adapter position. For
  // example, with one banner header, i = 2 gives adapter position 1, the first expense row.
  // Tapping a date header or divider, which has no expense, or any position out of range, restarts
  // the loader instead of navigating.
  @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    int adjustedPosition = i - getListView().getHeaderViewsCount();
    if (adjustedPosition >= 0 && adjustedPosition < getListAdapter().getCount()) {
      ReceiptListItem item = (ReceiptListItem) getListAdapter().getItem(adjustedPosition);
      Expense expense = item.getExpense();
      if (expense == null) {
        getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
      } else {
        navigationService.openEditReceiptDetail(getActivity(), expense.getId(), shouldOpenInEditMode());
      }
    } else {
      getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
    }
  }

  public abstract int getLayoutResId();

  public abstract int getLoaderId();

  public abstract boolean hasHeaderBanner();

  // Stops the refresh spinner. A non-empty adapter, meaning at least one expense row was built,
  // clears the first-time-export preference.
  public final void onRefreshFinished() {
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setRefreshing(false);
    }

    if (getListAdapter().getCount() > 0) {
      user.setBooleanPreference("PREFS_FIRST_TIME_EXPORT", false);
    }
  }

  // The loader id comes from getLoaderId, not from the argument. The loader's members are injected
  // through the activity's injector.
  @Override public Loader<List<Expense>> onCreateLoader(int i, Bundle bundle) {
    SytanixLoader loader = new SytanixLoader(context, getLoaderId());
    RoboGuice.injectMembers(getActivity(), loader);
    return loader;
  }

  @Override public void onLoaderReset(Loader loader) {

  }

  // Pull-to-refresh is allowed only when the first row is fully at the top; an empty list disables
  // it.
  protected final void updateRefreshEnabled() {
    boolean enableRefresh = getListView() != null
        && getListView().getChildCount() > 0
        && getListView().getFirstVisiblePosition() == 0
        && getListView().getChildAt(0).getTop() == 0;
    swipeRefreshLayout.setEnabled(enableRefresh);
  }

  // Returns no ids by default. Subclasses can override it so that onLoadFinished keeps those
  // expenses selected.
  protected long[] getSelectedExpenseIds() {
    return new long[] {};
  }

  // One row of the flattened list. getViewType returns one of the ViewType constants from 1 to 4,
  // and the adapter maps these to 0 to 3.
  public interface ReceiptListItem {
    int getViewType();

    View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup);

    Expense getExpense();

    boolean isSelected();

    void setSelected(boolean selected);

    /**
     * An enum without constants, used only to hold the int view-type values.
     */
    enum ViewType {;

      public static final int TYPE_SNAPSHOT_WITH_DATA = 1;
      public static final int TYPE_SNAPSHOT_WITH_ACTION = 2;
      public static final int TYPE_DATE_HEADER = 3;
      public static final int TYPE_DIVIDER = 4;
      private static final int[] VALUES = {TYPE_SNAPSHOT_WITH_DATA, TYPE_SNAPSHOT_WITH_ACTION, TYPE_DATE_HEADER, TYPE_DIVIDER};

      /**
       * Returns a copy, so callers cannot change VALUES. Its length, 4, is the adapter's view type
       * count.
       */
      public static int[] allTypes() {
        return VALUES.clone();
      }

    }
  }

  // Row for a processed expense that offers no retake. It only inflates or recycles its layout;
  // the adapter binds the expense data.
  protected static final class SnapshotWithDataItem implements ReceiptListItem {

    private Expense expense;
    private boolean selected;

    public SnapshotWithDataItem(Expense expense, boolean selected) {
      this.expense = expense;
      this.selected = selected;
    }

    @Override public final int getViewType() {
      return ViewType.TYPE_SNAPSHOT_WITH_DATA;
    }

    @Override public final View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup) {
      return convertView == null ? layoutInflater.inflate(R.layout.receipt_snapshot_view_with_data, viewGroup, false) : convertView;
    }

    @Override public final Expense getExpense() {
      return expense;
    }

    @Override public final boolean isSelected() {
      return selected;
    }

    @Override public final void setSelected(boolean selected) {
      this.selected = selected;
    }

  }

  // Row for every other expense, as chosen by createItem.
  protected static final class SnapshotWithActionItem implements ReceiptListItem {

    private Expense expense;
    private boolean selected;

    public SnapshotWithActionItem(Expense expense, boolean selected) {
      this.expense = expense;
      this.selected = selected;
    }

    @Override public final int getViewType() {
      return ViewType.TYPE_SNAPSHOT_WITH_ACTION;
    }

    @Override public final View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup) {
      return convertView == null ? layoutInflater.inflate(R.layout.receipt_snapshot_view_with_action, viewGroup, false) : convertView;
    }

    @Override public final Expense getExpense() {
      return expense;
    }

    @Override public final boolean isSelected() {
      return selected;
    }

    @Override public final void setSelected(boolean selected) {
      this.selected = selected;
    }

  }

  // Section title row. It has no expense, so it can never be selected.
  protected static final class DateHeaderItem implements ReceiptListItem {

    private String text;

    public DateHeaderItem(String text) {
      this.text = text;
    }

    @Override public final int getViewType() {
      return ViewType.TYPE_DATE_HEADER;
    }

    /**
     * The text is set on every call, because a recycled view may still show another section's
     * title.
     */
    @Override public final View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup) {
      if (convertView == null) {
        convertView = layoutInflater.inflate(R.layout.receipt_list_date_group_header, viewGroup, false);
      }

      ((TextView) convertView.findViewById(R.id.receipt_list_date_group_header)).setText(text);

      return convertView;
    }

    @Override public final Expense getExpense() {
      return null;
    }

    @Override public final boolean isSelected() {
      return false;
    }

    @Override public final void setSelected(boolean selected) {
    }

  }

  // Separator between consecutive expenses in the same section.
  protected static final class DividerItem implements ReceiptListItem {

    @Override public final int getViewType() {
      return ViewType.TYPE_DIVIDER;
    }

    @Override public final View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup) {
      if (convertView == null) {
        return layoutInflater.inflate(R.layout.receipt_list_divider, viewGroup, false);
      } else {
        return convertView;
      }
    }

    @Override public final Expense getExpense() {
      return null;
    }

    @Override public final boolean isSelected() {
      return false;
    }

    @Override public final void setSelected(boolean selected) {
    }

  }

  // Turns expenses into sectioned rows and binds each row's swipe actions. In its click and swipe
  // listeners, the expense is found from the row's view rather than by position.
  public static class ReceiptListAdapter extends com.daimajia.swipe.adapters.ArraySwipeAdapter<ReceiptListItem> {

    private Filter filter;
    protected List<ReceiptListItem> items = new ArrayList<>();
    protected LayoutInflater inflater;
    /**
     * Ids of the rows whose swipe menu is currently open, updated by swipeListener.
     */
    private Set<Long> swipedExpenseIds = new HashSet<>();
    @Inject ExpenseViewUtil expenseAwareViewHelper;
    @Inject UserDataService userDataService;
    @Inject EventBusHelper eventBusWrapper;
    @Inject ExpenseMasterBinder expenseMasterBinder;
    @Inject ExpensesHelper expensesHelper;
    public List<Expense> expenses;

    public ReceiptListAdapter(Context context) {
      super(context);
      RoboGuice.injectMembers(context, this);
      inflater = LayoutInflater.from(context);
      mItemManger.setMode(com.daimajia.swipe.util.Attributes.Mode.Single);
    }

    /**
     * Header and divider rows always report false, so only expense rows are counted.
     */
    public final int countSelected() {
      int count = 0;
      for (int i = 0; i < items.size(); i++) {
        if (getItemAt(i).isSelected()) {
          ++count;
        }
      }
      return count;
    }

    public final void setExpenses(List<Expense> expenseMasters) {
      setExpensesKeepingSelection(expenseMasters, new long[] {});
    }

    public final void clearSelection() {
      for (int i = 0; i < items.size(); i++) {
        if (getItemAt(i).isSelected()) {
          getItemAt(i).setSelected(false);
        }
      }
    }

    @Override public Object getItem(int i) {
      return getItemAt(i);
    }

    /**
     * Walks the expenses in order and moves forward through groupKeys, stopping at the first key
     * not later than the expense's date; the index never moves back. For example, with keys k0 >
     * k1 and an expense dated between them, the index stops at 1. A new index adds a section
     * header, and a repeated index adds a divider. The index can reach groupKeys.length, so
     * groupNamesIds is indexed up to that value. items is replaced only at the end, so createItem
     * still sees the previous rows' selection.
     */
    public final void setExpensesKeepingSelection(List<Expense> expenses, long[] expenseIdsToKeepSelected) {
      List<ReceiptListItem> newList = new ArrayList<>();
      List<ReceiptListItem> deferredUnmapped = new ArrayList<>();

      Set<Long> selectedExpenses =
          new HashSet<>(expenseIdsToKeepSelected.length == 0 ? Collections.<Long>emptyList() : com.google.common.primitives.Longs.asList(expenseIdsToKeepSelected));
      int[] groupNamesIds = expensesHelper.getReceiptListSectionNameIds();
      LocalDate[] groupKeys = expensesHelper.getReceiptListSections();

      if (expenses != null) {
        int prevIndexInGroups = -1;
        for (int i = 0; i < expenses.size(); i++) {
          Expense expense = expenses.get(i);
          if (expense != null) {
            // Changes the status on the passed Expense object itself, not on a copy.
            if (expensesHelper.isCurrentlyBeingExportedOnServer(expense)) {
              expense.setParsingStatusCode(ExpenseParseCode.QUEUED_FOR_EXPORT_ON_SERVER);
            }

            LocalDate dateToUse;
            // Exported expenses sorted by receipt date use the receipt's date; all others use the
            // creation date. An expense without a receipt date is deferred to the end of the list.
            if (expense.isExported() && userDataService.getListSortCode() == ExpenseDateSource.DATE_ON_RECEIPT.code) {
              if (expense.getDetail() == null || StringHelper.isNullOrEmpty(expense.getDetail().getDate())) {
                dateToUse = null;
              } else {
                dateToUse = new LocalDate(expense.getDetail().getDate());
              }
            } else {
              dateToUse = new LocalDate(expense.getCreatedAt());
            }

            if (dateToUse != null) {
              int indexInGroups = Math.max(prevIndexInGroups, 0);
              while (indexInGroups < groupKeys.length) {
                if (groupKeys[indexInGroups].compareTo(dateToUse) > 0) {
                  ++indexInGroups;
                } else {
                  break;
                }
              }

              if (prevIndexInGroups != indexInGroups) {
                newList.add(new DateHeaderItem(getContext().getString(groupNamesIds[indexInGroups]).toUpperCase(Locale.getDefault())));
              } else {
                newList.add(new DividerItem());
              }
              prevIndexInGroups = indexInGroups;

              ReceiptListItem converted = createItem(expense);
              if (selectedExpenses.contains(expense.getId())) {
                converted.setSelected(true);
              }
              newList.add(converted);
            } else {
              deferredUnmapped.add(createItem(expense));
            }
          } else {
            Ln.e("ReceiptListFragment - setReceiptList: list included an ExpenseMaster with null Expense.");
          }
        }

        // Expenses without a usable date go under the last section
        for (ReceiptListItem item : deferredUnmapped) {
          // The first deferred item gets the last section's header, unless that section is already
          // open. Adding groupNamesIds.length pushes the index past the limit, so later deferred
          // items get dividers. For example, with 4 names and the index at 1, the header is added,
          // the index becomes 5, and the next item gets a divider.
          if (prevIndexInGroups < groupNamesIds.length - 1) {
            newList.add(new DateHeaderItem(getContext()
                .getString(groupNamesIds[groupNamesIds.length - 1])
                .toUpperCase(Locale.getDefault())));
            prevIndexInGroups += groupNamesIds.length;
          } else {
            newList.add(new DividerItem());
          }
          newList.add(item);
        }
      }

      // Replaces the rows at once and tells the list to redraw them.
      items = newList;
      notifyDataSetChanged();
    }

    /**
     * Processed expenses without a retake option get a data row; all others get an action row.
     * Selection is copied from the previous rows.
     */
    private ReceiptListItem createItem(Expense expense) {
      return expense.isProcessed() && !expense.isRetakeErrorOption()
          ? new SnapshotWithDataItem(expense, isExpenseSelected(expense))
          : new SnapshotWithActionItem(expense, isExpenseSelected(expense));
    }

    /**
     * Linear search of the previous rows by expense id; an unknown expense is not selected.
     */
    private boolean isExpenseSelected(Expense expense) {
      boolean selected = false;
      for (ReceiptListItem item : items) {
        //noinspection ConstantConditions
        if (item.getExpense() != null && expense != null && item.getExpense().getId() == expense.getId()) {
          selected = item.isSelected();
          break;
        }
      }
      return selected;
    }

    @Override public int getViewTypeCount() {
      return ReceiptListItem.ViewType.allTypes().length;
    }

    @Override public int getItemViewType(int localPosition) {
      // View types 1 to 4 become 0 to 3, as the adapter contract requires values below
      // getViewTypeCount.
      return getItemAt(localPosition).getViewType() - 1;
    }

    @Override public long getItemId(int position) {
      // The position serves as the id, so ids are not stable across reloads.
      return position;
    }

    @Override public synchronized int getCount() {
      return items.size();
    }

    public final ReceiptListItem getItemAt(int position) {
      // Returns null for out-of-range positions instead of throwing.
      return position < getCount() && position >= 0 ? items.get(position) : null;
    }

    /**
     * A recycled SwipeLayout is closed without animation and loses its listener before reuse. Drag
     * edges are cleared, so actions from the previous row do not carry over. Exported expenses get
     * no swipe actions. Otherwise delete goes on the left edge, and export or else retake goes on
     * the right.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      ReceiptListItem item = getItemAt(position);

      if (convertView instanceof SwipeLayout) {

        SwipeLayout swipeLayout = (SwipeLayout) convertView;
        if (swipeLayout.getOpenStatus() == SwipeLayout.Status.Open) {
          swipeLayout.close(false, true);
        }
        swipeLayout.removeSwipeListener(swipeListener);
      }
      View rowView = item.getView(inflater, convertView, parent);

      if (item.getExpense() != null) {
        Expense expense = item.getExpense();

        this.expenseMasterBinder.bindExpense(rowView, expense, position, false, item.isSelected());

        // Expense row layouts must contain a view with id swipe, which is cast to SwipeLayout
        // here.
        SwipeLayout swipeLayout = (SwipeLayout) rowView.findViewById(R.id.swipe);
        swipeLayout.getDragEdgeMap().clear();
        // Removing the listener before adding it keeps a single registration when the view is
        // bound again.
        swipeLayout.removeSwipeListener(swipeListener);
        swipeLayout.addSwipeListener(swipeListener);

        if (!expense.isExported()) {
          if (expensesHelper.shouldEnableDeleteOption(expense)) {
            View deleteButton = swipeLayout.findViewById(R.id.actionDelete);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, (LinearLayout) deleteButton);
            deleteButton.setOnClickListener(deleteClickListener);
          }
          if (expensesHelper.shouldEnableExportOption(expense)) {
            View exportButton = swipeLayout.findViewById(R.id.actionExport);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, (LinearLayout) exportButton);
            exportButton.setOnClickListener(exportClickListener);
          } else if (expense.isRetakeErrorOption()) {
            View retakeButton = swipeLayout.findViewById(R.id.actionRetake);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, (LinearLayout) retakeButton);
            retakeButton.setOnClickListener(retakeClickListener);
          }
        }
      }
      bindSwipeLayout(position, rowView);
      return rowView;
    }

    private View.OnClickListener retakeClickListener = new View.OnClickListener() {
      @Override public final void onClick(View view) {
        // Each action closes every open row first, then posts an event for the expense found from
        // the tapped view.
        mItemManger.closeAllItems();
        Expense foundExpense = ExpenseViewUtil.findExpense(view);
        if (foundExpense != null) {
          EventBusHelper.post(new RetakeSwipeEvent(foundExpense));
        }
      }
    };

    private View.OnClickListener exportClickListener = new View.OnClickListener() {
      @Override public final void onClick(View view) {
        mItemManger.closeAllItems();
        Expense foundExpense = ExpenseViewUtil.findExpense(view);
        if (foundExpense != null) {
          EventBusHelper.post(new ExportSwipeEvent(foundExpense));
        }
      }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
      @Override public final void onClick(View view) {
        mItemManger.closeAllItems();
        Expense foundExpense = ExpenseViewUtil.findExpense(view);
        if (foundExpense != null) {
          EventBusHelper.post(new DeleteSwipeEvent(foundExpense));
        }
      }
    };

    /**
     * Tracks which rows are open and posts, after each open or close, whether none remain open.
     */
    private SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {
      @Override public final void onStartOpen(SwipeLayout swipeLayout) {
      }

      @Override public final void onOpen(SwipeLayout swipeLayout) {
        Expense expense = ExpenseViewUtil.findExpense(swipeLayout);
        swipedExpenseIds.add(expense.getId());
        EventBusHelper.post(new ElementSwipedEvent(swipedExpenseIds.isEmpty()));
      }

      @Override public final void onClose(SwipeLayout swipeLayout) {
        Expense expense = ExpenseViewUtil.findExpense(swipeLayout);
        swipedExpenseIds.remove(expense.getId());
        EventBusHelper.post(new ElementSwipedEvent(swipedExpenseIds.isEmpty()));
      }

    };

    @Override public Filter getFilter() {
      // Created on first use and reused after that, wrapping this adapter.
      if (filter == null) {
        filter = new ReceiptListFilter(this);
      }
      return filter;
    }

  }

}
