package com.sytanix.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.sytanix.R;

import roboguice.inject.ContentView;
import roboguice.util.Ln;

/**
 * Hosts EBunshoPreviewImageFragment, which reads this activity's extras (extra_image_uri,
 * sourceActivity) and finishes it on retake or accept.
 */
@ContentView(R.layout.ebunsho_preview_image_layout)
public class EBunshoPreviewImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getIntent().getExtras() == null) {
            Ln.e("Started EBunshoPreviewImageActivity without extras");
            finish();
        }
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(R.string.preview_image_title);
            actionbar.setDisplayHomeAsUpEnabled(false);
        }
    }
}
