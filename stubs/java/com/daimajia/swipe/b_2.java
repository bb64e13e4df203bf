package com.daimajia.swipe;

/**
 * Stand-in for the swipe library's {@code SimpleSwipeListener} (com.daimajia.swipe, not served
 * here), under the name the repo's com.daimajia.swipe code uses: a {@link SwipeLayout.h} whose
 * callbacks do nothing, for subclasses to override.
 */
public class b_2 implements SwipeLayout.h {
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
