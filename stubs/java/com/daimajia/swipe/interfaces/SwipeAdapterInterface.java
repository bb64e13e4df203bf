package com.daimajia.swipe.interfaces;

/**
 * Stand-in for the swipe library's {@code SwipeAdapterInterface} (com.daimajia.swipe, not served
 * here). The repo's adapters implement none of its methods, so it declares none: it marks an
 * adapter the item manager works for.
 */
public interface SwipeAdapterInterface {
}
