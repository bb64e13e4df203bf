package com.sytanix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its vertical scroll offset, in pixels, to one listener: on every
 * scroll, and once after the first layout (see FirstLayoutListener).
 */
public class ObservableScrollView extends ScrollView {

    private ScrollChangeListener scrollChangeListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setScrollChangeListener(ScrollChangeListener listener) {
        this.scrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyScrollPosition();
    }

    final void notifyScrollPosition() {
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollPositionChanged(getScrollY());
        }
    }

    public interface ScrollChangeListener {
        void onScrollPositionChanged(int y);
    }

    /**
     * Reports the position reached by the first layout (a restored scroll position included), so
     * the listener is placed before the user scrolls, and then removes itself from the observer it
     * was added to.
     */
    public static final class FirstLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final ObservableScrollView scrollView;
        private final ViewTreeObserver viewTreeObserver;

        public FirstLayoutListener(ObservableScrollView scrollView, ViewTreeObserver viewTreeObserver) {
            this.scrollView = scrollView;
            this.viewTreeObserver = viewTreeObserver;
        }

        @Override
        public void onGlobalLayout() {
            // An observer taken before attachment dies when the view attaches; the live one is
            // then the view's own.
            ViewTreeObserver observer = viewTreeObserver.isAlive() ? viewTreeObserver : scrollView.getViewTreeObserver();
            observer.removeOnGlobalLayoutListener(this);
            scrollView.notifyScrollPosition();
        }
    }
}
