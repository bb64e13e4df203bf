/*
 * Shows one expense's receipt image with pinch and double-tap zoom, plus an overlay of expense
 * details that hides while the image is zoomed. setExpense stores the expense and starts an image
 * load. Its ThumbnailLoadingListener rotates the bitmap by the stored orientation, displays it and
 * attaches a fresh PhotoViewAttacher carrying the tap and scale listeners. setExpense also binds
 * the details view and refreshes the options menu. The rotate item changes the orientation, saves
 * it unless the expense is a manual draft, and reloads the image through the same listener. The
 * expense survives recreation through the saved instance state under a single key.
 */
package com.sytanix.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytanix.R;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.model.ExpensesHelper;
import com.sytanix.util.DeepLinkUtil;
import com.sytanix.util.IBackgroundTask;
import com.sytanix.util.ObservableRunnable;
import com.sytanix.view.binders.ExpenseMasterBinder;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import rx.functions.Action1;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ReceiptDetailFragment extends RoboFragment {
	/**
	 * Public, so it can be assigned directly as well as through setExpense; onCreateView only
	 * restores it from saved state when it is still null.
	 */
	public Expense expense;

    protected PhotoViewAttacher photoAttacher;
	protected DoubleTapListener doubleTapListener;
	protected ScaleChangeListener scaleChangeListener;

	@InjectView(R.id.receipt_details) protected View receiptDetails;
	@InjectView(R.id.receipt_details_background) protected View receiptDetailsBackground;

	@InjectView(R.id.receipt_detail_img) protected ImageView receiptThumbnail;

	@Inject DeepLinkUtil idTransformerForUIL;
	@Inject UniversalImageLoaderProvider imageLoaderProvider;

	@Inject ExpensesHelper expensesHelper;
	@Inject ExpensesDataService expensesDataService;
	@Inject ExpenseMasterBinder expenseMasterBinder;


	@Inject IBackgroundTask backgroundTask;

	/**
	 * Set only when setExpense sees a non-null detail and never cleared here; it gates both the
	 * single-tap toggle and the zoom-driven visibility of receiptDetails.
	 */
	private boolean hasDetail;

	/**
	 * True only for a manual draft with at least one image, for example one image gives true. The
	 * menu reads it when built, which is why setExpense invalidates the menu after computing it.
	 */
	private boolean hasImages;

	protected ThumbnailLoadingListener imageListener = new ThumbnailLoadingListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An expense assigned before the view is created takes precedence over the saved one.
		if (expense == null && savedInstanceState != null){
			 expense = (Expense)savedInstanceState.getParcelable("com.sytanix.extra.expense.fullinstance");
		}
		return inflater.inflate(R.layout.receipt_detail_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getActivity().getMenuInflater().inflate(R.menu.receipt_detail_menu, menu);

		// Rotation is offered for manual drafts, or otherwise when the helper allows it for this
		// expense.
		boolean rotateImage = isManualDraft() || expensesHelper.shouldEnableImageRotation(expense);
		menu.findItem(R.id.receipt_detail_rotate).setEnabled(rotateImage).setVisible(rotateImage);
		
		// Enable the Remove Photo option only if there are images.
		menu.findItem(R.id.receipt_detail_remove)
			.setEnabled(hasImages).setVisible(hasImages);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            getActivity().onBackPressed();
            return true;
            
		case R.id.receipt_detail_rotate:
			// The displayed bitmap is not rotated in place: the new orientation is stored, the
			// image is reloaded below, and the listener applies the orientation on completion.
			expense.setImageOrientation(expensesHelper.rotate90More(expense.getImageOrientation()));
			// Manual drafts change only in memory; any other expense is persisted with its new
			// orientation.
			if (!isManualDraft()) {
				expensesDataService.saveExpenseAndRefresh(expense);
			}
			imageLoaderProvider.get()
				.loadImage(DeepLinkUtil.toDeepLink(expense.getId()), imageListener);
			return true;

		case R.id.receipt_detail_remove:
			// getActivity() returns null once detached, so result code 5 is only set and the
			// activity finished while attached.
			if (isAdded()) {
				getActivity().setResult(5);
				getActivity().finish();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		// Drops pending background work so the scale callback, which touches receiptDetails, does
		// not run after the view is gone.
		backgroundTask.unsubscribe();
		super.onDestroyView();
	}

	public final boolean isDetailsVisible() {
		return receiptDetails.getVisibility() == View.VISIBLE;
	}

	private boolean isManualDraft() {
		return expense != null
				&& Expense.ENGINE_MANUAL.equals(expense.getProcessingEngine())
				&& ExpenseParseCode.MANUAL_DRAFT.equals(expense.getParsingStatusCode());
	}

	/**
	 * Requires a non-null expense, injected views and an attached activity, because it
	 * dereferences all three; call it after onViewCreated.
	 */
	public final void setExpense(Expense expense){
		this.expense = expense;
		imageLoaderProvider.get()
		.loadImage(DeepLinkUtil.toDeepLink(this.expense.getId()), imageListener);
		if (expense.getDetail() != null) {
			hasDetail = true;
			receiptDetailsBackground.setVisibility(View.VISIBLE);
			expenseMasterBinder.bindExpense(receiptDetails, expense, 0, true, false);
		}
		
		hasImages = isManualDraft() && expense.getTotalImageCount() > 0;
		getActivity().invalidateOptionsMenu();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(expense != null){
			outState.putParcelable("com.sytanix.extra.expense.fullinstance", expense);
		}
	}

	final class ThumbnailLoadingListener extends BaseImageLoadingListener {
		@Override
		public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);

			// apply the stored orientation before showing the image
			loadedImage = expensesHelper.rotateImage(loadedImage, expense.getImageOrientation());

			receiptThumbnail.setImageBitmap(loadedImage);
			// Each loaded bitmap gets a fresh attacher, which starts unzoomed.

			photoAttacher = new PhotoViewAttacher(receiptThumbnail);
			// New listeners are bound to the new attacher, so double-tap and scale callbacks
			// always read the current attacher's scale.
			doubleTapListener = new DoubleTapListener();
			scaleChangeListener = new ScaleChangeListener();
			photoAttacher.setOnDoubleTapListener(doubleTapListener);
			photoAttacher.setOnScaleChangeListener(scaleChangeListener);
		}
	}

	final class DoubleTapListener implements GestureDetector.OnDoubleTapListener {
		@Override
		public final boolean onSingleTapConfirmed(MotionEvent e) {
			// Taps only toggle the overlay when details exist; returning false leaves the event
			// unconsumed.
			if (hasDetail) {
				receiptDetails.setVisibility(isDetailsVisible()? View.GONE : View.VISIBLE);
			}
			return false;
		}

		@Override
		public final boolean onDoubleTap(MotionEvent e) {
			// The attacher's own scale decides, so a pinch back to normal size is not taken for a
			// zoom: a zoomed image returns to 1x, an unzoomed one zooms to 3x at the tap point.
			if (photoAttacher.getScale() != 1.0f) {
				photoAttacher.setScale(1.0f, true);
			}
			else {
				photoAttacher.setScale(3.0f, e.getX(), e.getY(), true);
			}

			return true;
		}

		@Override
		public final boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	}

	final class ScaleChangeListener implements PhotoViewAttacher.OnScaleChangeListener {
		@Override
		public final void onScaleChange(float scaleFactor, float focusX, float focusY) {
			if (hasDetail) {
				// compute does nothing, and the result callback reads the attacher's scale when it
				// runs. Details show only at exactly 1x, so a double tap back to 1.0f restores
				// them, while 3x hides them.
				backgroundTask.addToFragmentWithResult(ReceiptDetailFragment.this, new ObservableRunnable() {
					@Override
					public final Object compute() {
						return null;
					}
				}, new Action1() {
					@Override
					public void call(Object result) {
						// show details only when the image is not zoomed
						receiptDetails.setVisibility(photoAttacher.getScale() == 1.0f ? View.VISIBLE : View.GONE);
					}
				});
			}
		}
	}
}
