package com.sytanix.api;

/** Used to retrieve progress notifications for long-running upload/download tasks */
public interface ProgressListener {
    /**
     * Called to notify the main app that a long-running task's in-progress.
     *
     * @param id The id of what is transferred (the expense whose image is uploaded).
     * @param numWritten The total number of bytes written to the client or server.
     * @param totalSize The total number of bytes in the content.
     */
    public void onProgress(long id, long numWritten, long totalSize);
}
