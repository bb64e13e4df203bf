/*
 * Uploads images for expenses queued for upload, in a shuffled order. For each expense with a
 * local image, it sends a multipart request with a JSON metadata part (file name and blur info)
 * and the image file, and posts byte progress to UploadProgressService. After a successful post,
 * the image mapping and the stored expense move to the server-assigned id, the expense is marked
 * UPLOADED, and a ReceiptUploadedEvent is posted. An expense without a local image is marked
 * UPLOAD_WITHOUT_IMAGE instead.
 */
package com.sytanix.sync;

import android.content.Context;
import android.content.res.Resources;

import com.sytanix.R;
import com.sytanix.api.ApiClient;
import com.sytanix.api.JsonTypedBody;
import com.sytanix.api.ProgressListener;
import com.sytanix.api.ProgressTypedFile;
import com.sytanix.dataservices.json.ImageMappingDataService;
import com.sytanix.dataservices.os.UploadProgressService;
import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.json.BlurInfo;
import com.sytanix.json.ExpenseMetadata;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.model.LocalExpenseImage;
import com.sytanix.service.events.ReceiptUploadedEvent;
import com.sytanix.util.EventBusHelper;
import com.sytanix.util.ImageContentTransformer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.inject.Inject;

import retrofit.mime.MultipartTypedOutput;

import roboguice.util.Ln;

public class ExpenseItemUploader {
	/**
	 * A local image URI must contain this substring for its path to be recorded in
	 * uploadedImagePaths.
	 */
	private static String packagePrefix = "com.sytanix";

	@Inject
	UploadProgressService progressService;

	@Inject
	Context context;
	@Inject
	ExpensesDataService expensesDataService;
	@Inject
	ApiClient apiClient;
	@Inject
	ImageMappingDataService images;
	@Inject
	ObjectMapper objectMapper;
	@Inject
	UserDataService userDataService;
	@Inject
	EventBusHelper eventBusWrapper;
	@Inject
	ImageContentTransformer imageContentTransformer;
	@Inject
	Metrics metrics;
	Set<String> uploadedImagePaths = new HashSet<>();

	/**
	 * Converts byte counts to KiB by integer division before formatting, e.g. 153600 of 307200
	 * bytes shows as 150 and 300; counts under 1024 show as 0.
	 */
	private ProgressListener progressListener = new ProgressListener() {
		@Override
		public final void onProgress(long expenseId, long progressBytes, long totalBytes)
		{
			final Resources resources = context.getResources();
			String message = String.format(resources.getString(R.string
					                                           .receipt_share_status_uploading_amount_format_android),
			                               progressBytes / 1024,
			                               totalBytes / 1024);
			// Stores the message under the expense id through the static putProgress, not through
			// the injected progressService.
			UploadProgressService.putProgress(expenseId, message);
		}
	};

	/**
	 * Returns true only when nothing is queued; once any expense is processed it returns false,
	 * even if every upload succeeded. An exception from the post stops the loop, so the remaining
	 * expenses stay queued.
	 */
	public final boolean uploadPendingImages() throws Exception {

		List<Expense> expenses = expensesDataService
				.queryExpensesByParseCodes(false, Collections.singletonList(ExpenseParseCode.QUEUED_FOR_UPLOAD));
		if (expenses.isEmpty()) {
			// Nothing to do
			return true;
		}
		// The time-based seed makes the processing order differ between runs, so a throwing upload
		// stops the loop at a different point each time.
		long seed = System.currentTimeMillis();
		Collections.shuffle(expenses, new Random(seed));

		for (final Expense expense : expenses) {
			// Look for the actual image, if present
			final LocalExpenseImage expenseImage = images.getImage(expense.getId());

			// Collect local image paths that contain the package prefix
			if (expenseImage != null && expenseImage.getImageLocalUri() != null) {
				if (expenseImage.getImageLocalUri().contains(packagePrefix)) {
					uploadedImagePaths.add(expenseImage.getImageLocalUri().replace("file://", ""));
				}
			}

			if (expenseImage != null && expenseImage.getImageLocalUri() != null) {
				String imageLocalUri = expenseImage.getImageLocalUri();
				final long expenseId = expense.getId();
				ProgressTypedFile multipartTypedFile = new ProgressTypedFile(expenseId, "image/jpg",
				                                                             new File(imageLocalUri.replaceAll(
						                                                             "file://", "")),
				                                                             progressListener);
				final String fileName = multipartTypedFile.file().getName();
				// Blur info is computed from the URI as stored, with the scheme still present.
				BlurInfo blurInfo = imageContentTransformer.calculateBlurInfo(expenseImage.getImageLocalUri());

				final ExpenseMetadata.ImageInfo metadata = new ExpenseMetadata.ImageInfo(fileName,
				                                                                         blurInfo);

				ExpenseMetadata data = new ExpenseMetadata(Collections.singletonList(metadata));
				JsonTypedBody metadataTypedFile = new JsonTypedBody(objectMapper, data);
				MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
				// Each part name ends with a closing quote and a filename attribute, so the part
				// header also names a file; the image part uses the file's own name.
				multipartTypedOutput.addPart("metadata\"; filename=\"metadata\" ", metadataTypedFile);
				multipartTypedOutput.addPart(fileName + "\"; filename=\"" + fileName + "\" ", multipartTypedFile);
				// This is the local id; a value of 0 skips the upload and leaves the expense as it
				// was.
				long imageRemoteExpenseId = expense.getId();
				Ln.d("*** ImageUploader create expense item on server");
				if (imageRemoteExpenseId != 0) {
					// -1 means no id was received. If postOcrExpense throws, the finally block
					// posts a retry message and the exception then propagates.
					Integer newId = -1;
					try {
						newId = apiClient.postOcrExpense(multipartTypedOutput);
					}
					finally {
						if (newId == -1) {
							UploadProgressService.putProgress(imageRemoteExpenseId,
							                                  context.getResources()
									                                  .getString(R.string.image_upload_retry));
						}
					}

					// Reached only after the post returns. The image mapping is then moved from
					// the local id to newId.
					metrics.trackWithStringValue(Metrics.Category.EXPENSE_ID, Metrics.Event.CREATED,
					                             Metrics.Label.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
					images.replaceImageId(imageRemoteExpenseId, (long) newId);
					if (userDataService.isEbunshoUser()) {
						metrics.track(Metrics.Category.EBUNSHO_IMAGE_UPLOAD, Metrics.Event.CREATED);
					}
					// The expense is read again by its local id; if it is gone, the mapping has
					// already moved but no status change or event follows.
					Expense uploadedImage = expensesDataService.getExpenseById(imageRemoteExpenseId);
					if (uploadedImage != null) {
						// After updateExpenseValue, the expense is read back under newId, and that
						// copy is marked UPLOADED with an eta of 59 before being saved.
						expensesDataService.updateExpenseValue(uploadedImage, newId);
						Expense newExpense = expensesDataService.getExpenseById(newId);
						newExpense.setParsingStatusCode(ExpenseParseCode.UPLOADED);
						newExpense.setEta(59);
						expensesDataService.saveExpenseAndRefresh(newExpense);
						EventBusHelper.post(new ReceiptUploadedEvent());
					}
				}
			}
			else {
				// Without a local image, the expense leaves the upload queue as
				// UPLOAD_WITHOUT_IMAGE and no request is sent.
				metrics.trackWithValue(Metrics.Category.EXPENSE_IMAGE_RETRY, Metrics.Event.UPLOAD_WITHOUT_IMAGE,
				                       Metrics.Label.ERROR_KEY, Metrics.Value.IMAGE_FAILURE);
				expense.setParsingStatusCode(ExpenseParseCode.UPLOAD_WITHOUT_IMAGE);
				expensesDataService.saveExpenseAndRefresh(expense);
			}
		}
		return false;
	}
}
