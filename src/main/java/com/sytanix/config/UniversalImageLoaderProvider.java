/*
 * get reuses the loader held softly in cachedImageLoaderInstance, or configures a new one when
 * there is none or it has been collected. Configuration combines fixed display options, a thread
 * pool and memory cache sized from the device, and a disk cache sized from the user's setting.
 * reset destroys and re-creates a live loader, and clearDiskCache empties its disk cache. Both do
 * nothing when no loader is held.
 */
package com.sytanix.config;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.sytanix.R;
import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.util.ImageDownloaderForUIL;

import java.lang.ref.SoftReference;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import roboguice.util.Ln;

/**
 * Provides a Universal Image Loader instance through a more safe mechanism.
 * Instead of storing a direct instance to the singleton object, we hold on to the instance
 * through a soft reference. This way, if the app is backgrounded the Image Loader can be
 * destroyed during memory pressure.
 */
@Singleton
public class UniversalImageLoaderProvider implements Provider<ImageLoader> {

    /**
     * One loader thread per available processor, for example 4 on a quad-core device.
     */
    public static final int DEFAULT_THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    /**
     * Subtracted from Thread.NORM_PRIORITY, so loader threads run at priority 5 - 2 = 3, below
     * normal.
     */
    public static final int DEFAULT_THREAD_POOL_NICE = 2;

    public static final int DEFAULT_CACHE_MEMORY_SIZE_PERCENTAGE = 45;

    /**
     * Caps the disk cache at 200 files, alongside the byte limit taken from UserDataService.
     */
    public static final int DEFAULT_CACHE_FILE_COUNT = 200;

    /**
     * Flags for the lists' PauseOnScrollListener: loading goes on while a list is dragged and
     * pauses while it flings.
     */
    public static final boolean PAUSE_ON_SCROLL = false;
    public static final boolean PAUSE_ON_FLING = true;

    private SoftReference<ImageLoader> cachedImageLoaderInstance;

    @Inject
    Context context;

    @Inject
    UserDataService userDataService;

    @Inject
    ImageDownloaderForUIL imageDownloaderForUIL;

    @Override
    public ImageLoader get() {
        if (cachedImageLoaderInstance == null ||
            cachedImageLoaderInstance.get() == null) {

            Ln.e("Created new image loader");
            // getConfiguredImageLoader returns null on failure. The soft reference then holds
            // null, and the next get tries again.
            cachedImageLoaderInstance = new SoftReference<>(getConfiguredImageLoader());


        } else {
            Ln.v("Reused existing instance of image loader");
        }

        return cachedImageLoaderInstance.get();
    }

    private ImageLoader getConfiguredImageLoader() {

        // ImageLoader.getInstance returns the library's process-wide singleton, so each
        // configuration here initialises that one object.
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Disk cache byte limit from user settings. It is read before the try, so a failure here
        // is not caught below.
        int cacheSize = userDataService.getCacheSize();
        DisplayImageOptions options;

        try {

            DisplayImageOptions.Builder optionsBuilder;
            optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.showImageOnLoading(R.drawable.default_receipt_thumbnail);
            optionsBuilder.showImageForEmptyUri(R.drawable.default_receipt_thumbnail);
            optionsBuilder.showImageOnFail(R.drawable.default_receipt_thumbnail);
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            optionsBuilder.considerExifParams(true);
            // EXACTLY scales decoded images down to the target view size. RGB_565 uses 2 bytes per
            // pixel instead of 4, halving bitmap memory.
            optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
            optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
            optionsBuilder.displayer(new SimpleBitmapDisplayer());
            optionsBuilder.resetViewBeforeLoading(true);

            options = optionsBuilder.build();

            // Applies the loader configuration.
            ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
            configBuilder.threadPoolSize(DEFAULT_THREAD_POOL_SIZE);
            configBuilder.threadPriority(Thread.NORM_PRIORITY - DEFAULT_THREAD_POOL_NICE);
            // LIFO serves the most recently requested images first, which favours rows just
            // scrolled into view.
            configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
            // The memory cache size below scales with the heap: a 256 MB maximum heap gives about
            // 115 MB.
            // 45% of the maximum heap
            configBuilder.memoryCacheSize((int) (Runtime.getRuntime().maxMemory() * 0.45F));
            configBuilder.diskCacheSize(cacheSize);
            configBuilder.diskCacheFileCount(DEFAULT_CACHE_FILE_COUNT);
            configBuilder.defaultDisplayImageOptions(options);
            configBuilder.writeDebugLogs();
            configBuilder.imageDownloader(imageDownloaderForUIL);

            imageLoader.init(configBuilder.build());

        } catch (Exception exc) {

            Ln.e(exc, "Failed to configure image loader.");
            // Any configuration failure is logged and yields null rather than a half-configured
            // loader, so callers of get must handle null.
            imageLoader = null;
        }

        return imageLoader;
    }

    public void reset() {

        if (cachedImageLoaderInstance == null) {
            return;
        }

        ImageLoader imageLoader = cachedImageLoaderInstance.get();

        // A collected loader is left alone; the next get configures a new one.
        if (imageLoader != null) {
            // destroy drops the loader's configuration, so it must be configured again before use.
            imageLoader.destroy();

            cachedImageLoaderInstance.clear();
            cachedImageLoaderInstance = new SoftReference<>(getConfiguredImageLoader());
        }
    }

    public void clearDiskCache() {

        if (cachedImageLoaderInstance != null) {

            ImageLoader imageLoader = cachedImageLoaderInstance.get();

            if (imageLoader != null) {
                imageLoader.clearDiskCache();
            }
        }
    }
}
