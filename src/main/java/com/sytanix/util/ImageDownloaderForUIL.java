package com.sytanix.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.sytanix.api.ApiClient;
import com.sytanix.api.ApiClientException;
import com.sytanix.api.InputStreamBody;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.dataservices.json.ImageMappingDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.LocalExpenseImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import roboguice.util.Ln;

public class ImageDownloaderForUIL implements ImageDownloader {

  @Inject
  UniversalImageLoaderProvider universalImageLoaderProvider;
  @Inject
  ReceiptsBlacklist imagesBlacklist;
  @Inject
  DeepLinkUtil idTransformerForUIL;
  @Inject
  Metrics metrics;
  @Inject
  ImageMappingDataService imageMappingDataService;
  @Inject
  ApiClient apiClient;
  @Inject
  Context context;
  @Inject
  Resources resources;

  @Override
  public final InputStream getStream(String imageUri, Object extras) throws IOException {

    InputStream stream = null;

    if (imageUri.startsWith("sytanix://")) {
      stream = loadExpenseImage(imageUri);
    } else if (imageUri.startsWith("thumbnail://")) {

      stream = loadThumbnail(imageUri);
    } else {
      try {
        // The -1 id keeps the fallback from reaching the API, because fetchExpenseImage only
        // fetches ids above -1; an unopenable plain URI therefore yields null.
        stream = openUriOrFallback(imageUri, -1);
      } catch (final Exception ex) {
        Ln.e(ex, "Could not load image by given URI");
      }
    }

    return stream;
  }

  private InputStream loadThumbnail(String imageUri) {
    InputStream stream = null;
    try {
      // The thumbnail is a square a quarter of the screen width on each side; a 1080 px wide
      // display gives 270x270.
      int thumbnailDimensions = resources.getDisplayMetrics().widthPixels / 4;
      long thumbnailId = Long.parseLong(imageUri.replace("thumbnail://", ""));

      Bitmap loadedImage = universalImageLoaderProvider.get().loadImageSync(DeepLinkUtil.toDeepLink(thumbnailId),
              new ImageSize(thumbnailDimensions, thumbnailDimensions), null);

      if (loadedImage != null) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 85. The bitmap is recycled once
        // its bytes have been copied into the output stream.
        loadedImage.compress(Bitmap.CompressFormat.PNG, 85, os);
        loadedImage.recycle();
        byte[] imageBytes = os.toByteArray();
        stream = new ByteArrayInputStream(imageBytes);
      }
    } catch (NumberFormatException ex) {
      Ln.e(ex, "Could not read thumbnail id");
    }
    return stream;
  }

  private InputStream loadExpenseImage(String imageUri) throws IOException {
    InputStream stream = null;
    long expenseId;
    try {
      try {
        expenseId = Long.parseLong(imageUri.replace("sytanix://", ""));
      } catch (NumberFormatException e) {
        Ln.e(e, "Could not read expense id");
        // A non-numeric id is treated as a plain URI, and -1 again stops any network fallback.
        return openUriOrFallback(imageUri, -1);
      }

      LocalExpenseImage localImage = imageMappingDataService.getImage(expenseId);

      // With no mapping the image is downloaded. With a mapping the local URI is opened, and the
      // real id lets a missing or unreadable file be downloaded again.
      if (localImage == null) {
        stream = fetchExpenseImage(expenseId);
      } else {
        stream = openUriOrFallback(localImage.getImageLocalUri(), expenseId);
      }

    } catch (ApiClientException e) {
      Ln.e(e);
    }
    return stream;
  }

  private InputStream fetchExpenseImage(long expenseId) throws IOException, ApiClientException {
    InputStream stream = null;

    // Negative ids and blacklisted ids skip the network entirely and yield null.
    if (expenseId > -1 && !imagesBlacklist.isBlacklisted(expenseId)) {
      InputStreamBody inputStreamBody;
      try {
        inputStreamBody = apiClient.fetchImage(expenseId);
      } catch (FileNotFoundException e) {
        metrics.track(Metrics.Category.EXPENSELIST_NOIMAGE, Metrics.Event.VIEW);
        // The missing image is counted as a no-image view before the exception propagates to
        // getStream's caller.
        throw e;
      }

      if (inputStreamBody == null) {
        // Blacklisting the id keeps later loads of it from asking the server again.
        imagesBlacklist.add(expenseId);

        metrics.track(Metrics.Category.EXPENSELIST_NOIMAGE, Metrics.Event.VIEW);
      } else {
        imageMappingDataService.addImage(expenseId, inputStreamBody.name);
        // The stream is handed back unread, so the image loader consumes and closes it.
        stream = inputStreamBody.stream;
      }
    }
    return stream;
  }

  private InputStream openUriOrFallback(String uriString, long expenseId) throws IOException, ApiClientException {
    InputStream stream;
    try {
      Uri localImageUri = Uri.parse(uriString);
      stream = context.getContentResolver().openInputStream(
              localImageUri);
    } catch (IOException e) {
      // Any IOException from opening the URI, including a missing file, falls back to a download
      // for this id.
      stream = fetchExpenseImage(expenseId);
    }
    return stream;
  }
}
