/*
 * Shrinks an image at a URI into a JPEG file in the ImageToFileSaver storage directory and can
 * read that file back as bytes. resizeToFile decodes through Universal Image Loader with caching
 * off and EXIF orientation applied. It tries 1024x1024 first and then 512x512, writes quality-60
 * JPEG named "resized_<last path segment>", and falls back to the original URI's path when nothing
 * was written. readResizedImage wraps the file's bytes with an "image/jpeg" type and returns null
 * for a null URI or a read error.
 */
package com.sytanix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.dataservices.ImageToFileSaver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

import javax.inject.Inject;

import roboguice.util.Ln;

public class ImageResizer {

  @Inject
  UniversalImageLoaderProvider imageLoaderProvider;
  @Inject
  Context context;
  @Inject
  ImageToFileSaver imageToFileSaver;

  public final ResizedImage readResizedImage(Uri imageUri) {
    ResizedImage resizedImage = null;

    if (imageUri != null) {
      File resizedJpeg = resizeToFile(imageUri);

      byte[] bytes;
      try {
        bytes = readFileBytes(resizedJpeg);
        resizedImage = new ResizedImage();
        resizedImage.mimeType = "image/jpeg";
        resizedImage.imageBytes = bytes;
      } catch (IOException e) {
        Ln.e(e, "could not fetch image to update EXIF information");
      }
    }

    return resizedImage;
  }

  public final File resizeToFile(Uri imageUri) {
    File resizedImageFile = null;

    if (imageUri != null) {
      try {
        // decodeImage returns null when there is no loader, when the loader throws or when it
        // yields no bitmap; the smaller 512 size is the single retry.
        Bitmap imageBitmap = decodeImage(imageUri, 1024, 1024);

        if (imageBitmap == null) {
          imageBitmap = decodeImage(imageUri, 512, 512);
        }

        if (imageBitmap != null) {
          File jpegDirectory = imageToFileSaver.getStorageDirectory();
          resizedImageFile = new File(jpegDirectory, "resized_" + imageUri.getLastPathSegment());
          // The append flag is false, so an earlier resized file with the same name is
          // overwritten.
          BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(resizedImageFile, false));
          try {
            if (imageBitmap != null) {
              imageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bufferedOutputStream);
            }
          } finally {

            if (imageBitmap != null) {
              imageBitmap.recycle();
            }
          }
          bufferedOutputStream.flush();
          IOUtils.closeQuietly(bufferedOutputStream);
        }

      } catch (IOException e) {
        Ln.e(e, "could not resize the image and update EXIF information");
      }

      // A failed decode or write still returns a File, built from the original URI's path.
      if (resizedImageFile == null) {
        //could not resize the image for some reason, fallback to the original one
        resizedImageFile = new File(imageUri.getPath());
      }
    }
    return resizedImageFile;
  }

  private static byte[] readFileBytes(File jpegFile) throws IOException {
    FileInputStream fis = new FileInputStream(jpegFile);
    // The buffer is sized from available(), which for a local file stream is the number of bytes
    // left to read.
    byte[] bytes = new byte[fis.available()];
    try {
      fis.read(bytes);
    } finally {
      fis.close();
    }
    return bytes;
  }

  private Bitmap decodeImage(Uri imageUri, int width, int height) throws IOException {
    Bitmap imageBitmap = null;
    if (imageLoaderProvider.get() == null) {
      Ln.e("Cannot resize. Image loader have not been configured.");
    } else {
      try {
        // setup the image size
        ImageSize imgSize = new ImageSize(width, height);
        ImageLoader imageLoader = imageLoaderProvider.get();
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheOnDisk(false);
        optionsBuilder.cacheInMemory(false);
        // EXACTLY scales the image down to the target size, and the EXIF setting applies the
        // stored orientation before encoding.
        optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        optionsBuilder.considerExifParams(true);
        DisplayImageOptions options = optionsBuilder.build();
        imageBitmap = imageLoader.loadImageSync(imageUri.toString(), imgSize, options);
      } catch (Throwable t) {
        Ln.e(t, "ImageLoader thrown, won't resize anything");
      }
    }

    return imageBitmap;
  }

  /**
   * A plain result holder: the encoded bytes and their mime type.
   */
  public static final class ResizedImage {
    public byte[] imageBytes;
    public String mimeType;
  }
}
