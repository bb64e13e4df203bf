package com.daimajia.swipe.c;

/**
 * Stand-in for the swipe library's {@code SwipeAdapterInterface} (com.daimajia.swipe, not served
 * here), under the name the repo's com.daimajia.swipe code uses. The repo's adapters implement
 * none of its methods, so it declares none: it marks an adapter the item manager works for.
 */
public interface a {
}
