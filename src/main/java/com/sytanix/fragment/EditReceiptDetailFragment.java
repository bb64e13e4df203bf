/*
 * A screen for viewing, editing, creating, exporting and deleting a single expense receipt, built
 * as a RoboGuice fragment. In create mode it builds a local manual draft, optionally from an image
 * that is stored locally or downloaded. Otherwise it waits for the loader with id 3 and then shows
 * the expense whose id matches expenseId, either editable or read-only. User edits are mirrored
 * into the input fields (amountInput, vendorInput, noteInput, date, location, expenseType,
 * currency), and those take priority over the receipt's own values whenever loadReceiptFields runs
 * again. buildReceiptFromForm validates the form and returns a copy with the edits applied;
 * copyIntoReceipt merges that copy back into the same receipt instance. Confirmation dialogs
 * return through onPositiveClick, where export, delete and navigation are carried out.
 */
package com.sytanix.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.activity.ReceiptDetailActivity;
import com.sytanix.activity.ReceiptListActivity;
import com.sytanix.config.NumberFormatProvider;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.dataservices.ImageToFileSaver;
import com.sytanix.dataservices.json.ImageMappingDataService;
import com.sytanix.dataservices.os.DeviceInfoDataService;
import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.metrics.MetricInterface;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseCurrency;
import com.sytanix.model.ExpenseItem;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.model.ExpenseType;
import com.sytanix.model.SytanixLoader;
import com.sytanix.model.ExpensesHelper;
import com.sytanix.model.LocalExpenseImage;
import com.sytanix.model.Location;
import com.sytanix.nativeui.DialogProvider;
import com.sytanix.nativeui.KeyListenerProvider;
import com.sytanix.nativeui.KeyListenerWrapper;
import com.sytanix.nativeui.Keyboard;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.nativeui.OneTimeUseTooltip;
import com.sytanix.nativeui.SelectionCallback;
import com.sytanix.util.AverageTimeToStringFormatter;
import com.sytanix.util.DateFormatUtils;
import com.sytanix.util.DeepLinkUtil;
import com.sytanix.util.DollarValueFormatter;
import com.sytanix.util.ExpenseCurrencyHelper;
import com.sytanix.util.ExpenseGenerator;
import com.sytanix.util.ExpenseTypeHelper;
import com.sytanix.util.IBackgroundTask;
import com.sytanix.util.IPermissionManager;
import com.sytanix.util.ObservableRunnable;
import com.sytanix.util.ReadWriteOperationsHelper;
import com.sytanix.util.StringHelper;
import com.sytanix.util.WidgetRefreshUtil;
import com.sytanix.view.ExpenseDisplayStatus;
import com.sytanix.view.ObservableScrollView;
import com.sytanix.view.binders.ExpenseStatusMapper;
import com.sytanix.view.editor.SuggestionEditor;
import com.sytanix.view.listeners.OnClickAddReceiptListener;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.joda.time.LocalDate;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Receipt fields layout.
 */
public class EditReceiptDetailFragment extends RoboFragment implements LoaderManager.LoaderCallbacks<List<Expense>>,
        ConfirmationDialogFragment.ConfirmationDialogListener, OnClickAddReceiptListener.FieldsSelectableEnabler {

    /*
     * Requests
     */
    private static final int CONFIRM_EXPORT = 100;
    /**
     * Request codes passed to DialogProvider and matched again in onPositiveClick.
     * hasUnsavedChanges picks CONFIRM_BACK or CONFIRM_UP, the export menu picks CONFIRM_EXPORT or
     * CONFIRM_CHANGES_AND_EXPORT, and the delete menu always uses CONFIRM_DELETE.
     */
    private static final int CONFIRM_BACK = 101;
    private static final int CONFIRM_UP = 102;
    private static final int CONFIRM_DELETE = 103;
    private static final int CONFIRM_CHANGES_AND_EXPORT = 104;

    /*
     * Intent extras
     */
    protected static final String EXTRA_EXPENSE_ID = "com.sytanix.extra.expenseId";
    /**
     * loadExtras reads this as a boolean that defaults to false. onCreate also turns create mode
     * on when neither a receipt nor an id is present.
     */
    protected static final String EXTRA_CREATE_EXPENSE = "com.sytanix.extra.createExpense";
    /**
     * When true, an exported expense stays open read-only in onLoadFinished; without it, the
     * activity finishes with RESULT_OK.
     */
    public static final String EXTRA_IS_HISTORICAL_EXPENSE = "com.sytanix.extra.isHistoricalExpense";

    // fragment tags
    private static final String DATEPICKER_FRAGMENT_TAG = "com.sytanix.fragment.editreceiptdetailfragment";

    // maximum length of the note
    private static final int NOTES_MAX_LENGTH = 500;

    /*
     * Views
     */

    @InjectView(R.id.edit_receipt_fields_layout)
    protected View editReceiptFieldsLayout;

    /**
     * Replaces editReceiptFieldsLayout when the loaded expense offers the retake error option. The
     * resend row inside it is shown only when the resend option is also offered.
     */
    @InjectView(R.id.receipt_resolve_options)
    protected View resolveOptionsLayout;

    @InjectView(R.id.receipt_resolve_options_manual)
    protected View resolveOptionsLayoutManual;

    @InjectView(R.id.receipt_resolve_options_resend)
    protected View resolveOptionsLayoutResend;

    @InjectView(R.id.receipt_resolve_options_retake)
    protected View resolveOptionsLayoutRetake;

    @InjectView(R.id.layout_overlay)
    protected RelativeLayout overlayLayout;

    @InjectView(R.id.receipt_metadata_layout)
    protected View fieldsMetadataLayout;

    @InjectView(R.id.receipt_metadata_id_label)
    protected TextView fieldsMetadataIdLabel;

    @InjectView(R.id.receipt_metadata_id)
    protected TextView fieldsMetadataId;

    @InjectView(R.id.receipt_metadata_sent_label)
    protected TextView fieldsMetadataSentLabel;

    @InjectView(R.id.receipt_metadata_sent)
    protected TextView fieldsMetadataSent;

    @InjectView(R.id.gallery_layout)
    protected View galleryLayout;

    @InjectView(R.id.separator_layout)
    protected View separatorLayout;

    /**
     * Made visible by setSelectable when blockScrollingOnDisable is true, which onLoadFinished
     * requests for read-only expenses that match none of the other editability cases.
     */
    @InjectView(R.id.receipt_fields_overlay)
    protected View fieldsOverlayLayout;

    @InjectView(R.id.date_edit_view)
    protected EditText calendarView;

    @InjectView(R.id.expense_amount)
    protected EditText amountView;

    @InjectView(R.id.expense_category)
    protected SuggestionEditor expenseCategory;

    @InjectView(R.id.location)
    protected SuggestionEditor locationView;

    @InjectView(R.id.expense_currency)
    protected SuggestionEditor expenseCurrency;

    @InjectView(R.id.vendor_name)
    protected EditText vendorName;

    @InjectView(R.id.receipt_note)
    protected EditText noteBox;

    @InjectView(R.id.receipt_img_placeholder)
    protected ImageView receiptThumbnailPlaceholder;

    @InjectView(R.id.receipt_img)
    protected ImageView receiptThumbnail;

    @InjectView(R.id.receipt_img_loading)
    protected ProgressBar receiptThumbnailLoading;

    @InjectView(R.id.receipt_img_tutorial)
    protected LinearLayout receiptImgTutorial;

    @InjectView(R.id.add_receipt_layout)
    protected View addReceiptLayout;

    @InjectView(R.id.category_caret)
    protected View categoryCaret;

    @InjectView(R.id.location_caret)
    protected View locationCaret;

    @InjectView(R.id.currency_caret)
    protected View currencyCaret;

    @InjectView(R.id.date_caret)
    protected View dateCaret;

    @InjectView(R.id.receipt_note_count)
    protected TextView noteTextCounter;

    @InjectView(R.id.image_banner_processing)
    protected View imageBannerProcessing;

    @InjectView(R.id.image_banner_processing_title)
    protected TextView imageBannerProcessingTitle;

    @InjectView(R.id.image_banner_processing_eta)
    protected TextView imageBannerProcessingEta;

    @InjectView(R.id.image_banner_operation)
    protected View imageBannerOperation;

    @InjectView(R.id.image_banner_operation_title)
    protected TextView imageBannerOperationTitle;

    @InjectView(R.id.image_banner_ready)
    protected View imageBannerReady;

    @InjectView(R.id.image_banner_error)
    protected View imageBannerError;

    @InjectView(R.id.image_banner_error_title)
    protected TextView imageBannerErrorTitle;

    @InjectView(R.id.image_banner_error_message)
    protected TextView imageBannerErrorMessage;

    @InjectView(R.id.manual_receipt_banner)
    protected View manualBanner;

    @InjectView(R.id.status_banner_small_placeholder)
    protected View statusBannerSmallPlaceholder;

    @InjectView(R.id.status_banner_large_placeholder)
    protected View statusBannerLargePlaceholder;

    @InjectView(R.id.scroll_content)
    protected ObservableScrollView scrollContent;

    /**
     * Created in onViewCreated and attached to scrollContent so the visible status banner follows
     * scrolling.
     */
    ScrollListener scrollListener;

    @InjectView(R.id.edit_receipt_fragment_frame)
    protected View mainFrame;

    /**
     * Each of these stays null until its FieldTextWatcher fires, meaning the user has not typed.
     * Any non-null value, even an empty string, overrides the receipt's value when
     * loadReceiptFields repopulates the form after a reload.
     */
    protected String amountInput;
    protected String noteInput;

    protected String vendorInput;
    /**
     * The next four fields hold the user's picks from the date picker and the search screens.
     * loadReceiptFields prefers them over the receipt's values, and buildReceiptFromForm writes
     * them into the edited copy.
     */
    protected ExpenseType expenseType = null;
    protected LocalDate date;
    protected Location location;
    protected ExpenseCurrency currency;

    /**
     * The expense being shown. The loader, createNewReceipt, loadImageFile and state restore in
     * onCreate replace it, and copyIntoReceipt updates it in place. It is saved under
     * DISPLAYED_RECEIPT in onSaveInstanceState.
     */
    protected Expense receipt;
    /**
     * Holds -1 when no id extra was supplied. In create mode a real id means an image should be
     * attached to the new draft.
     */
    protected long expenseId;
    protected boolean createMode;
    /**
     * Set when onConfigurationChanged cannot re-show the date picker. onResume clears it and opens
     * the picker.
     */
    private boolean pendingDatePicker;
    /**
     * Read from EXTRA_IS_HISTORICAL_EXPENSE and used only in onLoadFinished for exported expenses.
     */
    private boolean historicalExpense;

    // set when the amount gets focus; the date picker opens on the next date focus
    boolean dateFocusPending;

    @Inject
    Keyboard keyboard;

    @Inject
    ReadWriteOperationsHelper readWriteOperationsHelper;

    @Inject
    DialogProvider dialogProvider;

    @Inject
    ImageToFileSaver imageToFileSaver;

    @Inject
    UserDataService userDataService;

    @Inject
    Context context;

    @Inject
    IBackgroundTask backgroundTask;

    @Inject
    DeepLinkUtil idTransformerForUIL;

    @Inject
    ImageMappingDataService imagesHelper;

    @Inject
    DeviceInfoDataService deviceInfoDataService;

    @Inject
    ExpensesHelper expensesHelper;

    @Inject
    ExpenseStatusMapper expenseStatusMapper;

    @Inject
    DollarValueFormatter dollarFormatter;

    @Inject
    AverageTimeToStringFormatter averageTimeProcessor;

    @Inject
    WidgetRefreshUtil widgetService;

    @Inject
    ExpensesDataService expensesDataService;

    @Inject
    ExpenseGenerator expenseGenerator;

    @Inject
    ExpenseTypeHelper expenseTypeHelper;

    @Inject
    ExpenseCurrencyHelper currencyHelper;

    @Inject
    Metrics metrics;

    @Inject
    KeyListenerProvider keyListenerProvider;

    @Inject
    OneTimeUseTooltip oneTimeUseTooltip;

    @Inject
    NavigationService navigationService;

    @Inject
    UniversalImageLoaderProvider imageLoaderProvider;

    @Inject
    IPermissionManager permissionManager;

    @Inject
    DateFormatUtils dateFormatUtils;

    /**
     * Created in onViewCreated before any picker can be shown. It is handed to new pickers and
     * reattached to one restored after recreation.
     */
    private DatePickerListener datePickerListener;

    /*
     * Listeners
     */

    final class DatePickerListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months start at zero and Joda months at one, so a pick of month 0 becomes
            // LocalDate month 1. setDate then stores the date and refreshes the field text.
            EditReceiptDetailFragment.this.setDate(new LocalDate(year, month + 1, day));
        }
    }

    // helper classes

    public abstract class MetricsTouchListener implements View.OnTouchListener {
        /**
         * Called only on ACTION_UP. Several implementations also do the field's action here, such
         * as opening the date picker or a search screen, before returning the category to track.
         * Returning null skips tracking but still consumes the touch.
         */
        abstract Metrics.Category getMetric();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The touch counts as consumed only on ACTION_UP after the work succeeds. Down and
            // move events return false and reach the view's normal handling.
            boolean consumed = false;

            try {
                // Reacting on release rather than press means one tap fires one action and one
                // metric.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // The keyboard is hidden first so the picker or search screen that getMetric
                    // may open is not covered by it.
                    keyboard.hideKeyboard(getView());

                    Metrics.Category category = getMetric();

                    if (category != null) {
                        metrics.track(category, Metrics.Event.CLICK);
                    }

                    // Returning true stops the EditText's own touch handling for this release.
                    consumed = true;
                }
            } catch (IllegalStateException ex) {
                // the touch is not consumed
            }

            return consumed;
        }
    }

    /**
     * Tracks a CLICK metric each time its view gains focus; losing focus tracks nothing.
     * Subclasses that override onFocusChange must call super to keep the tracking.
     */
    public abstract class MetricsFocusListener implements View.OnFocusChangeListener {
        protected abstract Metrics.Category getMetric();

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Metrics.Category category = getMetric();

                if (category != null) {
                    metrics.track(category, Metrics.Event.CLICK);
                }
            }
        }
    }

    /**
     * One watcher per field, keyed by the watched view's id. It keeps the typed text in the
     * matching input field and, for the note, refreshes the character counter.
     */
    private class FieldTextWatcher implements TextWatcher {
        private View watchedView;

        FieldTextWatcher(View watchedView) {
            this.watchedView = watchedView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The counter shows the current length against NOTES_MAX_LENGTH, for example 42 of
            // 500. The LengthFilter from setMaxLength caps the length at 500.
            if (watchedView.getId() == R.id.receipt_note) {
                int currentCounterValue = s.length();
                String counterMessage = EditReceiptDetailFragment.this.getResources().getString(R.string.add_note_counter,
                        currentCounterValue, NOTES_MAX_LENGTH);
                if (currentCounterValue > -1) {
                    EditReceiptDetailFragment.this.noteTextCounter.setVisibility(View.VISIBLE);
                    EditReceiptDetailFragment.this.noteTextCounter.setText(counterMessage);
                } else {
                    EditReceiptDetailFragment.this.noteTextCounter.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The text is stored only after the change is applied, so the fields hold exactly what
            // the EditText shows. Ids without a case here, such as the date, are ignored.
            switch (watchedView.getId()) {
                case R.id.expense_amount:
                    EditReceiptDetailFragment.this.amountInput = s.toString();
                    break;

                case R.id.vendor_name:
                    EditReceiptDetailFragment.this.vendorInput = s.toString();
                    break;

                case R.id.receipt_note:
                    EditReceiptDetailFragment.this.noteInput = s.toString();
                    break;
            }
        }
    }

    /*
     * Lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras take priority over the saved state. If both are missing, loadExtras
        // finishes the activity.
        if (getActivity().getIntent().getExtras() != null) {
            loadExtras(getActivity().getIntent().getExtras());
        } else {
            loadExtras(savedInstanceState);
        }

        if (savedInstanceState != null) {
            // Restoring the receipt lets an unsaved draft survive recreation. The restored object
            // also means create mode is not forced on below when expenseId is -1.
            receipt = savedInstanceState.getParcelable("DISPLAYED_RECEIPT");
        }
        // no receipt and no ID: a manual expense is being created
        if (receipt == null && expenseId == -1L) {
            Ln.d("Started EditReceiptDetailActivity without " + EXTRA_EXPENSE_ID + " extra - assuming manual expense");
            createMode = true;
        }

        // Matches every character that is not a digit, '.', ',' or '-'. The amount InputFilter in
        // onViewCreated strips those characters, so this must be compiled before the view is
        // created.
        amountPattern = Pattern.compile("[^0-9.,-]");
    }

    private void loadExtras(Bundle extras) {
        // getLong returns -1 when the id extra is absent, the sentinel used everywhere for no
        // expense.
        if (extras != null) {
            expenseId = extras.getLong(EXTRA_EXPENSE_ID, -1);
            createMode = extras.getBoolean(EXTRA_CREATE_EXPENSE, false);
            historicalExpense = extras.getBoolean(EXTRA_IS_HISTORICAL_EXPENSE, false);
        } else {
            Ln.e("Started EditReceiptDetailActivity without extras");
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_receipt_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Ln.d("*** onViewCreated");
        Ln.d("*** onViewCreated bundle: " + (savedInstanceState != null));
        /*
         * Date
         */

        calendarView.setOnTouchListener(new MetricsTouchListener() {
            @Override
            Metrics.Category getMetric() {
                showDatePicker();
                return Metrics.Category.EDITEXPENSE_DATE;
            }
        });

        calendarView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The keyboard is hidden on every focus change, since the date is edited only
                // through the picker.
                keyboard.hideKeyboard(calendarView);

                // The flag is set when the amount field gains focus. It makes the next focus
                // arrival at the date field open the picker once, then clears so later focus
                // changes do not reopen it.
                if (hasFocus && dateFocusPending) {
                    dateFocusPending = false;
                    showDatePicker();
                }
            }
        });
        // A custom selection callback is installed on the date field so text selection there is
        // handled by SelectionCallback rather than the default action mode.
        calendarView.setCustomSelectionActionModeCallback(new SelectionCallback());

        /*
         * Vendor
         */

        setMaxLength(vendorName, 64);

        vendorName.setOnFocusChangeListener(new MetricsFocusListener() {
            @Override
            protected Metrics.Category getMetric() {
                return Metrics.Category.EDITEXPENSE_VENDOR;
            }
        });

        vendorName.addTextChangedListener(new FieldTextWatcher(vendorName));

        /*
         * Location (search caret, no keyboard, metrics)
         */

        locationView.setOnTouchListener(new MetricsTouchListener() {
            @Override
            Metrics.Category getMetric() {
                String previousQuery = locationView.getText().toString();
                // The current text is passed back as the starting query, or null when the field is
                // empty, so the search screen can start fresh or from the previous value.
                navigationService.openSearch(getActivity(), 8, previousQuery.isEmpty() ? null : previousQuery);
                return Metrics.Category.EDITEXPENSE_LOCATION;
            }
        });

        /*
         * Category (search caret, no keyboard, metrics)
         */

        expenseCategory.setOnTouchListener(new MetricsTouchListener() {
            @Override
            Metrics.Category getMetric() {
                // The category search receives the current ExpenseType object rather than text,
                // which is null until a type is chosen.
                navigationService.openSearch(getActivity(), 7, expenseType);
                return Metrics.Category.EDITEXPENSE_CATEGORY;
            }
        });

        // Cleared so the category shown comes from the receipt when loadReceiptFields runs, not
        // from an earlier view of this fragment.
        expenseType = null;

        /*
         * Currency (search caret, no keyboard, metrics)
         */

        expenseCurrency.setOnTouchListener(new MetricsTouchListener() {
            @Override
            Metrics.Category getMetric() {
                String previousQuery = expenseCurrency.getText().toString();
                navigationService.openSearch(getActivity(), 9, TextUtils.isEmpty(previousQuery) ? null
                        : previousQuery);
                return Metrics.Category.EDITEXPENSE_CURRENCY;
            }
        });

        /*
         * Amount
         */

        amountView.setOnFocusChangeListener(new MetricsFocusListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // super keeps the amount focus metric; the override only adds setting
                // dateFocusPending.
                super.onFocusChange(view, hasFocus);

                if (hasFocus) {
                    dateFocusPending = true;
                }
            }

            @Override
            protected Metrics.Category getMetric() {
                return Metrics.Category.EDITEXPENSE_AMOUNT;
            }
        });

        /*
         * Note
         */

        noteBox.setOnFocusChangeListener(new MetricsFocusListener() {
            @Override
            protected Metrics.Category getMetric() {
                return Metrics.Category.EDITEXPENSE_EDITNOTE;
            }
        });

        // This length filter is the note's only filter, and the counter in FieldTextWatcher
        // reports against the same 500.
        setMaxLength(noteBox, NOTES_MAX_LENGTH);
        noteBox.addTextChangedListener(new FieldTextWatcher(noteBox));

        // On devices where isLgeSamsungHtcDevice() is true, the amount uses a text keyboard with
        // the visible-password variation and no DigitsKeyListener; the amount InputFilter below
        // still limits which characters are accepted.
        if (DeviceInfoDataService.isLgeSamsungHtcDevice()) {
            amountView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            // This change has to be before setKeyListener()
            amountView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

            // the characters a formatted negative decimal number can contain
            Set<Character> uniqueDigitsSet = new TreeSet<Character>(Lists.charactersOf(NumberFormatProvider.createNumberFormat()
                    .format(-1.2345678900987E9D)));
            String primitiveChars = new String(org.apache.commons.lang3.ArrayUtils.toPrimitive(uniqueDigitsSet.toArray(new Character[uniqueDigitsSet
                    .size()])));

            // DigitsKeyListener is used directly where Keyboard reports hide support; otherwise it
            // is wrapped in KeyListenerWrapper. Both accept only the collected characters.
            KeyListener keyListener =
                    Keyboard.isKeyboardHideSupported() ? DigitsKeyListener.getInstance(primitiveChars)
                            : new KeyListenerWrapper(DigitsKeyListener.getInstance(primitiveChars));

            amountView.setKeyListener(keyListener);
        }

        InputFilter amountFilter = new InputFilter() {
            // Built once per filter from the default locale, so the separator checked below is,
            // for example, ',' in a comma-decimal locale.
            final DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                String currentAmount = amountView.getText().toString();
                String decimalSeparator = String.valueOf(decimalFormat.getDecimalFormatSymbols()
                        .getDecimalSeparator());

                // A lone decimal separator passes only if the field has none yet. With "12.5"
                // shown, typing "." returns "" and is dropped; with "12" it is kept.
                if (decimalSeparator.equals(source.toString())) {
                    if (currentAmount.contains(decimalSeparator)) {
                        return "";
                    }

                    return decimalSeparator;
                }

                // A lone minus passes only as the first character of a field that has no minus.
                // For example, "-" at dstart 0 in "15" gives "-15", while "-" at dstart 2 is
                // dropped.
                if (source.toString().equals("-")) {
                    if (currentAmount.contains("-")) {
                        return "";
                    } else if (dstart != 0) {
                        return "";
                    }
                } else {
                    // Other input, including pasted text, loses every character outside digits,
                    // '.', ',' and '-'; for example "1a2" becomes "12".
                    source = amountPattern.matcher(source).replaceAll("");
                }

                return source;
            }
        };

        // setFilters replaces any earlier filters, so this is the amount field's only filter.
        amountView.setFilters(new InputFilter[] { amountFilter });
        amountView.addTextChangedListener(new FieldTextWatcher(amountView));

        /*
         * Resolve & Retake options:
         */
        resolveOptionsLayoutResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                metrics.track(Metrics.Category.EXPENSEDETAIL_RESEND, Metrics.Event.CLICK);
                // Only the parsing status of this expense id changes. The loader's next delivery
                // reflects the queued resend.
                expensesDataService.setParsingStatusForIds(Collections.singletonList(expenseId),
                        ExpenseParseCode.QUEUED_FOR_RESEND);
            }
        });

        resolveOptionsLayoutRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                metrics.track(Metrics.Category.EXPENSEDETAIL_RETAKE, Metrics.Event.CLICK);
                // Retake opens the camera for the same expense id instead of creating a new
                // expense.
                navigationService.openCameraForExpense(expenseId);
            }
        });

        /*
         * Resolve & Manual options:
         */
        resolveOptionsLayoutManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                metrics.track(Metrics.Category.EXPENSEDETAIL_MANUAL_FROM_OCR, Metrics.Event.CLICK);
                // Manual entry opens a create-expense screen seeded with this expense's id, which
                // leads into the create-mode path with an id.
                navigationService.openCreateExpense(expenseId);
            }
        });

        /*
         * Update fields from receipt
         */
        if (createMode) {
            // In create mode the amount field gets focus first. That also sets dateFocusPending
            // through its focus listener.
            amountView.requestFocus();

            addReceiptLayout.setVisibility(View.VISIBLE);
            OnClickAddReceiptListener addReceiptListener = new OnClickAddReceiptListener(overlayLayout, this);
            // The add-receipt listener is built by hand, so its injected fields are filled here
            // before it is used.
            RoboGuice.getInjector(context).injectMembers(addReceiptListener);
            addReceiptLayout.setOnClickListener(addReceiptListener);

            // an expense ID in create mode: load its image
            if (expenseId != -1) {
                // A fresh draft is made first so the fields hold defaults. loadImageFile then
                // replaces receipt with a new draft built from the image file.
                createNewReceipt();

                LocalExpenseImage storedImage = imagesHelper.getImage(expenseId);

                // Find if the image exists on local storage
                if (storedImage != null && storedImage.isLocalFileUri()) {
                    // A mapped image with a local file URI is used directly, with no download.
                    loadImageFile(storedImage.getImageLocalUri());
                    showReceiptThumbnail(true);
                } else {
                    // The loading spinner is sized to the thumbnail area minus any visible banner
                    // placeholder while the download runs.
                    setViewSize(receiptThumbnailLoading, FrameLayout.LayoutParams.WRAP_CONTENT,
                            thumbnailHeight());
                    // Load image from server
                    imageLoaderProvider.get().loadImage(DeepLinkUtil.toDeepLink(expenseId),
                            new LoggingImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // The downloaded bitmap is written to a file for this id, and
                                    // that file path goes through the same loadImageFile path as a
                                    // local image.
                                    String localImageFile = imageToFileSaver.saveBitmap(
                                            loadedImage, expenseId).toString();
                                    loadImageFile(localImageFile);
                                    showReceiptThumbnail(true);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    // On download failure the placeholder is shown, and the draft
                                    // from createNewReceipt stays the current receipt.
                                    showReceiptThumbnail(false);
                                }
                            });
                }
            }

            // When receipt is still null, as in create mode with no id and no restored state,
            // loadReceiptFields creates a new draft. Otherwise it fills the fields from the
            // current receipt. The image download above may finish later and replace the receipt
            // again.
            loadReceiptFields(receipt);
            setSelectable(true, false);
            mainFrame.setVisibility(View.VISIBLE);
        } else {
            // Fields stay disabled and the frame hidden until onLoadFinished finds the expense, so
            // an unresolved or missing expense is never shown.
            setSelectable(false, false);
            mainFrame.setVisibility(View.GONE);

            addReceiptLayout.setVisibility(View.GONE);

            getActivity().getSupportLoaderManager().initLoader(3, null, this);
        }

        // The add-receipt overlay always starts hidden; OnClickAddReceiptListener shows it.
        overlayLayout.setVisibility(View.GONE);

        scrollListener = new ScrollListener();
        scrollContent.setScrollChangeListener(scrollListener);
        ViewTreeObserver viewTreeObserver = scrollContent.getViewTreeObserver();
        // The first-layout listener receives the scroll view and its observer so it can act once
        // the first layout pass has run.
        viewTreeObserver.addOnGlobalLayoutListener(new ObservableScrollView.FirstLayoutListener(scrollContent, viewTreeObserver));

        datePickerListener = new DatePickerListener();
        // A picker restored with the activity has lost its listener; it reports to this one.
        DatePickerFragment restoredDatePicker = (DatePickerFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(DATEPICKER_FRAGMENT_TAG);
        if (restoredDatePicker != null) {
            restoredDatePicker.listener = datePickerListener;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume checks write-storage permission. Without it, the screen opens the permission
        // screen and finishes.
        if (permissionManager.askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == IPermissionManager.PERMISSION_GRANT_YES) {
            if (!createMode) {
                // Restarting, rather than reusing, the loader reloads the expense so status
                // changes made elsewhere appear. Inputs the user already typed survive because
                // loadReceiptFields prefers them.
                getLoaderManager().restartLoader(3, null, this);
            }

            // update overlay if it is visible
            if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE
                    && galleryLayout !=null) {
                // The gallery option and its separator are shown only when an image picker is
                // available, re-checked because that can change while paused.
                galleryLayout.setVisibility(
                        navigationService.isImagePickerAvailable() ? View.VISIBLE : View.GONE);
                if (separatorLayout != null) {
                    separatorLayout.setVisibility(navigationService.isImagePickerAvailable() ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            navigationService.openInsufficientPermissions();
            getActivity().finish();
        }

        // Home screen widgets are refreshed in the background on every resume, using the
        // application context.
        backgroundTask.addToActivity(getActivity(), new ObservableRunnable() {
            @Override
            public Object compute() {
                //call widget update logic
                widgetService.refreshWidgets(getActivity().getApplicationContext());
                return null;
            }
        });

        // Retries the picker that onConfigurationChanged failed to show.
        if (pendingDatePicker) {
            pendingDatePicker = false;
            showDatePicker();
        }
    }

    /*
     * LoaderCallbacks
     */

    @Override
    public Loader<List<Expense>> onCreateLoader(int id, Bundle args) {
        // Each load builds a new loader with id 3 and injects its members through RoboGuice before
        // returning it.
        SytanixLoader loader = new SytanixLoader(context, 3);
        RoboGuice.injectMembers(getActivity(), loader);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Expense>> loader, List<Expense> data) {
        boolean success = false;

        // Results are ignored in create mode, which works only on its local draft.
        if (!createMode) {
            // tooltip about automatic saving
            if (data != null && receipt != null && expensesHelper.shouldEnableEditOption(receipt) && getView() != null) {
                View styledTooltipOverlay = getActivity().findViewById(R.id.oneTimeToolTip_overlay);
                oneTimeUseTooltip.showTooltip(getView(), "Navigate up", AppCompatImageButton.class,
                        R.string.expense_is_now_automatically_saved_no_save_action_is_needed_from_you,
                        styledTooltipOverlay, false);
            }

            if (data != null) {
                // The result list is searched for the opened id. The first match is handled and
                // the loop ends at the break below.
                for (Expense candidate : data) {
                    if (candidate.getId() == expenseId) {
                        // The status is changed only on this in-memory copy, so the banner shows
                        // the server-side export without writing the status back.
                        if (expensesHelper.isCurrentlyBeingExportedOnServer(candidate)) {
                            // show the expense as queued for export on the server
                            candidate.setParsingStatusCode(ExpenseParseCode.QUEUED_FOR_EXPORT_ON_SERVER);
                        }

                        // The loaded expense replaces the displayed one, and the fields are filled
                        // before any visibility is decided.
                        receipt = candidate;
                        loadReceiptFields(receipt);

                        resolveOptionsLayout.setVisibility(View.GONE);
                        editReceiptFieldsLayout.setVisibility(View.VISIBLE);

                        // The checks run in order, so an editable expense is editable even if it
                        // is also exported. Exported expenses are read-only when historical,
                        // otherwise the screen closes. Retake errors show the resolve options.
                        // Everything else is read-only, with the overlay blocking the fields.
                        if (expensesHelper.shouldEnableEdit(receipt)) {
                            setSelectable(true, false);
                        } else if (receipt.isExported()) {
                            if (historicalExpense) {
                                setSelectable(false, false);
                            } else {
                                // exported expenses are only shown here as historical expenses
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        } else if (receipt.isRetakeErrorOption()) {
                            editReceiptFieldsLayout.setVisibility(View.GONE);
                            resolveOptionsLayout.setVisibility(View.VISIBLE);

                            if (receipt.isResendErrorOption()) {
                                resolveOptionsLayoutResend.setVisibility(View.VISIBLE);
                            } else {
                                resolveOptionsLayoutResend.setVisibility(View.GONE);
                            }
                        } else {
                            setSelectable(false, true);
                        }

                        mainFrame.setVisibility(View.VISIBLE);

                        // Every banner is hidden first, including the manual banner that
                        // loadReceiptFields may have shown, so exactly one state decides what
                        // appears.
                        hideStatusBanners();

                        ExpenseParseCode status = receipt.getParsingStatusCode();
                        // Error flags take priority over the ETA and the parse status, and their
                        // title and text come from ExpensesHelper.
                        if (receipt.isHasBackgroundOperationError() || receipt.isHasExpenseError()) {
                            showErrorBanner(expensesHelper.getExpenseErrorMessageTitle(receipt),
                                    expensesHelper.getExpenseErrorMessageText(receipt));
                        } else {
                            // The ETA banner uses the large placeholder and formats
                            // receipt.getEta() for display. Statuses are mapped to a banner only
                            // when the parse code has a title.
                            if (expensesHelper.shouldDisplayEta(receipt)) {
                                imageBannerProcessing.setVisibility(View.VISIBLE);
                                statusBannerLargePlaceholder.setVisibility(View.VISIBLE);
                                imageBannerProcessingEta.setText(averageTimeProcessor.formatProcessingTime(receipt.getEta()));
                            } else if(status.hasTitle()) {
                                ExpenseDisplayStatus expenseStatus = ExpenseStatusMapper.mapToExpenseState(receipt);

                                // Done uses the small ready banner; in progress shows the status
                                // title in the operation banner; the three error states use the
                                // status's own title and message. Any other mapped state shows no
                                // banner.
                                switch (expenseStatus) {
                                    case OK_DONE:
                                        statusBannerSmallPlaceholder.setVisibility(View.VISIBLE);
                                        imageBannerReady.setVisibility(View.VISIBLE);
                                        break;

                                    case IN_PROGRESS:
                                        imageBannerOperationTitle.setText(status.getResTitle());
                                        imageBannerOperation.setVisibility(View.VISIBLE);
                                        statusBannerSmallPlaceholder.setVisibility(View.VISIBLE);
                                        break;

                                    case RECOVERABLE_ERROR:
                                    case PERMANENT_ERROR:
                                    case TEMPORARY_FAILURE:
                                        showErrorBanner(getString(status.getResTitle()), getString(status.getResMessage()));
                                        break;
                                }
                            }
                        }

                        // At most one banner blinks, checked in the order processing, operation,
                        // error; the error message also blinks when it is shown.
                        if (expensesHelper.shouldStartBannerCharsAnimation(receipt)) {
                            if (imageBannerProcessing.getVisibility() == View.VISIBLE) {
                                startBannerBlink(imageBannerProcessingTitle);
                            } else if (imageBannerOperation.getVisibility() == View.VISIBLE) {
                                startBannerBlink(imageBannerOperationTitle);
                            } else if (imageBannerError.getVisibility() == View.VISIBLE) {
                                startBannerBlink(imageBannerErrorTitle);

                                if (imageBannerErrorMessage.getVisibility() == View.VISIBLE) {
                                    startBannerBlink(imageBannerErrorMessage);
                                }
                            }
                        }

                        success = true;
                        break;
                    }
                }
            }

            // The screen closes when no expense with expenseId was delivered, including when data
            // is null.
            if (!success) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Expense>> loader) {
    }

    /*
     * data
     */

    private void loadReceiptFields(Expense receipt) {
        // A null receipt is replaced by a new draft. Otherwise each field takes the user's pending
        // input when there is one, falling back to the receipt's value.
        if (receipt != null) {
            Ln.d("*** loadReceiptFields from receipt");
            ExpenseItem receiptItem = receipt.getDetail();

            if (receiptItem != null) {
                // A chosen date wins over the stored one. setDate ignores null, so a stored date
                // that fails conversion is not written as blank.
                setDate(date != null ? date : new LocalDate(receiptItem.getDate()));

                vendorName.setText(vendorInput == null ? receiptItem.getVendor() : vendorInput);

                // Location precedence is the chosen Location, then the item's location object,
                // then its plain string. In the last case the field Location is cleared so only
                // text is kept.
                if (location != null) {
                    setLocation(location);
                } else if (receiptItem.getLocationObject() != null) {
                    setLocation(receiptItem.getLocationObject());
                } else {
                    this.location = null;
                    locationView.setText(receiptItem.getLocation());
                }

                // This local expenseType shadows the field. The key comes from the user's pick
                // when there is one, otherwise from the item, and is resolved again through
                // ExpenseTypeHelper.
                String expenseTypeCode = expenseType != null ? expenseType.getKey()
                        : receiptItem.getExpenseTypeCode();
                ExpenseType expenseType = expenseTypeHelper.findTypeByKey(expenseTypeCode);

                if (expenseType != null) {
                    // A non-empty category string on the item overrides the spend category of the
                    // resolved type before it is shown.
                    if (!TextUtils.isEmpty(receiptItem.getCategoryString())) {
                        expenseType.setSpendCategory(receiptItem.getCategoryString());
                    }

                    setExpenseType(expenseType);
                }

                Double amountValue;

                // Worked cases: amountInput null shows the stored amount; "" leaves the field
                // untouched because the value is null; "12,50" shows whatever parseAmount returns,
                // with null also leaving the field untouched.
                if (this.amountInput == null) {
                    amountValue = receiptItem.getAmount();
                } else if (amountInput.isEmpty()) {
                    amountValue = null;
                } else {
                    amountValue = parseAmount(amountInput);
                }

                if (amountValue != null) {
                    DollarValueFormatter.bindDollarValue(amountView, amountValue);
                }

                // currency code
                if (currency != null) {
                    setCurrency(currency);
                } else {
                    String currencyCode = receiptItem.getCurrencyCode();

                    // A stored currency code is shown as the raw code, while setCurrency would
                    // show the currency's display string.
                    if (!TextUtils.isEmpty(currencyCode)) {
                        expenseCurrency.setText(currencyCode);
                    }
                }
            }

            // The note follows the same rule: typed text, including an empty string, overrides the
            // stored note.
            noteBox.setText(this.noteInput == null ? receipt.getNote() : noteInput);

            // metadata
            if (receipt.isOfflineReceipt()) {
                // Offline receipts show no id or created metadata.
                fieldsMetadataLayout.setVisibility(View.GONE);
            } else {
                fieldsMetadataLayout.setVisibility(View.VISIBLE);

                fieldsMetadataIdLabel.setText(getString(R.string.id) + getString(R.string.colon_symbol));
                fieldsMetadataId.setText(Long.toString(receipt.getId()));

                // The created row appears only when a creation time exists, formatted through
                // DateFormatUtils as a local date-time.
                if (receipt.getCreatedAt() == null) {
                    fieldsMetadataSentLabel.setVisibility(View.GONE);
                    fieldsMetadataSent.setVisibility(View.GONE);
                } else {
                    fieldsMetadataSentLabel.setVisibility(View.VISIBLE);
                    fieldsMetadataSentLabel.setText(getString(R.string.created) + getString(R.string.colon_symbol));
                    fieldsMetadataSent.setVisibility(View.VISIBLE);
                    fieldsMetadataSent.setText(DateFormatUtils.formatDateTime(receipt.getCreatedAt().toLocalDateTime()));
                }
            }
        } else {
            createNewReceipt();
        }

        // updateReceiptBanners needs receipt to be non-null, which both branches above ensure.
        updateReceiptBanners();

        // updates option menu
        getActivity().invalidateOptionsMenu();
    }

    private void createNewReceipt() {
        // Defaults for a new draft are today's date, an empty amount and the last used currency.
        // Any earlier input in these fields is overwritten.
        setDate(LocalDate.now());
        amountView.setText("");
        setCurrency(currencyHelper.getLastUsedCurrency());

        // The current time in milliseconds serves as the draft's id.
        long expenseId = ExpenseGenerator.currentTimeMillis();
        Expense expense = new Expense();
        expense.setCreatedAt(ExpenseGenerator.nowDateTime());
        expense.setId(expenseId);
        expense.setTotalImageCount(0);
        // The draft must be current before buildReceiptFromForm, which clones receipt and fails
        // when it is null.
        this.receipt = ExpenseGenerator.initManualDraft(expense);

        // With alerts off, the form values are copied in even when invalid; the empty amount
        // becomes a null amount on the draft.
        Expense updatedReceipt = buildReceiptFromForm(false);

        if (updatedReceipt != null) {
            copyIntoReceipt(updatedReceipt);
        }
    }

    private void updateReceiptBanners() {
        // A thumbnail is requested only when the receipt reports at least one image; otherwise the
        // placeholder path runs.
        boolean loadStoredImage = receipt != null && receipt.getTotalImageCount() > 0;

        if (loadStoredImage) {
            loadThumbnail(receipt.getId());
        } else {
            showReceiptThumbnail(false);
        }

        // Manual drafts show the manual banner on the small placeholder, after every status banner
        // is hidden.
        if (receipt.getParsingStatusCode() == ExpenseParseCode.MANUAL_DRAFT) {
            hideStatusBanners();

            statusBannerSmallPlaceholder.setVisibility(View.VISIBLE);
            manualBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This hides every status banner and both placeholders but not manualBanner, which only
     * updateReceiptBanners shows.
     */
    private void hideStatusBanners() {
        statusBannerSmallPlaceholder.setVisibility(View.GONE);
        statusBannerLargePlaceholder.setVisibility(View.GONE);
        imageBannerOperation.setVisibility(View.GONE);
        imageBannerReady.setVisibility(View.GONE);
        imageBannerProcessing.setVisibility(View.GONE);
        imageBannerError.setVisibility(View.GONE);
    }

    /**
     * The message is cleared and hidden first, then shown only when non-empty, so a stale message
     * from an earlier load cannot stay visible.
     */
    private void showErrorBanner(String title, String message) {
        imageBannerError.setVisibility(View.VISIBLE);
        statusBannerLargePlaceholder.setVisibility(View.VISIBLE);
        imageBannerErrorMessage.setText("");
        imageBannerErrorMessage.setVisibility(View.GONE);
        imageBannerErrorTitle.setText(title);

        if (!TextUtils.isEmpty(message)) {
            imageBannerErrorMessage.setText(message);
            imageBannerErrorMessage.setVisibility(View.VISIBLE);
        }
    }

    protected final void showReceiptThumbnail(boolean showThumbnail) {
        // The spinner is hidden in both branches because this is called when any image load ends.
        receiptThumbnailLoading.setVisibility(View.GONE);

        if (showThumbnail) {
            // The tutorial overlay covers the thumbnail only while the stored preference is true.
            // A touch on it stores false through UserDataService and hides it; returning false
            // lets the touch continue to the views below.
            if (userDataService.sharedPreferences.getBoolean("receipt_img_tutorial", false)) {
                setViewSize(receiptImgTutorial, ViewGroup.LayoutParams.MATCH_PARENT, thumbnailHeight());
                receiptImgTutorial.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        userDataService.setReceiptImgTutorialShown(false);
                        receiptImgTutorial.setVisibility(View.GONE);
                        return false;
                    }
                });
            }

            receiptThumbnail.setVisibility(View.VISIBLE);
            receiptThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ReceiptDetailActivity.class);

                    // The detail screen receives the current form state without validation, so
                    // edits not yet saved appear there too. Request code 5 identifies its result
                    // to the activity.
                    intent.putExtra("com.sytanix.extra.expense.fullinstance", buildReceiptFromForm(false));
                    getActivity().startActivityForResult(intent, 5);
                }
            });
        } else {
            // Manual drafts with no image hide the thumbnail completely; other expenses show the
            // sized placeholder instead.
            if (receipt.getParsingStatusCode() == ExpenseParseCode.MANUAL_DRAFT) {
                receiptThumbnail.setVisibility(View.GONE);
            } else {
                setViewSize(receiptThumbnailPlaceholder, ViewGroup.LayoutParams.MATCH_PARENT, thumbnailHeight());
            }

            receiptImgTutorial.setVisibility(View.GONE);
            // Clearing the click listener stops the detail screen from opening when no image is
            // shown.
            receiptThumbnail.setOnClickListener(null);
        }
    }

    private static void startBannerBlink(TextView view) {
        // The alpha falls from full to 0.35 over 750 ms after a 250 ms delay, then reverses, and
        // repeats without end.
        Animation anim = new AlphaAnimation(1.0f, 0.35f);
        anim.setStartOffset(250);
        anim.setDuration(750);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        view.setAnimation(anim);
    }

    /*
     * UI
     */

    @Override
    public final void setSelectable(boolean enable, boolean blockScrollingOnDisable) {
        // Every editable field and the add-receipt area follow one flag, so enabling and disabling
        // always act on the same set.
        amountView.setEnabled(enable);
        expenseCurrency.setEnabled(enable);
        calendarView.setEnabled(enable);
        vendorName.setEnabled(enable);
        expenseCategory.setEnabled(enable);
        locationView.setEnabled(enable);
        noteBox.setEnabled(enable);
        addReceiptLayout.setEnabled(enable);


        // The carets are hidden while disabled so read-only fields no longer look selectable.
        dateCaret.setVisibility(enable ? View.VISIBLE : View.GONE);
        currencyCaret.setVisibility(enable ? View.VISIBLE : View.GONE);
        locationCaret.setVisibility(enable ? View.VISIBLE : View.GONE);
        categoryCaret.setVisibility(enable ? View.VISIBLE : View.GONE);
        // The overlay depends only on the second argument, so setSelectable(false, false) disables
        // the fields without blocking touches.
        fieldsOverlayLayout.setVisibility(blockScrollingOnDisable ? View.VISIBLE : View.GONE);

        // Hack for enabling and disabling Keyboard
        getActivity().getWindow().setSoftInputMode(enable ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    // media

    public final void loadImageFile(String file) {
        // A newly picked image closes the add-receipt overlay and turns editing on.
        addReceiptLayout.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);

        setSelectable(true, false);

        if (receipt != null) {
            // The image mapping of the previous receipt's id is removed before the draft is
            // replaced by one built from the file.
            imagesHelper.removeImage(receipt.getId());
        }

        // This discards the previous draft, so fields not yet read into it survive only through
        // the input fields and the views.
        receipt = ExpenseGenerator.initManualDraft(expenseGenerator.createExpense(file));
        updateReceiptBanners();
    }

    public final void clearImage() {
        // The mapping is removed and the image count reset, so updateReceiptBanners takes the
        // no-image path and shows the placeholder or hides the thumbnail.
        imagesHelper.removeImage(receipt.getId());

        addReceiptLayout.setVisibility(View.VISIBLE);
        receipt.setTotalImageCount(0);
        receipt.setImageDataUrl(null);

        updateReceiptBanners();
    }

    /*
     * Confirmation dialogs
     */

    @Override
    public final void onPositiveClick(int requestCode, Bundle extras) {
        switch (requestCode) {
            case CONFIRM_CHANGES_AND_EXPORT:

                // With alerts on, an invalid amount or a missing required field stops the export
                // here, showing an alert and doing nothing else.
                Expense updatedReceipt = buildReceiptFromForm(true);
                if (updatedReceipt != null) {
                    Map<Metrics.Label, String> diff = expensesHelper.getDifferences(receipt, updatedReceipt);

                    // check if there are changes made by the user to the receipt fields.
                    if (diff == null || diff.isEmpty()) {
                        final long id = receipt.getId();
                        backgroundTask.addToFragment(this, new ObservableRunnable() {
                            @Override
                            public Object compute() {
                                // The id is copied into a final local so the background task does
                                // not read receipt after it changes.
                                readWriteOperationsHelper.queueForExport(id);
                                return null;
                            }
                        });
                    } else {
                        // With edits, the changes are merged first. Every metrics sink gets the
                        // differences keyed by label, then one status write queues both the
                        // modification and the export.
                        copyIntoReceipt(updatedReceipt);

                        Map<String, String> diffProperties = new HashMap<String, String>();
                        for (Map.Entry<Metrics.Label, String> pair : diff.entrySet()) {
                            diffProperties.put(pair.getKey().label, pair.getValue());
                        }

                        for (MetricInterface metricInterface : metrics.sinks) {
                            metricInterface.sendEventWithProperties(Metrics.Category.EDITEXPENSE_SAVE.category,
                                    Metrics.Event.CLICK.toValue(), diffProperties);
                        }

                        expensesDataService.setParsingStatus(updatedReceipt, ExpenseParseCode.QUEUED_FOR_MODIFY_AND_EXPORT);
                    }
                }

                break;

            case CONFIRM_EXPORT:
                // Manual exports validate without alerts, since the menu already validated with
                // alerts before showing the dialog.
                updatedReceipt = buildReceiptFromForm(false);

                if (updatedReceipt != null) {
                    copyIntoReceipt(updatedReceipt);

                    metrics.track(Metrics.Category.EDITEXPENSE_MANUAL_EXPORT, Metrics.Event.CLICK);

                    // The draft is queued for creation under its own id.
                    expensesDataService.setParsingStatus(updatedReceipt, ExpenseParseCode.QUEUED_FOR_CREATION);

                    // The expense this screen was opened with, if any, is deleted so the new
                    // manual expense replaces it.
                    if (expenseId != -1L) {
                        // deleteExpenseAsync runs deleteExpense for the expense this screen was
                        // opened with. The exported draft carries its own id, set by
                        // createNewReceipt or loadImageFile.
                        deleteExpenseAsync(expenseId);
                    }

                    getActivity().finish();
                }

                break;

            // deleteExpenseAsync runs deleteExpense in the background before the activity
            // finishes.
            case CONFIRM_DELETE:
                // The delete is queued before finish(). It runs through backgroundTask, which
                // onDestroy later unsubscribes.
                deleteExpenseAsync(receipt.getId());
                keyboard.hideKeyboard(getView());
                getActivity().finish();
                break;

            case CONFIRM_BACK:
                getActivity().finish();
                break;

            case CONFIRM_UP:
                // Up returns to ReceiptListActivity, or starts it when it is not in the back
                // stack.
                NavigationService.navigateUpOrStart(getActivity(), ReceiptListActivity.class);
                break;

            default:
                break;
        }
    }

    /**
     * Cancelling any confirmation leaves the screen as it was.
     */
    @Override
    public final void onNegativeClick(int requestCode) {
    }

    /*
     * Actions
     */

    public final Boolean handleBackPress() {
        // The boxed result is false unless the add-receipt overlay was open and got closed here.
        Boolean consumed = false;

        if (!createMode) {
            // persist changes
            if (receipt != null && receipt.isWritable()) {
                Expense changedExpense = buildReceiptFromForm(true);

                if (changedExpense != null) {
                    Map diff = expensesHelper.getDifferences(receipt, changedExpense);

                    if (diff != null && !diff.isEmpty()) {
                        // The chosen currency and type are remembered only when something changed.
                        currencyHelper.rememberCurrency(currency);
                        expenseTypeHelper.rememberType(expenseType);

                        copyIntoReceipt(changedExpense);

                        // The edit is only queued; the write itself is not done here.
                        ExpenseParseCode newState = ExpenseParseCode.QUEUED_FOR_MODIFY;
                        expensesDataService.setParsingStatus(changedExpense, newState);
                    }
                }
            }
        }

        // An open overlay turns back into closing it: a 300 ms decelerating fade, then editing is
        // re-enabled. The caller must not leave the screen when this returns true.
        if (overlayLayout.getVisibility() != View.GONE) {
            consumed = true;

            if (overlayLayout != null) {
                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setDuration(300);

                overlayLayout.startAnimation(animation);
                overlayLayout.setVisibility(View.GONE);
            }
            // restore selection
            setSelectable(true, false);
        }

        return consumed;
    }

    @Override
    public void onDestroy() {
        // Background subscriptions are dropped before destruction so queued work does not report
        // to a gone fragment.
        backgroundTask.unsubscribe();

        super.onDestroy();
    }

    /*
     * Getters & Setters
     */

    public final Expense getReceipt() {
        return this.receipt;
    }

    /**
     * Returns true when the form differs from the receipt. In create mode it also shows the
     * unsaved-changes dialog, whose positive answer finishes the screen or goes up according to
     * exit.
     */
    public final boolean hasUnsavedChanges(boolean exit) {
        boolean hasChanges = false;

        // Only writable receipts that have a detail item are compared. Read-only ones never count
        // as changed.
        if (receipt != null && receipt.getDetail() != null && receipt.isWritable()) {
            // generate new expense with updated fields
            Expense changedExpense = buildReceiptFromForm(false);

            if (changedExpense != null) {
                Map diff = expensesHelper.getDifferences(receipt, changedExpense);

                if (diff != null && !diff.isEmpty()) {
                    if (createMode) {
                        int requestCode = exit ? CONFIRM_BACK : CONFIRM_UP;
                        DialogProvider.showConfirmationDialog(this, requestCode, "TAG_UNSAVED_CHANGES", getString(R.string.unsaved_changes_confirmation),
                                R.string.general_ok, R.string.cancel, null);
                    }

                    hasChanges = true;
                }
            }
        }

        return hasChanges;
    }

    /**
     * Shows the date picker dialog, initialized with the entered date or today.
     */
    final void showDatePicker() {
        // The fragment tag prevents a second picker while one is already showing.
        DatePickerFragment datePickerFragment = (DatePickerFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
                DATEPICKER_FRAGMENT_TAG);
        if (datePickerFragment == null) {
            LocalDate todayDate;
            try {
                // The field text is parsed with the same date format that setDate uses, so a date
                // the user already picked reopens in the picker.
                DateFormat dateFormat = dateFormatUtils.getDateFormat();
                String expenseDateString = calendarView.getText().toString();
                Date expenseDate = dateFormat.parse(expenseDateString);

                todayDate = new LocalDate(expenseDate.getTime());
            } catch (IllegalArgumentException | ParseException e) {
                todayDate = LocalDate.now();
            }


            // Joda months start at one and the picker's at zero, so month 3 is passed as 2.
            datePickerFragment = DatePickerFragment.newInstance(datePickerListener, todayDate.getYear(), todayDate.getMonthOfYear() - 1,
                    todayDate.getDayOfMonth());
            datePickerFragment.show(getActivity().getSupportFragmentManager(), DATEPICKER_FRAGMENT_TAG);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // An open picker is dismissed and rebuilt so it fits the new configuration.
        if (isAdded()) {
            DatePickerFragment datePickerFragment = (DatePickerFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag(DATEPICKER_FRAGMENT_TAG);

            if (datePickerFragment != null) {
                try {
                    // executePendingTransactions removes the old picker at once, so
                    // showDatePicker's tag lookup does not find it and skip creating the new one.
                    datePickerFragment.dismiss();
                    getActivity().getSupportFragmentManager().executePendingTransactions();
                    showDatePicker();
                } catch (Exception e) {
                    // retried in onResume
                    pendingDatePicker = true;
                }
            }
        }
    }

    private void setDate(LocalDate date) {
        // Null is ignored, so the date and its text only ever change together to a real value.
        if (date != null) {
            this.date = date;
            this.calendarView.setText(dateFormatUtils.formatDate(date));
        }
    }

    public final void setExpenseType(ExpenseType expenseType) {
        // The text shows the type's name, or is cleared for null. buildReceiptFromForm reads the
        // field, not this text.
        this.expenseType = expenseType;

        if (expenseType != null) {
            this.expenseCategory.setText(expenseType.getName());
        } else {
            this.expenseCategory.setText("");
        }
    }

    public final void setLocation(Location location) {
        // The label is shown; buildReceiptFromForm uses this object only when isValid() is true.
        this.location = location;

        if (location != null) {
            this.locationView.setText(this.location.getLabel());
        } else {
            this.locationView.setText("");
        }
    }

    private static Double parseAmount(String amountInput) {
        Double result = null;

        // Null and empty text give null, as does text DollarValueFormatter cannot parse. Otherwise
        // the parsed Number becomes a double.
        if (!TextUtils.isEmpty(amountInput)) {
            Number parsed = DollarValueFormatter.parseDollarValue(amountInput);
            if (parsed != null) {
                result = parsed.doubleValue();
            }
        }

        return result;
    }

    // amount field;
    private Pattern amountPattern;

    /**
     * Validates receipt fields and applies current field values to a copy of the receipt.
     *
     * @return Validated receipt if fields are ok; null otherwise.
     * @param showErrorAlert
     *            Defines if an alert must be shown to the user if any error occurs in validation.
     */
    private Expense buildReceiptFromForm(boolean showErrorAlert) {
        Expense validatedReceipt = null;

        // A null receipt, which is logged, returns null, so every caller must handle that.
        if (receipt == null) {
            Ln.e("getReceiptFromFormFields - null expense: Hello QA, please report this. Thanks :-)");
        } else if (!expensesHelper.shouldEnableEdit(receipt)) {
            // When editing is not enabled the receipt itself is returned, not a copy, and no form
            // values are applied.
            validatedReceipt = receipt;
        } else {
            try {
                // The form is applied to a clone, so receipt stays unchanged until copyIntoReceipt
                // and can be compared against the clone.
                validatedReceipt = receipt.clone();
            } catch (CloneNotSupportedException e) {
                Ln.e(e, "EditReceiptDetailFragment: failed to clone Expense");
                throw new Error();
            }

            // hack to fix missing ExpenseItem
            if (validatedReceipt.getDetail() == null) {
                // A missing detail item is replaced by an empty one with the expense's id, so the
                // setters below always have an item.
                validatedReceipt.setDetail(new ExpenseItem());
                validatedReceipt.getDetail().setId(validatedReceipt.getId());

                Ln.e("getReceiptFromFormFields - null expense item: Hello QA, please report this. Thanks :-)");
            }

            ExpenseItem item = validatedReceipt.getDetail();

            Double amount = parseAmount(amountView.getText().toString());

            // Checks run in this order only when alerts are requested: missing amount, missing
            // date or currency on a manual draft, then an amount over the limit. The first failure
            // shows its alert and returns null.
            if (showErrorAlert) {
                if (amount == null) {
                    dialogProvider.showSimpleAlertDialog(null, R.string.not_valid_amount_msg, null);
                    return null;
                }

                if (receipt.getParsingStatusCode() == ExpenseParseCode.MANUAL_DRAFT
                        && (date == null || TextUtils.isEmpty(expenseCurrency.getText()))) {
                    dialogProvider.showSimpleAlertDialog(null, R.string.sytanix_required_fields_msg, null);
                    return null;
                }

                // amount above the supported maximum
                if (amount > 9.999999827968E12) {
                    dialogProvider.showSimpleAlertDialog(null, R.string.not_supported_currency_amount_msg, null);
                    return null;
                }
            }

            // Without alerts an unparseable amount is stored as null.
            item.setAmount(amount);
            item.setCurrencyCode(expenseCurrency.getText().toString());
            // The date is stored as the LocalDate's string form, or null when none was chosen.
            item.setDate(date == null ? null : date.toString());
            item.setVendor(vendorName.getText().toString());

            item.setExpenseType(expenseType);

            validatedReceipt.setNote(noteBox.getText().toString());

            String location = null;

            // A valid chosen Location is kept as is. Otherwise the typed text becomes a new
            // Location, and its label is written back as the plain location string. Empty text
            // stores null for both.
            if (this.location != null && this.location.isValid()) {
                item.setLocationObject(this.location);
                location = item.getLocationObject().getLabel();
                item.setLocation(location);
            } else if (locationView.getText() != null) {
                location = locationView.getText().toString();
                item.setLocationObject(StringHelper.isNullOrEmpty(location) ? null
                        : new Location(location));

                if (!StringHelper.isNullOrEmpty(location)) {
                    location = item.getLocationObject().getLabel();
                }

                item.setLocation(location);
            }

            // Building the copy also hides the keyboard, for every caller.
            keyboard.hideKeyboard(getView());

            validatedReceipt.setDetail(item);
        }

        return validatedReceipt;
    }

    private void copyIntoReceipt(Expense updatedReceipt) {
        // Merging keeps the same receipt instance, so code holding a reference to it sees the
        // change.
        receipt.copyFrom(updatedReceipt);
    }

    private static void setMaxLength(EditText edittext, int length) {
        // The new array replaces any filters the field already had.
        InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(length) };
        edittext.setFilters(filters);
    }

    public final void setCurrency(ExpenseCurrency currency) {
        this.currency = currency;

        if (currency != null) {
            // The display string comes from the currency and the current resources; null clears
            // the field.
            this.expenseCurrency.setText(currency.getDisplayString(getResources()));
        } else {
            this.expenseCurrency.setText("");
        }
    }

    /*
     * Menu
     */

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {

            // The currency and type are remembered whether or not the export goes ahead.
            case R.id.receipt_detail_export: {
                currencyHelper.rememberCurrency(currency);
                expenseTypeHelper.rememberType(expenseType);

                // New drafts are validated with alerts before the dialog is shown. Existing
                // expenses show the dialog first and are validated in onPositiveClick.
                if (createMode) {
                    Expense validatedReceipt = buildReceiptFromForm(true);

                    if (validatedReceipt != null) {
                        DialogProvider.showManualExportDialog(this, CONFIRM_EXPORT);
                    }
                } else {
                    DialogProvider.showManualExportDialog(this, CONFIRM_CHANGES_AND_EXPORT);
                }

                break;
            }

            case android.R.id.home: {
                // Up saves edits or closes the overlay through handleBackPress. It navigates only
                // when nothing was consumed and hasUnsavedChanges reports no differences, which in
                // create mode has already shown a dialog.
                if (!handleBackPress() && !hasUnsavedChanges(false)) {
                    NavigationService.navigateUpOrStart(getActivity(), ReceiptListActivity.class);
                }

                break;
            }

            case R.id.receipt_detail_delete: {
                // The dialog depends on the status: one for exports in progress, a confirm variant
                // for manual local-only expenses, and a plain dialog otherwise. All three report
                // back with CONFIRM_DELETE and the bundled id.
                if (receipt.getParsingStatusCode().isExporting()) {
                    DialogProvider.showDeleteExportingDialog(this, CONFIRM_DELETE, 1,
                            expensesHelper.bundleExpenseId(receipt.getId()));
                } else if (receipt.isManualExpense() && receipt.getParsingStatusCode().isLocalOnly()) {
                    DialogProvider.showDeleteExportingConfirmDialog(this, CONFIRM_DELETE, 1,
                            expensesHelper.bundleExpenseId(receipt.getId()));
                } else {
                    DialogProvider.showDeleteDialog(this, CONFIRM_DELETE, 1,
                            expensesHelper.bundleExpenseId(receipt.getId()));
                }

                break;
            }

            // Unhandled items return false so the host activity can process them.
            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    private boolean loadThumbnail(long receiptId) {
        // The spinner is shown, sized to the thumbnail area, before the asynchronous load begins.
        setViewSize(receiptThumbnailLoading, FrameLayout.LayoutParams.WRAP_CONTENT, thumbnailHeight());
        imageLoaderProvider.get().loadImage(DeepLinkUtil.toDeepLink(receiptId), new LoggingImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // The thumbnail is center-cropped. When the receipt has an orientation, the bitmap
                // is rotated by it before being shown.
                receiptThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

                if (expensesHelper.hasExpenseImageOrientation(receipt)) {
                    receiptThumbnail.setImageBitmap(expensesHelper.rotateImage(loadedImage, receipt.getImageOrientation()));
                } else {
                    receiptThumbnail.setImageBitmap(loadedImage);
                }

                showReceiptThumbnail(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                showReceiptThumbnail(false);
            }
        });

        // The return value is fixed; the result of the load arrives through the callbacks.
        return false;
    }

    private static void setViewSize(View thumbnail, int width, int height) {
        // Any view passed here becomes visible, with its size changed in place and reapplied with
        // setLayoutParams.
        thumbnail.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams lp = thumbnail.getLayoutParams();
        lp.width = width;
        lp.height = height;

        // Horizontal centering applies only when the view sits in a FrameLayout.
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER_HORIZONTAL;
        }

        thumbnail.setLayoutParams(lp);
    }

    private int thumbnailHeight() {
        // A visible large placeholder is subtracted first, otherwise a visible small one. For
        // example, 600 px with a 120 px large placeholder gives 480. Before layout getHeight
        // returns 0, so the result can be 0 or negative.
        int thumbnailHeight = receiptThumbnail.getHeight();

        if (statusBannerLargePlaceholder.getVisibility() == View.VISIBLE) {
            thumbnailHeight -= statusBannerLargePlaceholder.getHeight();
        } else if (statusBannerSmallPlaceholder.getVisibility() == View.VISIBLE) {
            thumbnailHeight -= statusBannerSmallPlaceholder.getHeight();
        }
        return thumbnailHeight;
    }

    private void deleteExpenseAsync(final long expenseId) {
        backgroundTask.addToFragment(this, new ObservableRunnable() {
            @Override
            public Object compute() {
                // The id passed in is captured as final, so later changes to receipt or expenseId
                // do not affect which expense is deleted.
                readWriteOperationsHelper.deleteExpense(expenseId);
                return null;
            }
        });
    }

    final class ScrollListener implements ObservableScrollView.ScrollChangeListener {
        @Override
        public void onScrollPositionChanged(int y) {
            // Only the first visible banner moves, checked in the order ready, processing,
            // operation, error, manual.
            if (imageBannerReady.getVisibility() == View.VISIBLE) {
                applyTranslation(imageBannerReady, y);
            } else if (imageBannerProcessing.getVisibility() == View.VISIBLE) {
                applyTranslation(imageBannerProcessing, y);
            } else if (imageBannerOperation.getVisibility() == View.VISIBLE) {
                applyTranslation(imageBannerOperation, y);
            } else if (imageBannerError.getVisibility() == View.VISIBLE) {
                applyTranslation(imageBannerError, y);
            } else if (manualBanner.getVisibility() == View.VISIBLE) {
                applyTranslation(manualBanner, y);
            }
        }

        private void applyTranslation(View banner, int translationY) {
            if (receiptThumbnail.getVisibility() == View.VISIBLE) {
                // With the thumbnail shown, the translation never drops below the thumbnail height
                // minus the banner height. With a 600 px thumbnail and an 80 px banner, y 100
                // gives 520 and y 700 gives 700.
                translationY = Math.max(receiptThumbnail.getHeight() - banner.getHeight(), translationY);
            }

            banner.setTranslationY(translationY);
        }
    }

    public final void setImageOrientation(final Integer imageOrientation) {
        // The orientation is kept on the receipt so loadThumbnail can rotate the image. In create
        // mode the thumbnail is reloaded at once.
        if (receipt != null) {
            receipt.setImageOrientation(imageOrientation);
            if (createMode) {
                loadThumbnail(receipt.getId());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The whole receipt is stored so onCreate can restore it, including an unsaved draft.
        outState.putParcelable("DISPLAYED_RECEIPT", receipt);
    }
}
