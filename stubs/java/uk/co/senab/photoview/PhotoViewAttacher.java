package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for PhotoView's {@code PhotoViewAttacher} (uk.co.senab.photoview, not served here),
 * with the members ReceiptDetailFragment calls. It takes over the image view's matrix: the
 * drawable is fitted and centred in the view (whatever its size or orientation, e.g. a bitmap
 * rotated by the app), then zoomed between 1x and 3x by pinching, by {@link #setScale} (at
 * once or animated) and panned by dragging while zoomed, always kept inside the view. Taps and
 * double taps go to the listener given by {@link #setOnDoubleTapListener}; each zoom step is
 * reported to the {@link OnScaleChangeListener}. A new attacher on the same view replaces the
 * previous one.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    public interface OnScaleChangeListener {
        void onScaleChange(float scaleFactor, float focusX, float focusY);
    }

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;
    private static final long ZOOM_DURATION = 200;
    private static final Map<ImageView, PhotoViewAttacher> ATTACHED = new WeakHashMap<ImageView, PhotoViewAttacher>();

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final RectF displayRect = new RectF();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private OnScaleChangeListener scaleChangeListener;
    private float lastTouchX;
    private float lastTouchY;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        synchronized (ATTACHED) {
            PhotoViewAttacher previous = ATTACHED.put(imageView, this);
            if (previous != null) {
                imageView.removeOnLayoutChangeListener(previous);
            }
        }
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        // No double-tap listener is set here, so a double tap does nothing until
        // setOnDoubleTapListener gives one, unlike PhotoView, whose attacher sets its own default
        // listener that steps the zoom on each double tap.
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener());
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
                    return false;
                }
                PhotoViewAttacher.this.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        update();
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    public void setOnScaleChangeListener(OnScaleChangeListener listener) {
        this.scaleChangeListener = listener;
    }

    /**
     * The zoom of the image relative to its fitted size (1 = not zoomed).
     */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return (float) Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]
                + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
    }

    /**
     * Zooms to the scale about the view's centre.
     */
    public void setScale(float scale, boolean animate) {
        setScale(scale, imageView.getWidth() / 2f, imageView.getHeight() / 2f, animate);
    }

    /**
     * Zooms to the scale (between 1 and 3, else ignored) about the focus point.
     */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        if (scale < MIN_SCALE || scale > MAX_SCALE) {
            return;
        }
        if (animate) {
            imageView.post(new AnimatedZoom(getScale(), scale, focalX, focalY));
        } else {
            suppMatrix.setScale(scale, scale, focalX, focalY);
            checkAndDisplayMatrix();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        ViewParent parent = view.getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The parent is kept from intercepting for the whole gesture, even while a zoomed
                // image is dragged against its edge, unlike PhotoView, which hands the touch back
                // to the parent at an edge so that an enclosing pager can swipe on.
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && getScale() > MIN_SCALE) {
                    suppMatrix.postTranslate(event.getX() - lastTouchX, event.getY() - lastTouchY);
                    checkAndDisplayMatrix();
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            // Lifting the finger ends the pan at once, since there is no fling, unlike PhotoView,
            // which keeps a flung image moving and slowing down after release.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getScale() < MIN_SCALE) {
                    getDisplayRect();
                    imageView.post(new AnimatedZoom(getScale(), MIN_SCALE, displayRect.centerX(), displayRect.centerY()));
                }
                break;
            default:
                break;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            updateBaseMatrix();
            checkAndDisplayMatrix();
        }
    }

    private void update() {
        suppMatrix.reset();
        updateBaseMatrix();
        checkAndDisplayMatrix();
    }

    private void onScale(float scaleFactor, float focusX, float focusY) {
        if (getScale() < MAX_SCALE || scaleFactor < 1f) {
            if (scaleChangeListener != null) {
                scaleChangeListener.onScaleChange(scaleFactor, focusX, focusY);
            }
            suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            checkAndDisplayMatrix();
        }
    }

    /**
     * Fits the drawable into the view, centred, keeping its aspect ratio.
     */
    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF target = new RectF(0, 0, viewWidth, viewHeight);
        baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private boolean getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return false;
        }
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(displayRect);
        return true;
    }

    /**
     * Keeps the image inside the view (centred along a side where it is smaller) and shows it.
     */
    private void checkAndDisplayMatrix() {
        if (getDisplayRect()) {
            int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            suppMatrix.postTranslate(correction(displayRect.left, displayRect.right, viewWidth),
                    correction(displayRect.top, displayRect.bottom, viewHeight));
        }
        imageView.setImageMatrix(getDrawMatrix());
    }

    private static float correction(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private final class AnimatedZoom implements Runnable {
        private final float focalX;
        private final float focalY;
        private final long startTime;
        private final float zoomStart;
        private final float zoomEnd;

        AnimatedZoom(float currentZoom, float targetZoom, float focalX, float focalY) {
            this.focalX = focalX;
            this.focalY = focalY;
            this.startTime = SystemClock.uptimeMillis();
            this.zoomStart = currentZoom;
            this.zoomEnd = targetZoom;
        }

        @Override
        public void run() {
            float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) ZOOM_DURATION);
            float scale = zoomStart + interpolator.getInterpolation(t) * (zoomEnd - zoomStart);
            onScale(scale / getScale(), focalX, focalY);
            if (t < 1f) {
                imageView.postOnAnimation(this);
            } else if (zoomEnd == MIN_SCALE) {
                // Back at the fitted size exactly, so getScale() answers 1 and not 0.99999.
                suppMatrix.reset();
                checkAndDisplayMatrix();
            }
        }
    }
}
