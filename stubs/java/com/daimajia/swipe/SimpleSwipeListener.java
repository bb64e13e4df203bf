package com.daimajia.swipe;

/**
 * Stand-in for the swipe library's {@code SimpleSwipeListener} (com.daimajia.swipe, not served
 * here): a {@link SwipeLayout.SwipeListener} whose callbacks do nothing, for subclasses to
 * override.
 */
public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override
    public void onStartOpen(SwipeLayout layout) {
    }

    @Override
    public void onOpen(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
    }
}
