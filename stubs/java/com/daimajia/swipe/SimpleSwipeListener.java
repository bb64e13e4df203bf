package com.daimajia.swipe;

/**
 * Stand-in for the swipe library's {@code SimpleSwipeListener} (com.daimajia.swipe, not served
 * here): a {@link SwipeLayout.SwipeListener} whose callbacks do nothing, for subclasses to
 * override.
 */
public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override
    public void a(SwipeLayout layout) {
    }

    @Override
    public void b(SwipeLayout layout) {
    }

    @Override
    public void c(SwipeLayout layout) {
    }
}
