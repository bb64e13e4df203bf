package com.sytanix.api;

/** Used to retrieve progress notifications for long-running upload/download tasks */
public interface ProgressListener {
    /**
     * Called to notify the main app that a long-running task's in-progress.
     *
     * @param numWritten The total number of bytes written to the client or server.
     * @param totalSize The total number of bytes in the content.
     * @param percentage The completion percentage.
     */
    public void onProgress(long numWritten, long totalSize, long percentage);
}
