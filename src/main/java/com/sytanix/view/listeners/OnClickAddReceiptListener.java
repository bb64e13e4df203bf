/*
 * Reveals the add-receipt options panel when clicked. Each click records a metric, turns field
 * selection and drawing off through the owner's callback, fades the panel in, and wires its camera
 * and gallery rows to the injected listeners. Child views are looked up once, in the constructor.
 * The gallery row and its separator are hidden when no image picker is available. The injected
 * fields must be filled before the first click, since onClick uses them without null checks.
 */
package com.sytanix.view.listeners;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

import com.sytanix.R;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.NavigationService;

import javax.inject.Inject;

/**
 * Shows options to add receipt from camera and gallery
 */
public class OnClickAddReceiptListener implements View.OnClickListener {

    @Inject Metrics metrics;
    @Inject StartCameraForResultListener startCameraListener;
    @Inject StartGalleryForResultListener startGalleryListener;
    @Inject NavigationService navigationService;
    private ViewGroup container;
    private View captureLayout;
    private View galleryLayout;
    private View separatorLayout;
    private FieldsSelectableEnabler fieldsEnabler;

    /**
     * A null container leaves all three child views null, and onClick then skips every view step
     * and only tracks and disables fields.
     */
    public OnClickAddReceiptListener(final ViewGroup container, final FieldsSelectableEnabler fieldsEnabler) {

        this.container = container;
        this.fieldsEnabler = fieldsEnabler;

        if (container != null) {
            captureLayout = container.findViewById(R.id.capture_layout);
            galleryLayout = container.findViewById(R.id.gallery_layout);
            separatorLayout = container.findViewById(R.id.separator_layout);
        }
    }

    @Override
    public void onClick(View v) {
        metrics.track(Metrics.Category.EDITEXPENSE_MANAUL_ADDRECEIPT, Metrics.Event.CLICK);
        fieldsEnabler.setSelectable(false, false);

        // fade in the options container

        if (container != null) {
            // The panel is made invisible, the 0-to-1 alpha animation is started, and the panel is
            // made visible again. As a result it appears through a 300 ms decelerating fade.
            container.setVisibility(View.INVISIBLE);

            final AlphaAnimation appearance = new AlphaAnimation(0, 1);
            appearance.setInterpolator(new DecelerateInterpolator());
            appearance.setDuration(300);
            container.startAnimation(appearance);
            container.setVisibility(View.VISIBLE);
        }

        if (captureLayout != null) {
            // Listeners are attached again on every click. Repeating this is harmless, because
            // setOnClickListener replaces the previous listener.
            captureLayout.setOnClickListener(startCameraListener);
        }

        if (galleryLayout != null) {
            galleryLayout.setVisibility(navigationService.isImagePickerAvailable() ? View.VISIBLE :
                View.GONE);
            galleryLayout.setOnClickListener(startGalleryListener);
            // The separator follows the gallery row's visibility and is only touched when the
            // gallery row exists.
            if (separatorLayout != null) {
                separatorLayout.setVisibility(navigationService.isImagePickerAvailable() ? View
                    .VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Implemented by the owner to toggle whether its fields can be selected and drawn on; onClick
     * passes false for both.
     */
    public interface FieldsSelectableEnabler {

        public void setSelectable(final boolean selectable, final boolean drawingEnabled);
    }

}
