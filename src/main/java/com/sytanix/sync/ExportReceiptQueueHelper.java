/*
 * Sends each expense queued for export to the server's export endpoint and marks it EXPORTED. The
 * inherited processQueue loads the expenses whose code matches getQueuedParseCode and passes each
 * to processExpense, which calls syncExpense and merges the expense it returns. Every exception is
 * caught inside syncExpense, so the base class never records an error for this queue. When the
 * export call itself throws, the status stays QUEUED_FOR_EXPORT.
 */
package com.sytanix.sync;

import com.sytanix.api.ApiClient;
import com.sytanix.api.ApiClientException;
import com.sytanix.api.ExpenseApi;
import com.sytanix.api.JsonDetectionConfig;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseItem;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.util.ExpenseExportEventHelper;

import java.io.IOException;

import javax.inject.Inject;

import roboguice.util.Ln;
import roboguice.util.Strings;

/**
 * This class exports the expenses queued for export
 */
public class ExportReceiptQueueHelper extends ReceiptQueueHelperWithFeedback {
    @Inject
    ApiClient apiClient;

    @Inject
    ExpenseExportEventHelper expenseExportEventHelper;

    @Inject
    AccountInfoDataService accountInfoDataService;

    @Inject
    Metrics metrics;

    @Override
    protected final ExpenseParseCode getQueuedParseCode() {
        return ExpenseParseCode.QUEUED_FOR_EXPORT;
    }

    @Override
    protected final Expense syncExpense(final Expense expense) throws IOException, ApiClientException {
        try {
            apiClient.serviceGenerator.createService(ExpenseApi.class, apiClient.xauthenticatedRequestInterceptor)
                    .exportExpense(expense.getId(), new JsonDetectionConfig());
            // This line is reached only after the export call returns without throwing. Because of
            // that, a failed request leaves the expense in the queue.
            expense.setParsingStatusCode(ExpenseParseCode.EXPORTED);
            ExpenseItem detail = expense.getDetail();
            if (!accountInfoDataService.isAutoCte()) {
                ExpenseExportEventHelper.postExportedEvent(detail);
            }
        } catch (Exception e) {
            Ln.e(e, "could not export, skipping");
            metrics.trackWithStringValue(Metrics.Category.API_EXPORT_FAILED,
                    Metrics.Event.UNKNOWN, Metrics.Label.API_EXPORT,
                    Strings.toString(expense.getId()) + " " + e.getMessage());
        }
        return expense;
    }
}
