package com.sytanix.dataservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.sytanix.util.SDCardHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

import javax.inject.Inject;

import roboguice.util.Ln;

/**
 * Where the app keeps receipt images, and how images get there. The app's own images live in the
 * "images" folder of its storage directory: the app-specific external files directory when
 * external storage is mounted, otherwise the internal files directory. Both paths contain the
 * package name, which is how the uploader recognises the app's own copies.
 */
public class ImageToFileSaver {

    private static final String IMAGES_FOLDER = "images";
    private static final String JPEG_EXTENSION = ".jpg";
    private static final int JPEG_QUALITY = 90;

    /**
     * Makes names unique within one millisecond.
     */
    private static final AtomicInteger sequence = new AtomicInteger();

    @Inject
    Context context;

    /**
     * A new JPEG file name, unique for this process.
     */
    public static String generateFileName() {
        return "IMG_" + System.currentTimeMillis() + "_" + sequence.incrementAndGet() + JPEG_EXTENSION;
    }

    /**
     * The file of that name in the directory, creating the directory if needed. Null when the
     * directory is null or cannot be created. The file itself is not created.
     */
    public static File resolveFile(String fileName, File directory) {
        if (directory == null) {
            return null;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Ln.e("Could not create the directory %s", directory);
            return null;
        }
        return new File(directory, fileName);
    }

    /**
     * The shared pictures directory, used when photos are also saved to the gallery.
     */
    public static File getPublicPicturesDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * The directory on shared external storage where earlier versions kept the images. Images
     * found there are moved into the app's own directory when the app is updated.
     */
    public static File getExternalImagesDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.sytanix" + File.separator + IMAGES_FOLDER);
    }

    /**
     * The app's storage directory: external app-specific files when mounted, internal files
     * otherwise.
     */
    public final File getStorageDirectory() {
        File directory = null;
        if (SDCardHelper.isExternalStorageMounted()) {
            directory = context.getExternalFilesDir(null);
        }
        if (directory == null) {
            directory = context.getFilesDir();
        }
        return directory;
    }

    /**
     * The app's images directory, created if missing.
     */
    public final File getImagesDirectory() {
        File directory = new File(getStorageDirectory(), IMAGES_FOLDER);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Ln.e("Could not create the directory %s", directory);
        }
        return directory;
    }

    /**
     * A new, not yet existing file in the images directory, or null when there is no usable
     * storage.
     */
    public final File createImageFile() {
        return resolveFile(generateFileName(), getImagesDirectory());
    }

    /**
     * Copies the stream into a new file in the images directory and closes it. Returns the file
     * Uri, or null when writing failed.
     *
     * @throws FileNotFoundException when the file cannot be created
     */
    public final Uri saveStream(InputStream inputStream) throws FileNotFoundException {
        File file = createImageFile();
        if (file == null) {
            IOUtils.closeQuietly(inputStream);
            throw new FileNotFoundException("No usable storage for images");
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            IOUtils.copy(inputStream, out);
            out.flush();
            return Uri.fromFile(file);
        } catch (IOException e) {
            Ln.e(e, "Could not save the image to %s", file);
            IOUtils.closeQuietly(out);
            file.delete();
            return null;
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Writes the bitmap as a JPEG named after the expense into the images directory, replacing an
     * earlier one. Returns the file Uri, or null when the bitmap is null or writing failed.
     */
    public final Uri saveBitmap(Bitmap bitmap, long expenseId) {
        if (bitmap == null) {
            Ln.w("No bitmap to save for expense %d", expenseId);
            return null;
        }
        File file = resolveFile(expenseId + JPEG_EXTENSION, getImagesDirectory());
        if (file == null) {
            return null;
        }
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file, false));
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("JPEG compression failed");
            }
            out.flush();
            return Uri.fromFile(file);
        } catch (IOException e) {
            Ln.e(e, "Could not save the image of expense %d", expenseId);
            IOUtils.closeQuietly(out);
            file.delete();
            return null;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
}
