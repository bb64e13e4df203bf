package com.sytanix.config;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.a.a.a.b.a.a;
import com.a.a.b.a.d;
import com.a.a.b.a.g;
import com.a.a.b.a_2;
import com.a.a.b.c.b;
import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.a.a.c.c;
import com.a.a.c.d$1;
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
public class UniversalImageLoaderProvider implements Provider<d_2> {

    /**
     * Read once at class load, e.g. 4 on a four-core device.
     */
    public static final int DEFAULT_THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    /**
     * Subtracted from Thread.NORM_PRIORITY (5), giving loader threads priority 3, below normal.
     */
    public static final int DEFAULT_THREAD_POOL_NICE = 2;

    /**
     * The memory-cache line below uses the literal 0.45F, not this constant. Keep them in step.
     */
    public static final int DEFAULT_CACHE_MEMORY_SIZE_PERCENTAGE = 45;

    /**
     * File-count limit, passed along with the user's cache size below.
     */
    public static final int DEFAULT_CACHE_FILE_COUNT = 200;

    /**
     * Because the reference is soft, a collected loader is rebuilt on the next get().
     */
    private SoftReference<d_2> cachedImageLoaderInstance;

    @Inject
    Context context;

    @Inject
    UserDataService userDataService;

    @Inject
    ImageDownloaderForUIL imageDownloaderForUIL;

    /**
     * A loader is built when none was built yet or the old one was collected. Returns null if
     * configuration failed. That null is held softly, so the next call tries again.
     */
    @Override
    public d_2 get() {
        if (cachedImageLoaderInstance == null ||
            cachedImageLoaderInstance.get() == null) {

            Ln.e("Created new image loader");
            cachedImageLoaderInstance = new SoftReference<>(getConfiguredImageLoader());


        } else {
            Ln.v("Reused existing instance of image loader");
        }

        return cachedImageLoaderInstance.get();
    }

    /**
     * Any exception during configuration, including a non-positive cache size, is logged and
     * yields null instead of a loader.
     */
    private d_2 getConfiguredImageLoader() {

        d_2 imageLoader = d_2.a();
        int cacheSize = userDataService.getCacheSize();
        c_2 options;

        try {

            c_2.a optionsBuilder;
            optionsBuilder = new c_2.a();
            optionsBuilder.a = R.drawable.default_receipt_thumbnail;
            optionsBuilder.b = R.drawable.default_receipt_thumbnail;
            optionsBuilder.c = R.drawable.default_receipt_thumbnail;
            optionsBuilder.h = true;
            optionsBuilder.i = true;
            optionsBuilder.m = true;
            optionsBuilder.j = d.e;
            Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
            if (bitmapConfig == null) {
                throw new IllegalArgumentException("bitmapConfig can't be null");
            }
            optionsBuilder.k.inPreferredConfig = bitmapConfig;
            optionsBuilder.q = new b();
            optionsBuilder.g = true;

            options = optionsBuilder.a();

            // Applies the loader configuration.
            e_2.a configBuilder = new e_2.a(context);
            if (configBuilder.c != null || configBuilder.d != null) {
                c.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
            }
            configBuilder.g_3 = DEFAULT_THREAD_POOL_SIZE;
            if (configBuilder.c != null || configBuilder.d != null) {
                c.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
            }
            configBuilder.h = Thread.NORM_PRIORITY - DEFAULT_THREAD_POOL_NICE;
            int processingOrder = g.b;
            if (configBuilder.c != null || configBuilder.d != null) {
                c.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
            }
            configBuilder.j = processingOrder;
            // The memory cache size below scales with the heap: a 256 MB maximum heap gives about
            // 115 MB.
            if (configBuilder.n != null) {
                c.c("memoryCache() and memoryCacheSize() calls overlap each other");
            }
            // 45% of the maximum heap
            configBuilder.k = (int) (Runtime.getRuntime().maxMemory() * 0.45F);
            // The user cache size must be positive. Otherwise the exception is caught below and
            // get() returns null.
            if (cacheSize <= 0) {
                throw new IllegalArgumentException("maxCacheSize must be a positive number");
            }
            if (configBuilder.o != null) {
                c.c("diskCache(), diskCacheSize() and diskCacheFileCount calls overlap each other");
            }
            configBuilder.l = cacheSize;
            if (configBuilder.o != null) {
                c.c("diskCache(), diskCacheSize() and diskCacheFileCount calls overlap each other");
            }
            configBuilder.m = DEFAULT_CACHE_FILE_COUNT;
            configBuilder.s = options;
            configBuilder.t = true;
            configBuilder.q = imageDownloaderForUIL;

            // Fills in defaults for everything not configured above.
            if (configBuilder.c == null) {
                // Both executors are built from the same pool size, priority and order set above.
                // A supplied executor is kept and only flagged.
                configBuilder.c = a_2.a(configBuilder.g_3, configBuilder.h, configBuilder.j);
            } else {
                configBuilder.e = true;
            }
            if (configBuilder.d == null) {
                configBuilder.d = a_2.a(configBuilder.g_3, configBuilder.h, configBuilder.j);
            } else {
                configBuilder.f = true;
            }
            // Built only when none was supplied, from the user's cache size and the 200-file
            // limit.
            if (configBuilder.o == null) {
                if (configBuilder.p == null) {
                    configBuilder.p = new com.a.a.a.a.b.b();
                }
                configBuilder.o = a_2.a(configBuilder.b, configBuilder.p, configBuilder.l, configBuilder.m);
            }
            if (configBuilder.n == null) {
                Context builderContext = configBuilder.b;
                int memoryCacheSize = configBuilder.k;
                if (memoryCacheSize == 0) {
                    ActivityManager activityManager = (ActivityManager) builderContext.getSystemService("activity");
                    int memoryClass = activityManager.getMemoryClass();
                    // 0x100000 is the large heap application flag
                    boolean largeHeap = Build.VERSION.SDK_INT >= 11
                            && (builderContext.getApplicationInfo().flags & 0x100000) != 0;
                    memoryCacheSize = (largeHeap ? activityManager.getLargeMemoryClass() : memoryClass) * 1048576 / 8;
                }
                configBuilder.n = new com.a.a.a.b.a.b(memoryCacheSize);
            }
            if (configBuilder.i) {
                configBuilder.n = new a(configBuilder.n, new d$1());
            }
            // The injected downloader was assigned above, so this fallback runs only if that
            // injection is null.
            if (configBuilder.q == null) {
                Context builderContext = configBuilder.b;
                configBuilder.q = new com.a.a.b.d.a(builderContext);
            }
            if (configBuilder.r == null) {
                boolean writeLogs = configBuilder.t;
                configBuilder.r = new com.a.a.b.b.a(writeLogs);
            }
            if (configBuilder.s == null) {
                configBuilder.s = new c_2.a().a();
            }

            imageLoader.a(new e_2(configBuilder, (byte) 0));

        } catch (Exception exc) {

            Ln.e(exc, "Failed to configure image loader.");
            imageLoader = null;
        }

        return imageLoader;
    }

    /**
     * Does nothing if no loader was built or it was already collected. Otherwise the live loader
     * is torn down before its replacement is built.
     */
    public void reset() {

        if (cachedImageLoaderInstance == null) {
            return;
        }

        d_2 imageLoader = cachedImageLoaderInstance.get();

        if (imageLoader != null) {
            if (imageLoader.b != null) {
                c.a("Destroy ImageLoader");
            }
            imageLoader.d();
            imageLoader.b.o.a();

            imageLoader.c_3 = null;
            imageLoader.b = null;

            cachedImageLoaderInstance.clear();
            // A failed rebuild leaves the reference holding null, so the next get() retries.
            cachedImageLoaderInstance = new SoftReference<>(getConfiguredImageLoader());
        }
    }

    /**
     * Never builds a loader; with none alive, nothing is cleared.
     */
    public void clearDiskCache() {

        if (cachedImageLoaderInstance != null) {

            d_2 imageLoader = cachedImageLoaderInstance.get();

            if (imageLoader != null) {
                imageLoader.b();
                com.a.a.a.a.a_2 diskCache = imageLoader.b.o;

                if (diskCache != null) {
                    diskCache.b();
                }
            }
        }
    }
}
