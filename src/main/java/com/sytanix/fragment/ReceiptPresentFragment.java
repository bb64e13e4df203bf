/*
 * Runs the main expense list screen: it shows the user's expenses, lets the user pick several of
 * them for export, delete or edit, and offers a floating create menu for camera, gallery or manual
 * entry. Each selection lives in the adapter's per-item flags. The ListView's checked positions
 * are kept as a mirror of those flags, offset by the header row count. Any selection starts a
 * support action mode, whose callbacks reach back through the ICheckedExpensesList methods here.
 * Swipe and tap actions arrive as bus events and open dialogs with this fragment as target.
 * Confirmations come back to onPositiveClick by request code, which runs the data work on the
 * injected background task and then ends the action mode.
 */
package com.sytanix.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOverlay;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sytanix.R;
import com.sytanix.activity.AddNoteActivity;
import com.sytanix.activity.BaseActivity;
import com.sytanix.activity.EditReceiptDetailActivity;
import com.sytanix.activity.SettingsActivity;
import com.sytanix.auth.User;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.dataservices.os.NetworkInfoDataService;
import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.nativeui.ActivityIntents;
import com.sytanix.nativeui.BuildVersionChecks;
import com.sytanix.nativeui.DialogProvider;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.nativeui.OneTimeUseTooltip;
import com.sytanix.service.events.DeleteSwipeEvent;
import com.sytanix.service.events.ElementSwipedEvent;
import com.sytanix.service.events.ExpensesExportedEvent;
import com.sytanix.service.events.ExportSwipeEvent;
import com.sytanix.service.events.NoteClickEvent;
import com.sytanix.service.events.RetakeSwipeEvent;
import com.sytanix.service.events.ThumbnailClickEvent;
import com.sytanix.service.events.UploadProgressEvent;
import com.sytanix.util.EventBusHelper;
import com.sytanix.util.IBackgroundTask;
import com.sytanix.util.ObservableRunnable;
import com.sytanix.util.ReadWriteOperationsHelper;
import com.sytanix.util.RemoteConfigManager;
import com.sytanix.util.ShutdownConfig;
import com.sytanix.view.CustomListView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Implements the dialog listener interfaces so that dialogs shown with this fragment as target
 * report back here. CustomListView's no-item listener lets a tap on empty list space close the
 * create menu.
 */
public class ReceiptPresentFragment extends ReceiptListFragment implements AdapterView.OnItemLongClickListener,
        ConfirmationDialogFragment.ConfirmationDialogListener, EditExpenseConfirmationDialog.EditExpenseConfirmationDialogListener, ICheckedExpensesList,
        ProcessingErrorOptionsDialog.ProcessingErrorOptionsListener, CustomListView.OnNoItemClickListener {

    /**
     * The create menu's button is shown and hidden with its animation.
     */
    private static final boolean ANIMATE_CREATE_MENU_BUTTON = true;

    /**
     * Receives the export and delete runnables from onPositiveClick through addToFragment; it is
     * unsubscribed in onDestroyView.
     */
    @Inject
    IBackgroundTask backgroundTask;
    /**
     * Action-mode callbacks; onViewCreated points their checkedExpenses at this fragment before
     * any action mode is started.
     */
    @Inject
    PresentActionBarCallbacks presentActionBarCallbacks;
    @InjectView(R.id.no_expenses_arrow_layout)
    RelativeLayout noExpensesArrowLayout;
    @InjectView(R.id.no_expenses_text_layout)
    RelativeLayout noExpensesTextLayout;
    @InjectView(R.id.no_fetch_expenses_progress)
    ProgressBar noFetchExpensesProgress;
    @InjectView(R.id.button_create)
    FloatingActionMenu createMenu;
    @InjectView(R.id.action_create_capture)
    FloatingActionButton createCameraBtn;
    @InjectView(R.id.action_create_gallery)
    FloatingActionButton createGalleryBtn;
    @InjectView(R.id.action_create_manual)
    FloatingActionButton createManualBtn;
    @Inject
    NetworkInfoDataService networkInfoDataService;
    @Inject
    User user;
    @Inject
    DialogProvider dialogProvider;
    @Inject
    RemoteConfigManager remoteConfigManager;
    @Inject
    OneTimeUseTooltip oneTimeUseTooltip;
    @Inject
    UserDataService userDataService;
    @Inject
    ExpensesDataService expensesDataService;
    @Inject
    ReadWriteOperationsHelper readWriteOperationsHelper;
    @Inject
    Metrics metrics;
    @Inject
    ExportEventsToaster exportEventsToaster;
    /**
     * Guards the starting, finishing and clearing of actionMode in setActionModeActive and
     * clearSelection.
     */
    private final Object actionModeLock = new Object();
    /**
     * Null while no action mode is showing; setActionModeActive and clearSelection are the places
     * that reset it.
     */
    protected android.support.v7.view.ActionMode actionMode;
    /**
     * True while some row is swiped open; toggleCreateMenu keeps the create button hidden while it
     * is set.
     */
    private boolean hasSwipedSelection;
    /**
     * Set by a long press so that the next item click only flips that row's checked state instead
     * of opening the expense.
     */
    private boolean selectOnNextClick;
    /**
     * Ids restored from saved state under CHECKED_ITEMS_IDS; getSelectedExpenseIds hands them out
     * once.
     */
    private long[] pendingCheckedIds = {};

    @Override
    public final int getLayoutResId() {
        return R.layout.receipt_list_fragment;
    }

    @Override
    public final boolean hasHeaderBanner() {
        return true;
    }

    @Override
    public final boolean shouldOpenInEditMode() {
        return false;
    }

    @Override
    public final int getLoaderId() {
        return 1;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must supply a CustomListView; the cast is needed for
        // setOnNoItemClickListener.
        final CustomListView customListView = (CustomListView) getListView();
        customListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        customListView.setOnItemLongClickListener(this);
        customListView.setOnNoItemClickListener(this);
        customListView.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.background_white));
        metrics.track(Metrics.Category.EXPENSELIST, Metrics.Event.VIEW);
        // Lets the action-mode callbacks read and act on this fragment's checked expenses.
        presentActionBarCallbacks.checkedExpenses = this;

        // When no image picker is available the gallery button is GONE, so it takes no space in
        // the menu.
        createGalleryBtn.setVisibility(navigationService.isImagePickerAvailable() ? View.INVISIBLE : View.GONE);
        createMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            // Hold the list's selector and cache color hint from before the menu opened, so that
            // closing the menu can put them back.
            private Drawable savedSelector;
            private int savedCacheColorHint;

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onMenuToggle(boolean opened) {
                // The toggle can fire after the fragment is detached, when the colours and views
                // below must not be touched.
                if (isAdded() == false) {
                    return;
                }

                if (opened) {
                    createMenu.setMenuButtonColorNormalResId(R.color.white);
                    createMenu.getMenuIconView().setColorFilter(ContextCompat.getColor(context, R.color.sytanix_blue));
                    savedSelector = customListView.getSelector();
                    savedCacheColorHint = customListView.getCacheColorHint();
                    // ViewOverlay exists only from API 18, so older devices dim the list with half
                    // alpha instead.
                    if (BuildVersionChecks.isAtLeastJellyBeanMr2()) {
                        final ViewOverlay overlay = customListView.getOverlay();
                        if (overlay != null) {
                            final Drawable drawable = new ColorDrawable(ContextCompat.getColor(context, R.color.disabled_view_overlay));
                            // The drawable's bounds are set in a posted runnable so that they use
                            // the list's laid-out width and height.
                            customListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    drawable.setBounds(0, 0, customListView.getWidth(), customListView.getHeight());
                                    overlay.add(drawable);
                                }
                            });
                            // view here is the fragment root from onViewCreated, tinted with the
                            // same overlay colour as the list.
                            view.setBackgroundColor(ContextCompat.getColor(context, R.color.disabled_view_overlay));
                        }
                    } else {
                        customListView.setAlpha(0.5f);
                    }
                    // Choice mode is dropped on the next message loop pass, so taps on the dimmed
                    // list do not check rows.
                    customListView.post(new Runnable() {
                        @Override
                        public void run() {
                            customListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                        }
                    });
                    // While the menu is open, tapping a row only closes the menu, and long presses
                    // are switched off so they cannot start a selection.
                    customListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            closeCreateMenuIfOpen();
                        }
                    });
                    customListView.setOnItemLongClickListener(null);
                    customListView.setSelector(android.R.color.transparent);
                    customListView.setCacheColorHint(ContextCompat.getColor(context, R.color.transparent));
                } else {
                    createMenu.setMenuButtonColorNormalResId(R.color.sytanix_blue);
                    createMenu.getMenuIconView().setColorFilter(ContextCompat.getColor(view.getContext(), R.color.white));
                    if (isAdded() == false) {
                        return;
                    }

                    // Closing undoes each step of opening: the overlay or alpha, the root tint,
                    // multiple choice, and this fragment as the click and long-click listener.
                    if (BuildVersionChecks.isAtLeastJellyBeanMr2()) {
                        customListView.getOverlay().clear();
                        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.transparent));
                    } else {
                        customListView.setAlpha(1f);
                    }
                    customListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    customListView.setOnItemClickListener(ReceiptPresentFragment.this);
                    customListView.setOnItemLongClickListener(ReceiptPresentFragment.this);

                    // savedSelector is null if the menu closes without having opened in this
                    // listener, and then the list's current selector is kept.
                    if (savedSelector != null) {
                        customListView.setSelector(savedSelector);
                        customListView.setCacheColorHint(savedCacheColorHint);
                    }
                }
            }
        });

        // The create actions are wired only once remote config loads. If loading fails, only an
        // error is logged and the buttons get no click listeners.
        remoteConfigManager.loadRemoteConfig(getContext(), new RemoteConfigManager.Listener<ShutdownConfig>() {
            @Override
            public void onLoaded(final ShutdownConfig shutdownConfig) {
                final ReceiptPresentFragment fragment = ReceiptPresentFragment.this;
                // With features disabled, pressing the main menu button shows the shutdown screen
                // through BaseActivity, and the three create buttons get no listeners.
                if (shutdownConfig.disableFeatures) {
                    View.OnClickListener menuButtonListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentActivity activity = fragment.getActivity();
                            if (activity != null && activity instanceof BaseActivity) {
                                ((BaseActivity)activity).showInCMFragment(shutdownConfig);
                            }
                        }
                    };
                    fragment.createMenu.setOnMenuButtonClickListener(menuButtonListener);
                } else {
                    // Every create action first closes the menu, so the list is no longer dimmed
                    // when the user comes back from the launched screen.
                    fragment.createCameraBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.closeCreateMenuIfOpen();
                            fragment.navigationService.openCamera();
                            fragment.metrics.track(Metrics.Category.CAMERA_TAKEPHOTO, Metrics.Event.CLICK);
                        }
                    });
                    fragment.createGalleryBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.closeCreateMenuIfOpen();
                            fragment.metrics.track(Metrics.Category.EXPENSELIST_GALLERY, Metrics.Event.CLICK);
                            fragment.navigationService.openGallery();
                        }
                    });
                    fragment.createManualBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.closeCreateMenuIfOpen();
                            NavigationService navigationService = fragment.navigationService;
                            // Passes -1L as the expense id and true to the edit-expense intent for
                            // EditReceiptDetailActivity.
                            Intent intent = ActivityIntents.createEditExpenseIntent(navigationService.context, -1L, true, EditReceiptDetailActivity.class);
                            fragment.metrics.track(Metrics.Category.EXPENSELIST_ADDEXPENSE, Metrics.Event.CLICK);
                            navigationService.context.startActivity(intent);
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                Ln.e("Failed to load remote configuration");
            }
        });

        // Starts in the loading state: both empty-state layouts are hidden and the progress bar
        // shows until refreshContent decides. The header shows only when offline.
        noExpensesArrowLayout.setVisibility(View.GONE);
        noExpensesTextLayout.setVisibility(View.GONE);
        setHeaderVisibility(networkInfoDataService.isOffline() ? View.VISIBLE : View.GONE);
        noFetchExpensesProgress.setVisibility(View.VISIBLE);
        // PauseOnScrollListener pauses image loading during scroll and fling as the provider's
        // flags say. The overrides add hiding the create button while scrolling and showing it
        // again when idle.
        customListView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoaderProvider.get(),
                UniversalImageLoaderProvider.PAUSE_ON_SCROLL, UniversalImageLoaderProvider.PAUSE_ON_FLING) {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                // While an action mode is active the create button stays hidden, so scrolling must
                // not bring it back.
                if (actionMode == null) {
                    toggleCreateMenu(scrollState == SCROLL_STATE_IDLE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Refresh enablement is updated on every scroll callback before the image loader's
                // own handling.
                updateRefreshEnabled();
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        // Restores the selected ids for getSelectedExpenseIds and reopens the create menu if it
        // was open, matching the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            pendingCheckedIds = savedInstanceState.getLongArray("CHECKED_ITEMS_IDS");
            if (savedInstanceState.getBoolean("isCreateMenuOpen", false)) {
                createMenu.open(true);
            } else {
                closeCreateMenuIfOpen();
            }
        }
    }

    /**
     * Hides the button when visible is false or a row is swiped open. The menu is closed first so
     * that it does not stay expanded behind a hidden button. Otherwise the button is shown.
     */
    public final void toggleCreateMenu(boolean visible) {
        if (!visible || hasSwipedSelection) {
            closeCreateMenuIfOpen();
            createMenu.hideMenuButton(ANIMATE_CREATE_MENU_BUTTON);
        } else {
            createMenu.showMenuButton(ANIMATE_CREATE_MENU_BUTTON);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so the export toaster receives bus events
        // only while the fragment is resumed.
        EventBusHelper.unregister(exportEventsToaster);
    }

    @Override
    public void onResume() {
        // The content is refreshed before super.onResume. The action mode is then rebuilt if the
        // adapter still holds selected items, for example after the fragment comes back to the
        // foreground.
        refreshContent();
        super.onResume();
        EventBusHelper.register(exportEventsToaster);
        setActionModeActive(adapter.countSelected() > 0);
    }

    @Override
    public void onDestroyView() {
        // Detaches the long-click listener and the background task subscription before the views
        // go, and closes the menu so that no open state is left on the destroyed view.
        getListView().setOnItemLongClickListener(null);
        backgroundTask.unsubscribe();
        closeCreateMenuIfOpen();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.expenses_list_menu, menu);

        // Export all is shown only when the account does not export automatically and
        // exportAllEnabled is set; a hidden item is also disabled. Search is always hidden.
        boolean exportAllVisible = !accountInfoDataService.isAutoCte() && exportAllEnabled;
        menu.findItem(R.id.receipt_list_menu_export_all).setVisible(exportAllVisible).setEnabled(exportAllVisible);
        menu.findItem(R.id.search).setVisible(false).setEnabled(false);

        // The tooltip needs the activity's overlay view, so it is shown only while the fragment is
        // attached.
        if (isAdded()) {
            View overlay = getActivity().findViewById(R.id.oneTimeToolTip_overlay);
            oneTimeUseTooltip.showTooltip(getView(), null, ActionMenuView.class, R.string.we_moved_history_to_overflow, overlay, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The superclass gets the first chance; ids it does not handle fall to the switch, and
        // unknown ids return false.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.receipt_list_menu_settings:
                    operationsHelper.navigationService.openActivity(SettingsActivity.class);
                    metrics.track(Metrics.Category.EXPENSELIST_SETTINGS, Metrics.Event.CLICK);
                    break;
                case R.id.receipt_list_menu_help:
                    operationsHelper.navigationService.openUrl("https://help.example/home");
                    metrics.track(Metrics.Category.EXPENSELIST_HELP, Metrics.Event.CLICK);
                    break;
                case R.id.receipt_list_menu_export_all:
                    // Request code 100 brings the positive answer back to onPositiveClick, which
                    // exports all pending expenses.
                    DialogProvider.showConfirmationDialog(this, 100, "TAG_EXPORT",
                            getString(R.string.sytanix_export_all_confirmation), R.string.Export, R.string.cancel, null);
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Starts an action mode only if none exists and otherwise just invalidates it so it can redraw
     * for the new selection. Turning it off finishes it and clears the reference, so a later call
     * starts a fresh one.
     */
    private void setActionModeActive(boolean isActive) {
        synchronized (actionModeLock) {
            if (isActive) {
                if (actionMode == null) {
                    // startSupportActionMode may return null, and then actionMode stays null and
                    // the next call tries again.
                    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(presentActionBarCallbacks);
                    if (actionMode != null) {
                        actionMode.invalidate();
                    }
                } else {
                    actionMode.invalidate();
                }
                // The create button stays hidden for as long as items are selected; clearSelection
                // shows it again.
                createMenu.hideMenuButton(ANIMATE_CREATE_MENU_BUTTON);
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
            }
        }
    }

	@Override
    public final void refreshContent() {
        super.refreshContent();

        // With an empty adapter, the empty-state layouts replace the progress bar only once the
        // fetch-state preference is true. Until then the progress bar keeps showing.
        if (adapter != null && adapter.getCount()==0) {
			if (user.getBooleanPreference("PREFS_FETCH_EXPENSES_STATE", false)) {
	            noFetchExpensesProgress.setVisibility(View.GONE);
	            noExpensesArrowLayout.setVisibility(View.VISIBLE);
	            noExpensesTextLayout.setVisibility(View.VISIBLE);
	            setHeaderVisibility(View.VISIBLE);
			}
        } else {
            noExpensesArrowLayout.setVisibility(View.GONE);
            noExpensesTextLayout.setVisibility(View.GONE);
            noFetchExpensesProgress.setVisibility(View.GONE);
            setHeaderVisibility(View.VISIBLE);
            // Rebuilds the ListView checked flags from the adapter's selection flags after a
            // reload. Each adapter index i maps to list position i plus the header count. For
            // example, with one header, item 2 is list position 3.
            if (getCheckedExpenses().size() > 0) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    getListView().setItemChecked(getListView().getHeaderViewsCount() + i, adapter.getItemAt(i).isSelected());
                }
                setActionModeActive(adapter.countSelected() > 0);
            } else {
                clearSelection();
            }
        }
    }

    private void setHeaderVisibility(int visible) {
        if (headerTextView != null) {
            headerTextView.setVisibility(visible);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Set by onItemLongClick: the click that follows a long press only flips the ListView's
        // checked flag at that position and then clears the flag.
        if (selectOnNextClick) {
            selectOnNextClick = false;
            getListView().setItemChecked(position, !getListView().isItemChecked(position));
        } else {
            super.onItemClick(parent, v, position, id);
            // Flip-animation tags are cleared only when exactly one item is selected at this
            // point. The action mode is then closed in every case.
            if (adapter.countSelected() == 1) {
                clearFlipAnimationTags();
            }
            setActionModeActive(false);
            metrics.track(Metrics.Category.EXPENSELIST_EXPENSE, Metrics.Event.CLICK);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // Position 0 is treated as the header row, so a long press there is not consumed and does
        // not select anything.
        if (position == 0) {
            return false;
        } else {
            selectOnNextClick = true;
            // Converts the list position to an adapter index. For example, with one header view, a
            // long press at position 4 toggles adapter item 3.
            toggleExpenseSelection(position - getListView().getHeaderViewsCount());
            return true;
        }
    }

    @Override
    public final void onNoItemClick() {
        closeCreateMenuIfOpen();
    }

    /**
     * Takes an adapter index: it flips the item's selected flag, mirrors it into the ListView at
     * the index plus the header count, and turns the action mode on or off by whether any item is
     * still selected.
     */
    private void toggleExpenseSelection(int position) {
        boolean checked = !adapter.getItemAt(position).isSelected();
        adapter.getItemAt(position).setSelected(checked);

        Ln.d("onItemSelect " + position);
        getListView().setItemChecked(position + getListView().getHeaderViewsCount(), checked);
        setActionModeActive(adapter.countSelected() > 0);
    }

    // Hands out the ids restored from saved state once, then resets them
    @Override
    protected final long[] getSelectedExpenseIds() {
        // The finally block runs after the return value is taken, so the caller gets the restored
        // array and later calls get an empty one.
        try {
            return pendingCheckedIds;
        } finally {
            pendingCheckedIds = new long[0];
        }
    }

    public void onEventMainThread(NoteClickEvent event) {
        // If the create menu was open, the tap only closes it. Otherwise AddNoteActivity opens for
        // the expense, with the current activity's class passed under the intent extra.
        if (!closeCreateMenuIfOpen()) {
            NavigationService navigationService = this.navigationService;
            long expenseId = event.getId();
            Class callerClass = getActivity().getClass();
            Intent intent = ActivityIntents.createEditExpenseIntent(navigationService.context, expenseId, false, AddNoteActivity.class);
            intent.putExtra("intent", callerClass);
            navigationService.context.startActivity(intent);
            metrics.track(Metrics.Category.EXPENSELIST_EDITNOTE, Metrics.Event.CLICK);
        }
    }

    public void onEventMainThread(ThumbnailClickEvent event) {
        if (!closeCreateMenuIfOpen()) {
            // Thumbnail taps toggle selection directly, using the event's position as the adapter
            // index, unless they only close an open menu.
            toggleExpenseSelection(event.getPosition());
        }
    }

    public void onEventMainThread(RetakeSwipeEvent event) {
        // A background-operation error takes precedence over the expense's own error. Only when
        // both equal ERROR_CODE_NO_ERROR does the handler return early, showing the
        // processing-error dialog only if the retake option is set.
        Expense expense = event.getExpense();
        if (expense != null) {
            Integer errCode = expense.getBackgroundOperationErrorResponseCode();
            String errMessage = expense.getBackgroundOperationErrorResponseMessage();
            // errCode is an Integer, so equals compares the boxed value, not the reference.
            if (errCode.equals(Expense.ERROR_CODE_NO_ERROR)) {
                errCode = expense.getExpenseErrorCode();
                errMessage = expense.getExpenseErrorMessage();
                if (errCode.equals(Expense.ERROR_CODE_NO_ERROR)) {
                    if (expense.isRetakeErrorOption()) {
                        DialogProvider.showProcessingErrorDialog(this, expense.getId(), expense.isResendErrorOption());
                    }
                    return;
                }
            }
            // Switching on the Integer unboxes errCode, which holds whichever of the two error
            // codes was picked above.
            switch (errCode) {
                case Expense.INVALID_LOCATION_ERROR: {
                    // Request code 103 targets EditExpenseConfirmationDialog, whose edit choice
                    // comes back through onEditRequested.
                    DialogProvider.showDialogFragment(EditExpenseConfirmationDialog.newInstance(expense.getId(), errMessage), this, 103, "TAG_EDIT_EXPENSE");
                    break;
                }
                case 990:
                case 991:
                    // Codes 990 and 991 show the sign-out dialog with request code 104; its
                    // positive answer logs the user out in onPositiveClick.
                    DialogProvider.showSignOutDialog(this, 104, errMessage);
                    break;
                default:
                    // Every other error code shows the processing-error dialog, whose choices
                    // return through onRetake, onManualEntry or onResend.
                    DialogProvider.showProcessingErrorDialog(this, expense.getId(), expense.isResendErrorOption());
            }

        }
    }

    public void onEventMainThread(ExportSwipeEvent event) {
        // A swipe exports one expense: the dialog gets a count of 1 and the bundled id of the
        // swiped expense.
        DialogProvider.showExportDialog(this, 1, expensesHelper.bundleExpenseId(event.getExpense().getId()));
    }

    public void onEventMainThread(DeleteSwipeEvent event) {
        Expense item = event.getExpense();
        ExpenseParseCode parseCode = item.getParsingStatusCode();
        // Picks one of three delete dialogs, in this order: an expense being exported, a manual
        // expense that is only local, or any other expense. All three use request code 102, so
        // confirming deletes the expense in onPositiveClick.
        if (parseCode.isExporting()) {
            DialogProvider.showDeleteExportingDialog(this, 102, 1, expensesHelper.bundleExpenseId(item.getId()));
        } else if (item.isManualExpense() && parseCode.isLocalOnly()) {
            DialogProvider.showDeleteExportingConfirmDialog(this, 102, 1, expensesHelper.bundleExpenseId(item.getId()));
        } else {
            DialogProvider.showDeleteDialog(this, 102, 1, expensesHelper.bundleExpenseId(item.getId()));
        }
    }

    public void onEventMainThread(UploadProgressEvent event) {
        // Only the visible rows are scanned. The whole adapter is refreshed once when the
        // uploading expense is on screen; rows off screen are not refreshed here.
        int firstItem = getListView().getFirstVisiblePosition();
        int lastItem = getListView().getLastVisiblePosition();
        for (int i = firstItem; i <= lastItem; i++) {
            // List positions count the banner header; adapter positions do not.
            final ReceiptListItem listItem = adapter.getItemAt(i - getListView().getHeaderViewsCount());
            // The null checks skip positions with no list item or no expense before the ids are
            // compared.
            if (listItem != null && listItem.getExpense() != null && listItem.getExpense().getId() == event.getExpenseId()) {
                adapter.notifyDataSetChanged();
                break; // found visible expense to show progress
            }
        }
    }

    public void onEventMainThread(ExpensesExportedEvent event) {
        updateBanner();
    }

    @Override
    public final List<Expense> getCheckedExpenses() {
        // Reads selection from the adapter's item flags, not from the ListView's checked
        // positions. A null adapter gives an empty list.
        List<Expense> checkedExpenses = new ArrayList<>();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItemAt(i).isSelected()) {
                    checkedExpenses.add(adapter.getItemAt(i).getExpense());
                }
            }
        }
        return checkedExpenses;
    }

    @Override
    public final void clearSelection() {
        // Unchecks only the positions the ListView reports as checked, then clears the adapter
        // flags and shows the create button again.
        synchronized (actionModeLock) {
            ListView listView = getListView();
            SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
            if (checkedItems != null) {
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        listView.setItemChecked(checkedItems.keyAt(i), false);
                    }
                }
            }
            adapter.clearSelection();
            createMenu.showMenuButton(ANIMATE_CREATE_MENU_BUTTON);

            // The reference is dropped without calling finish, so the next
            // setActionModeActive(true) starts a new action mode.
            actionMode = null;
        }
    }

    @Override
    public final void exportSelected() {
        final List<Expense> expenses = getCheckedExpenses();
        // The export dialog gets the number of checked expenses and their bundled ids.
        DialogProvider.showExportDialog(this, expenses.size(), expensesHelper.bundleExpenseIds(expenses));
    }

    @Override
    public final void deleteSelected() {
        final List<Expense> expenses = getCheckedExpenses();
        // Dialog choice for a multi-selection: if any selected expense is exporting, the exporting
        // dialog wins. Otherwise the confirm dialog is used when at least one expense is manual
        // and any selected expense is local-only. Otherwise the plain delete dialog is used. For
        // example, a manual local-only expense plus a scanned one gives the confirm dialog.
        boolean expensesExporting = false;
        for (Expense expense : expenses) {
            if (expense.getParsingStatusCode().isExporting()) {
                expensesExporting = true;
                break;
            }
        }
        if (expensesExporting) {
            DialogProvider.showDeleteExportingDialog(this, 102, expenses.size(), expensesHelper.bundleExpenseIds(expenses));
        } else {
            boolean manualExpenses = false;
            for (Expense expense : expenses) {
                if (expense.isManualExpense()) {
                    manualExpenses = true;
                    break;
                }
            }
            if (manualExpenses) {
                // This check runs over every selected expense, not only over the manual ones.
                boolean exportingExpenses = false;
                for (Expense manualExpense : expenses) {
                    if (manualExpense.getParsingStatusCode().isLocalOnly()) {
                        exportingExpenses = true;
                        break;
                    }
                }
                if (exportingExpenses) {
                    DialogProvider.showDeleteExportingConfirmDialog(this, 102, expenses.size(), expensesHelper.bundleExpenseIds(expenses));
                    return;
                }
            }
            DialogProvider.showDeleteDialog(this, 102, expenses.size(), expensesHelper.bundleExpenseIds(expenses));
        }
    }

    @Override
    public final void editSelected() {
        metrics.track(Metrics.Category.EXPENSELIST_EDITEXPENSE, Metrics.Event.CLICK);
        // Needs at least one checked expense, since get(0) throws on an empty list. Only the first
        // checked expense is opened.
        navigationService.openEditReceiptDetail(getActivity(), getCheckedExpenses().get(0).getId(), false);
        setActionModeActive(false);
    }

    @Override
    public final void onPositiveClick(int requestCode, Bundle args) {
        // Request codes come from the dialogs shown here: 100 for export all, 102 for every delete
        // dialog, 104 for sign-out. Case 101 queues the given expense ids for export.
        switch (requestCode) {
            case 100:
                // The export, queue and delete work runs as ObservableRunnables on the background
                // task rather than in this click callback.
                backgroundTask.addToFragment(this, new ObservableRunnable() {
                    @Override
                    public Object compute() {
                        readWriteOperationsHelper.exportPendingExpenses();
                        return null;
                    }
                });
                metrics.track(Metrics.Category.EXPENSELIST_SENDALL, Metrics.Event.CLICK);
                break;
            case 101:
                // The ids are extracted from the dialog's args before the runnable is built, so
                // the runnable only captures the final list.
                final List<Long> expensesToExport = expensesHelper.extractExpenseIds(args);
                backgroundTask.addToFragment(this, new ObservableRunnable() {
                    @Override
                    public Object compute() {
                        readWriteOperationsHelper.queueForExport(expensesToExport);
                        return null;
                    }
                });
                metrics.trackWithIntValue(Metrics.Category.EXPENSELIST_SENDEXPENSE, Metrics.Event.CLICK, Metrics.Label.EXPENSELIST_SENDEXPENSE_NAME, expensesToExport.size());
                break;
            case 102:
                final List<Long> deleteExpenses = expensesHelper.extractExpenseIds(args);
                backgroundTask.addToFragment(this, new ObservableRunnable() {
                    @Override
                    public Object compute() {
                        readWriteOperationsHelper.deleteExpenses(deleteExpenses);
                        return null;
                    }
                });
                // Flip-animation tags on the visible rows are cleared once a delete is confirmed.
                clearFlipAnimationTags();
                metrics.trackWithIntValue(Metrics.Category.EXPENSELIST_DELETEEXPENSE, Metrics.Event.CLICK, Metrics.Label.EXPENSELIST_DELETEEXPENSE_NAME, deleteExpenses.size());
                break;
            case 104:
                metrics.track(Metrics.Category.USER_ACTION, Metrics.Event.SIGN_OUT);
                user.logout();
                navigationService.openSplash();
        }
        // Runs for every request code, including unknown ones, so any confirmed dialog ends the
        // selection's action mode.
        setActionModeActive(false);
    }

    @Override
    public final void onNegativeClick(int requestCode) {
    }

    @Override
    public final void onEditRequested(long expenseId) {
        metrics.track(Metrics.Category.USER_ACTION, Metrics.Event.EDIT_RECEIPT);
        navigationService.openEditReceiptDetail(getActivity(), expenseId, false);
    }

    @Override
    public final void onRetake(long expenseId) {
        metrics.track(Metrics.Category.EXPENSELIST_RETAKE, Metrics.Event.CLICK);
        navigationService.openCameraForExpense(expenseId);
    }

    @Override
    public final void onManualEntry(long expenseId) {
        metrics.track(Metrics.Category.EXPENSELIST_MANUAL_FROM_OCR, Metrics.Event.CLICK);
        navigationService.openCreateExpense(expenseId);
    }

    @Override
    public final void onResend(long expenseId) {
        metrics.track(Metrics.Category.EXPENSELIST_RESEND, Metrics.Event.CLICK);
        // Resend shows no dialog: it only sets the expense's parsing status to QUEUED_FOR_RESEND
        // through the data service.
        expensesDataService.setParsingStatusForIds(Collections.singletonList(expenseId), ExpenseParseCode.QUEUED_FOR_RESEND);
    }

    public final boolean closeCreateMenuIfOpen() {
        // Returns true when it closed an open menu, and callers such as the note and thumbnail
        // handlers then skip their own action for that tap.
        if (createMenu.isOpened()) {
            createMenu.close(true);
            return true;
        }
        return false;
    }

    public void onEventMainThread(ElementSwipedEvent event) {
        // An empty event means no row is swiped open any more. toggleCreateMenu(true) then shows
        // the button, or hides it while a swipe is open.
        hasSwipedSelection = !event.isEmpty();
        toggleCreateMenu(true);
    }

    private void clearFlipAnimationTags() {
        // Only the rows currently attached to the list are cleared, and rows without a
        // receipt_container are skipped.
        final int childs = getListView().getChildCount();
        for (int i = 0; i < childs; i++) {
            View view = getListView().getChildAt(i).findViewById(R.id.receipt_container);
            if (view == null) {
                continue;
            }
            if (view.getTag(R.id.flip_animation_check_tag) != null) {
                view.setTag(R.id.flip_animation_check_tag, null);
            }
            if (view.getTag(R.id.flip_animation_position_tag) != null) {
                view.setTag(R.id.flip_animation_position_tag, null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the menu state and the ids of the checked expenses under the same keys
        // onViewCreated reads back. An empty selection saves an empty array.
        outState.putBoolean("isCreateMenuOpen", createMenu.isOpened());
        List<Expense> selectedExpenses = getCheckedExpenses();
        long[] selectedExpensesIds = new long[selectedExpenses.size()];
        for (int i = 0; i < selectedExpenses.size(); i++) {
            selectedExpensesIds[i] = selectedExpenses.get(i).getId();
        }
        outState.putLongArray("CHECKED_ITEMS_IDS", selectedExpensesIds);
    }
}
