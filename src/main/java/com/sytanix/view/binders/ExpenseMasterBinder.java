/*
 * Binds an Expense into a list row view that has one of two layouts: a receipt details block
 * showing category, date, vendor, amount and currency, or a block showing processing time, error
 * or parse status text. Both layouts then get the manual and note indicators, the receipt
 * thumbnail loaded through the image loader, and the status indicator. The thumbnail container
 * flips when the same row's checked state changes. Click handlers post NoteClickEvent or
 * ThumbnailClickEvent with a ReceiptTag read from the clicked view. Per-row state lives in view
 * tags, so a reused row view can tell what it showed last.
 */
package com.sytanix.view.binders;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.dataservices.os.NetworkInfoDataService;
import com.sytanix.dataservices.os.UploadProgressService;
import com.sytanix.fragment.LoggingImageLoadingListener;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseItem;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.model.ExpenseType;
import com.sytanix.model.ExpensesHelper;
import com.sytanix.service.events.NoteClickEvent;
import com.sytanix.service.events.ThumbnailClickEvent;
import com.sytanix.util.AverageTimeToStringFormatter;
import com.sytanix.util.DeepLinkUtil;
import com.sytanix.util.DollarValueFormatter;
import com.sytanix.util.EventBusHelper;
import com.sytanix.util.ExpenseCurrencyHelper;
import com.sytanix.util.ExpenseViewUtil;
import com.sytanix.util.StringHelper;
import com.sytanix.view.ExpenseDisplayStatus;
import com.sytanix.view.ReceiptStatusView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.HashMap;

import javax.inject.Inject;

import org.joda.time.LocalDate;

import roboguice.util.Ln;

public class ExpenseMasterBinder {
    @Inject
    UploadProgressService progressService;
    @Inject
    ExpensesHelper expensesHelper;
    @Inject
    UniversalImageLoaderProvider imageLoaderProvider;
    @Inject
    DeepLinkUtil idTransformerForUIL;
    @Inject
    AverageTimeToStringFormatter averageTimeProcessor;
    @Inject
    ExpenseItemBinder binder;
    @Inject
    NetworkInfoDataService networkInfoDataService;
    @Inject
    ExpenseStatusMapper expenseStatusMapper;
    @Inject
    EventBusHelper eventBusWrapper;
    @Inject
    ExpenseViewUtil expenseAwareViewHelper;

    /**
     * position is the row index carried in click events and used to detect a flip. isCheckBoxShown
     * selects the white checkbox styling, and isChecked selects the checked status layout. Views
     * missing from the layout are skipped, except those in the processing branch.
     */
    public final void bindExpense(View view, Expense expense, int position, boolean isCheckBoxShown, boolean isChecked) {
        View expenseReceipt = view.findViewById(R.id.receipt_details);
        // A row with receipt_details gets the details branch, and any other row with an expense
        // gets the processing branch. A null expense binds nothing except hiding the manual
        // thumbnail.
        if (expenseReceipt != null && expense != null) {
            ExpenseItem detail = expense.getDetail();
            // A missing detail is replaced by an empty ExpenseItem so the getters below have an
            // object to call.
            if (detail == null) {
                detail = new ExpenseItem();
            }

            final boolean isExportedExpense = expense.isExported();

            final Resources res = expenseReceipt.getResources();
            final Context context = expenseReceipt.getContext();
            final TextView categoryView = (TextView) expenseReceipt.findViewById(R.id.receipt_category);
            // showEmpty follows checkbox mode. In that mode text is white and placeholders are
            // plain labels; otherwise placeholders are "add" prompts in sytanix_blue.
            final boolean showEmpty = isCheckBoxShown;

            // The type lookup runs off the main thread. onPostExecute runs on the main thread,
            // where it writes into categoryView as captured from this bind.
            new AsyncTask<String, Object, ExpenseType>() {
                @Override
                protected ExpenseType doInBackground(String... params) {
                    String expenseTypeCode = params[0];
                    return binder.expenseTypeHelper.findTypeByKey(expenseTypeCode);
                }

                @Override
                protected void onPostExecute(ExpenseType type) {
                    super.onPostExecute(type);

                    String categoryName = null;
                    // When no type matches, categoryName stays null, so bindText shows the type
                    // prompt, or hides the view for an exported expense.
                    if (type != null) {
                        categoryName = type.getName();
                    }

                    if (showEmpty) {
                        ExpenseItemBinder.bindText(categoryView, categoryName, ContextCompat.getColor(context, R.color.white), res.getString(R.string.expense_type), ContextCompat.getColor(context, R.color.white), isExportedExpense, true);
                    } else {
                        ExpenseItemBinder.bindText(categoryView, categoryName, ContextCompat.getColor(context, R.color.text_positive_primary), res.getString(R.string.add_expense_type), ContextCompat.getColor(context, R.color.sytanix_blue), isExportedExpense, true);
                    }
                }
            }.execute(detail.getExpenseTypeCode());

            TextView dateView = (TextView) expenseReceipt.findViewById(R.id.receipt_date);
            TextView vendorView = (TextView) expenseReceipt.findViewById(R.id.receipt_vendor);
            TextView currencySymbolView = (TextView) expenseReceipt.findViewById(R.id.currency_symbol);
            TextView receiptAmount = (TextView) expenseReceipt.findViewById(R.id.receipt_amount);
            TextView currencyCodeView = (TextView) expenseReceipt.findViewById(R.id.receipt_currency);

            // Writes the formatted amount into receiptAmount, whose text is read back below to
            // apply color and visibility, so this call must come first.
            DollarValueFormatter.bindDollarValue(receiptAmount, detail.getAmount());
            ExpenseCurrencyHelper currencyHelper = binder.currencyHelper;
            String currencyCode = detail.getCurrencyCode();
            // currency code -> symbol lookup, built lazily from the resource arrays
            if (currencyHelper.displayNames == null) {
                currencyHelper.displayNames = new HashMap<>();
                CharSequence[] currencyCodes = currencyHelper.res.getTextArray(R.array.currency_abbr_list);
                CharSequence[] currencySymbols = currencyHelper.res.getTextArray(R.array.currency_symbol_list);
                for (int i = 0; i < currencyCodes.length; i++) {
                    currencyHelper.displayNames.put(currencyCodes[i].toString(), currencySymbols[i].toString());
                }
            }
            String currencySymbol = currencyHelper.displayNames.get(currencyCode);
            String date = detail.getDate();
            // The date string goes through Joda's LocalDate string parsing before formatting, and
            // an empty date becomes null so the date prompt is shown.
            if (!TextUtils.isEmpty(date)) {
                date = binder.dateFormatUtils.formatDate(new LocalDate(date));
            } else {
                date = null;
            }

            // Example for a non-exported expense with no vendor: in checkbox mode the vendor view
            // shows the vendor label in white; otherwise it shows the add vendor prompt in
            // sytanix_blue.
            if (showEmpty) {
                ExpenseItemBinder.bindText(dateView, date, ContextCompat.getColor(context, R.color.white), res.getString(R.string.date), ContextCompat.getColor(context, R.color.white), isExportedExpense, true);
                ExpenseItemBinder.bindText(vendorView, detail.getVendor(), ContextCompat.getColor(context, R.color.white), res.getString(R.string.vendor), ContextCompat.getColor(context, R.color.white), isExportedExpense, true);
                ExpenseItemBinder.bindTextWithDefault(currencySymbolView, currencySymbol, ContextCompat.getColor(context, R.color.white), isExportedExpense, true);
                ExpenseItemBinder.bindTextWithDefault(currencyCodeView, detail.getCurrencyCode(), ContextCompat.getColor(context, R.color.white), isExportedExpense, true);
                ExpenseItemBinder.bindTextWithDefault(receiptAmount, receiptAmount.getText().toString(), ContextCompat.getColor(context, R.color.white), isExportedExpense, true);
            } else {
                ExpenseItemBinder.bindText(dateView, date, ContextCompat.getColor(context, R.color.text_positive_secondary), res.getString(R.string.add_date), ContextCompat.getColor(context, R.color.sytanix_blue), isExportedExpense, true);
                ExpenseItemBinder.bindText(vendorView, detail.getVendor(), ContextCompat.getColor(context, R.color.text_positive_secondary), res.getString(R.string.add_vendor), ContextCompat.getColor(context, R.color.sytanix_blue), isExportedExpense, true);
                ExpenseItemBinder.bindTextWithDefault(currencySymbolView, currencySymbol, ContextCompat.getColor(context, R.color.text_positive_secondary), isExportedExpense, true);
                // Only the currency code passes showEmpty false, so an empty code is GONE rather
                // than INVISIBLE and gives up its space.
                ExpenseItemBinder.bindTextWithDefault(currencyCodeView, detail.getCurrencyCode(), ContextCompat.getColor(context, R.color.text_positive_secondary), isExportedExpense, false);
                ExpenseItemBinder.bindTextWithDefault(receiptAmount, receiptAmount.getText().toString(), ContextCompat.getColor(context, R.color.text_positive_primary), isExportedExpense, true);
            }

            ImageView amexThumbnail = (ImageView) view.findViewById(R.id.amex_thumbnail);
            if (amexThumbnail != null) {
                amexThumbnail.setVisibility(expense.isAmexCharge() ? View.VISIBLE : View.GONE);
            }
        } else if (expense != null) {
            // This branch expects the layout to have all five views looked up here and below, and
            // uses them without null checks.
            TextView processingTimeTextView = (TextView) view.findViewById(R.id.processing_time);
            TextView processingTextView = (TextView) view.findViewById(R.id.processing_text);

            if (expensesHelper.isAnalyzing(expense) && !expensesHelper.isAnyError(expense)) {
                // An ETA of 0 is shown as 1, so the formatter never gets zero, while an ETA of 7
                // passes through unchanged.
                int waitingTime = expense.getEta() == 0 ? 1 : expense.getEta();
                processingTimeTextView.setText(averageTimeProcessor.formatProcessingTime(waitingTime));
                processingTimeTextView.setVisibility(View.VISIBLE);
                processingTextView.setText(R.string.sytanix_expense_processing_time_without_formatter);
                processingTextView.setVisibility(View.VISIBLE);
            } else {
                processingTimeTextView.setVisibility(View.GONE);
                processingTextView.setVisibility(View.GONE);
            }

            TextView unparsedTitleTextView = (TextView) view.findViewById(R.id.unparsed_title);
            TextView unparsedMessageView = (TextView) view.findViewById(R.id.unparsed_message);
            TextView uploadingTextView = (TextView) view.findViewById(R.id.uploading_text);

            // Both optional views are hidden first because a reused row may still show them from a
            // previous expense.
            unparsedMessageView.setVisibility(View.GONE);
            uploadingTextView.setVisibility(View.GONE);
            // Error text takes precedence over parse status, and the message view appears only
            // when the helper returns non-empty text.
            if (expense.isHasBackgroundOperationError() || expense.isHasExpenseError()) {
                unparsedTitleTextView.setText(expensesHelper.getExpenseErrorMessageTitle(expense));
                if (!TextUtils.isEmpty(expensesHelper.getExpenseErrorMessageText(expense))) {
                    unparsedMessageView.setText(expensesHelper.getExpenseErrorMessageText(expense));
                    unparsedMessageView.setVisibility(View.VISIBLE);
                }
            } else {
                int titleResourceId = expense.getParsingStatusCode().getResTitle();
                // A title id of 0 means the status has no title, and then no title, progress or
                // message is bound.
                if (titleResourceId != 0) {
                    unparsedTitleTextView.setText(titleResourceId);
                    String progress = UploadProgressService.getProgress(expense.getId());
                    final boolean queuedForUpload = expense.getParsingStatusCode() == ExpenseParseCode.QUEUED_FOR_UPLOAD;
                    // Upload progress shows only for QUEUED_FOR_UPLOAD with a non-empty progress
                    // string; otherwise the status's own message is shown if it has one.
                    if (StringHelper.isNotNullOrEmpty(progress) && queuedForUpload) {
                        uploadingTextView.setVisibility(View.VISIBLE);
                        uploadingTextView.setText(progress);
                    } else if (expense.getParsingStatusCode().hasMessage()) {
                        unparsedMessageView.setVisibility(View.VISIBLE);
                        unparsedMessageView.setText(expense.getParsingStatusCode().getResMessage());
                    }
                }
            }
        }

        ImageView manualThumbnail = (ImageView) view.findViewById(R.id.receipt_manual_thumbnail);
        if (manualThumbnail != null) {
            // Hidden when the expense is null or is not a manual expense.
            manualThumbnail.setVisibility(expense != null && expense.isManualExpense() ? View.VISIBLE : View.GONE);
        }

        // The note opens, like the thumbnail, only for an expense not yet exported.
        View noteView = view.findViewById(R.id.receipt_add_note);
        // The tag carries the expense id and position, so the listener reads them from the clicked
        // view at click time.
        if (noteView != null && expense != null) {
            noteView.setVisibility(expense.isExported() ? View.GONE : View.VISIBLE);
            noteView.setTag(new ReceiptTag(expense.getId(), position));
            noteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReceiptTag tag = (ReceiptTag) v.getTag();
                    EventBusHelper.post(new NoteClickEvent(tag.id, tag.position));
                }
            });
        }

        final ImageView thumbnailView = (ImageView) view.findViewById(R.id.receipt_thumbnail);
        if (thumbnailView != null && expense != null) {
            final View receiptThumbnail_Container = view.findViewById(R.id.receipt_container);
            // The container is tagged with the id and position for the click listener, and
            // separately with flip state under other keys below.
            receiptThumbnail_Container.setTag(new ReceiptTag(expense.getId(), position));
            if (!expense.isExported()) {
                receiptThumbnail_Container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ReceiptTag tag = (ReceiptTag) v.getTag();
                        EventBusHelper.post(new ThumbnailClickEvent(tag.id, tag.position));
                    }
                });
            } else {
                // A reused row drops the listener of the expense it showed before.
                receiptThumbnail_Container.setOnClickListener(null);
                receiptThumbnail_Container.setClickable(false);
            }

            // oldExpenseId is -1 when ExpenseViewUtil.findExpense returns null, so a row with no
            // recorded expense compares against -1.
            Expense currentExpense = ExpenseViewUtil.findExpense(thumbnailView);
            long newExpenseId = expense.getId();
            long oldExpenseId = currentExpense != null ? currentExpense.getId() : -1L;
            final Integer imageOrientation = expense.getImageOrientation();
            final boolean showManualPlaceholder = expense.isManualExpense() && expense.getTotalImageCount() == 0;
            // The image is reloaded only when the row now shows another expense or the helper
            // reports a rotation change. Rebinding expense 42 into a row that already shows 42,
            // with no rotation change, skips the load.
            if (newExpenseId != oldExpenseId || expensesHelper.isImageRotationRequired(currentExpense, imageOrientation)) {
                // The thumbnail view is tagged with the expense id as a Long for the tag
                // comparison in onLoadingComplete.
                thumbnailView.setTag(newExpenseId);

                final ImageLoader imageLoader = imageLoaderProvider.get();

                String uri = "thumbnail://" + Long.toString(newExpenseId);
                imageLoader.displayImage(uri, new ImageViewAware(thumbnailView), null, new LoggingImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Only a manual expense with no images falls back to the manual_expense
                        // drawable; other failures leave the view as the loader left it.
                        if (showManualPlaceholder) {
                            thumbnailView.setImageResource(R.drawable.manual_expense);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Rotation is applied only to a bitmap that is not recycled and only when
                        // the expense has an orientation. A null result from rotateImage keeps the
                        // loaded image.
                        if (!loadedImage.isRecycled() && imageOrientation != null && thumbnailView.getTag().equals(view.getTag())) {
                            Bitmap imageRotation = expensesHelper.rotateImage(loadedImage, imageOrientation);
                            if (imageRotation != null) {
                                thumbnailView.setImageBitmap(imageRotation);
                            }
                        }
                    }
                });
            }

            // The row view is tagged with the expense it now shows.
            view.setTag(expense);

            // Flip state saved on the container by the previous bind; both values are null on the
            // first bind of this container.
            Integer savedPosition = (Integer) receiptThumbnail_Container.getTag(R.id.flip_animation_position_tag);
            Boolean savedSelectionState = (Boolean) receiptThumbnail_Container.getTag(R.id.flip_animation_check_tag);

            // A flip runs only when the same position is rebound with a different check state, for
            // example position 3 saved unchecked and now checked. The comparison savedPosition ==
            // position unboxes the Integer.
            if (savedPosition != null && savedSelectionState != null && savedPosition == position && savedSelectionState != isChecked) {
                Animator.AnimatorListener flipAnimationListener = new FlipAnimationListener(view, expense, position, isChecked);
                // Each half lasts 150 ms. The first half turns the container edge-on, to 90
                // degrees when checking and -90 when unchecking, and the second comes back from
                // the opposite side to 0.
                ObjectAnimator firstAnimation = ObjectAnimator.ofFloat(receiptThumbnail_Container,
                        "rotationY", 0f, isChecked ? 90f : -90f).setDuration(150);
                ObjectAnimator secondAnimation = ObjectAnimator.ofFloat(receiptThumbnail_Container,
                        "rotationY", isChecked ? -90f : 90f, 0f).setDuration(150);
                // The listener sits on the first half only, so the status indicator is rebound
                // while the container is edge-on.
                firstAnimation.addListener(flipAnimationListener);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(secondAnimation).after(firstAnimation);
                animatorSet.start();

            } else {
                // Without a flip the status is bound immediately.
                bindReceiptStatus(view, expense, position, isChecked);
            }
            // Saved after the comparison above so the next bind compares against this one.
            receiptThumbnail_Container.setTag(R.id.flip_animation_position_tag, position);
            receiptThumbnail_Container.setTag(R.id.flip_animation_check_tag, isChecked);
        }
    }

    /**
     * Rebuilds the status indicator from the expense's display status; a checked row shows the
     * checked layout whatever the status.
     */
    private void bindReceiptStatus(View view, Expense expense, int position, boolean isChecked) {
        ReceiptStatusView receiptStatusView = (ReceiptStatusView) view.findViewById(R.id.receipt_status_indicator);
        if (receiptStatusView == null) {
            return;
        }
        ExpenseDisplayStatus status = ExpenseStatusMapper.mapToExpenseState(expense);
        // Read at bind time and captured for the posted runnable, which unboxes it.
        final Boolean isOffline = networkInfoDataService.isOffline();
        int layoutToInflate;
        boolean startAnimation;
        // Only IN_PROGRESS and TEMPORARY_FAILURE animate, and the default case uses the done
        // layout.
        switch (status) {
            case OK_DONE:
                layoutToInflate = receiptStatusView.doneStatusLayout;
                startAnimation = false;
                break;
            case PERMANENT_ERROR:
                layoutToInflate = receiptStatusView.unrecoverableStatusLayout;
                startAnimation = false;
                break;
            case IN_PROGRESS:
                layoutToInflate = receiptStatusView.pendingStatusLayout;
                startAnimation = true;
                break;
            case TEMPORARY_FAILURE:
                layoutToInflate = receiptStatusView.temporaryFailureStatusLayout;
                startAnimation = true;
                break;
            case RECOVERABLE_ERROR:
                layoutToInflate = receiptStatusView.recoverableErrorStatusLayout;
                startAnimation = false;
                break;
            case EXPORTED:
                layoutToInflate = receiptStatusView.completedStatusLayout;
                startAnimation = false;
                break;
            default:
                layoutToInflate = receiptStatusView.doneStatusLayout;
                startAnimation = false;
                break;
        }
        // The old status content is removed first so layouts from earlier binds don't pile up
        // inside the indicator.
        receiptStatusView.removeAllViews();

        // When checked, the checked layout replaces the status layout, but startAnimation still
        // follows the status. The animated view is then looked up and skipped if the checked
        // layout lacks it.
        ReceiptStatusView
                .inflate(receiptStatusView.getContext(), isChecked ? receiptStatusView.checkedStatusLayout : layoutToInflate, receiptStatusView);
        if (startAnimation) {

            final ImageView animatedView = (ImageView) receiptStatusView.findViewById(R.id.animatedView);
            if (animatedView != null) {
                // Posted so the drawable starts after the view is attached. Offline the
                // AnimationDrawable is the view's background, online it is the image drawable, and
                // stopping first lets start() take effect even when it was already running.
                animatedView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isOffline) {
                            ((AnimationDrawable) animatedView.getBackground()).stop();
                            ((AnimationDrawable) animatedView.getBackground()).start();
                        } else {
                            ((AnimationDrawable) animatedView.getDrawable()).stop();
                            ((AnimationDrawable) animatedView.getDrawable()).start();
                        }
                    }
                });
            }
        }

        receiptStatusView.setTag(new ReceiptTag(expense.getId(), position));
        // Only a non-exported expense's indicator posts the thumbnail event; an exported one has
        // its listener cleared for reused rows.
        if (!expense.isExported()) {
            receiptStatusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReceiptTag tag = (ReceiptTag) v.getTag();
                    EventBusHelper.post(new ThumbnailClickEvent(tag.id, tag.position));
                }
            });
        } else {
            receiptStatusView.setOnClickListener(null);
            receiptStatusView.setClickable(false);
        }
    }

    /**
     * Carries the bind arguments to the end of the first flip half and binds the status indicator
     * at that point.
     */
    private final class FlipAnimationListener extends AnimatorListenerAdapter {

        private Expense expense;
        private boolean isChecked;
        private int position;
        private View view;

        FlipAnimationListener(View view, Expense expense, int position, boolean isChecked) {
            this.view = view;
            this.expense = expense;
            this.position = position;
            this.isChecked = isChecked;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            Ln.d("Thumbnail flip animation stopped.");
            bindReceiptStatus(view, expense, position, isChecked);
        }
    }

    /**
     * Click tag holding the expense id and the row position at bind time, posted in
     * ThumbnailClickEvent and NoteClickEvent.
     */
    public static final class ReceiptTag {

        final int position;
        public final long id;

        public ReceiptTag(long expenseId, int pos) {
            id = expenseId;
            position = pos;
        }
    }

}
