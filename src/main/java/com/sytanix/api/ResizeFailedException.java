/*
 * Checked exception that only wraps another throwable as its cause.
 */
package com.sytanix.api;

public class ResizeFailedException extends Exception {
    public ResizeFailedException(Throwable throwable) {
        super(throwable);
    }
}
