/*
 * Shows an image preview screen with a fixed title and no up arrow.
 */
package com.sytanix.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.sytanix.R;

import roboguice.inject.ContentView;
import roboguice.util.Ln;

@ContentView(R.layout.preview_image_layout)
public class PreviewImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not return from onCreate, so the action bar below is still configured
        // before the activity closes.
        if (this.getIntent().getExtras() == null) {
            Ln.e("Started PreviewImageActivity without extras");
            finish();
        }
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(R.string.preview_image_title);
            actionbar.setDisplayHomeAsUpEnabled(false);
        }
    }
}
