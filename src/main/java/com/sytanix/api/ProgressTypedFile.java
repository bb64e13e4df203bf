/*
 * Streams a file as a Retrofit request body in 4096-byte chunks and reports the running byte count
 * against the file length to an optional listener, tagged with the caller's id. The constructor
 * reports zero first, then writeTo reports after each chunk is written.
 */
package com.sytanix.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.mime.TypedFile;

/**
 * Provides the same functionality as TypedFile, except also tracks progress
 * via a ProgressListener callback.
 *
 */
public final class ProgressTypedFile extends TypedFile {

    private ProgressListener listener;
    private final long progressId;

    public ProgressTypedFile(long id, String mimeType, File file, ProgressListener listener) {
        super(mimeType, file);

        this.listener = listener;
        this.progressId = id;

        // Initial 0, in case events never fire for any reason.
        if (listener != null && file() != null) {
            listener.onProgress(id, 0, file().length());
        }
    }

    @Override
    public final void writeTo(OutputStream out) throws IOException {
        InputStream in = null;
        byte[] data = new byte[4096];
        int count;
        long transferred = 0;
        long total = super.file().length();

        try {
            in = new FileInputStream(super.file());

            // For a 10000-byte file read in full chunks, the listener sees 4096, 8192 and then
            // 10000, each against a total of 10000.
            while ((count = in.read(data)) != -1) {
                transferred += count;
                out.write(data, 0, count);

                if (listener != null) {
                    listener.onProgress(progressId, transferred, total);
                }
            }

        } finally {
            // Only the file stream is closed here, even when a write fails; the caller's output
            // stream is left open.
            org.apache.commons.io.IOUtils.closeQuietly(in);
        }
    }
}
