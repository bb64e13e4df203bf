/*
 * Shows a small untitled choice screen for exporting pending expenses. OK queues the export on
 * backgroundTask and closes the screen at once, without waiting for the export to finish. Cancel
 * just closes it. onDestroy unsubscribes the background work registered by this activity.
 */
package com.sytanix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.sytanix.R;
import com.sytanix.util.IBackgroundTask;
import com.sytanix.util.ObservableRunnable;
import com.sytanix.util.ReadWriteOperationsHelper;

import javax.inject.Inject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class WidgetExportAllActivity extends RoboActivity {

    /**
     * RoboGuice fills these view fields once setContentView has run, so they are touched only
     * after that call.
     */
    @InjectView(R.id.widget_btn_ok)
    Button exportOk;

    @InjectView(R.id.widget_btn_cancel)
    Button exportCancel;

    @Inject
    ReadWriteOperationsHelper readWriteOperationsHelper;

    @Inject
    IBackgroundTask backgroundTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // First call super to get Roboguice set up
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView; called afterwards, Android throws
        // an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_export_choice);

        exportOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backgroundTask.addToActivity(WidgetExportAllActivity.this,
                        new ObservableRunnable() {
                            @Override
                            public Object compute() {
                                // The export runs through backgroundTask, and its result is
                                // neither used nor shown.
                                readWriteOperationsHelper.exportPendingExpenses();
                                return null;
                            }
                        });
                // The activity finishes right after queueing the export, so the export outlives
                // any user interaction with this screen.
                WidgetExportAllActivity.this.finish();
            }
        });

        exportCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WidgetExportAllActivity.this.finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unsubscribes before super.onDestroy, while the activity is still in its destroy
        // callback.
        backgroundTask.unsubscribe();
        super.onDestroy();
    }
}
