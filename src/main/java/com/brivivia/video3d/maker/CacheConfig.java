/*
 * Computes memory cache limits once, in a static initializer that runs on first use of the class,
 * and exposes them along with small device checks. Because it reads memory info through
 * App.getAppContext, it must not be touched before App.onCreate has set that context.
 */
package com.brivivia.video3d.maker;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class CacheConfig {
    private static int maxImageCacheBytes;
    private static int maxHistoryCacheBytes;

    static {
        computeCacheSizes();
    }

    @SuppressLint("NewApi")
    private static void computeCacheSizes() {
        // history image cache size
        maxHistoryCacheBytes = 100 * 1024 * 1024; // 100MB

        // use up to 30% of total device memory for non-history images,
        // capped at 400MB
        if (16 <= Build.VERSION.SDK_INT) {
            final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            final ActivityManager activityManager = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(info);

            int maxCacheSize = 400 * 1024 * 1024; // 400MB cap
            double scalePercentage = 0.30; // 30% scale
            // totalMem needs API 16. With 2 GiB, 30% is about 644 million bytes, above the cap, so
            // 400MB is used; with 1 GiB it is about 322 million. A product beyond int range clamps
            // to Integer.MAX_VALUE on the cast, and min still applies the cap.
            maxImageCacheBytes = Math.min(
                (int) (info.totalMem * scalePercentage)
                , maxCacheSize
            );

        } else {
            maxImageCacheBytes = 200 * 1024 * 1024; // 200MB
        }

        Log.v("Device", "maxImageCacheSize=" + (maxImageCacheBytes / (1024 * 1024)) + "MB maxHistoryImageCacheSize=" + (maxHistoryCacheBytes / (1024 * 1024)));
    }

    public static int getMaxImageCacheSize() {
        return maxImageCacheBytes;
    }

    public static int getMaxHistoryCacheSize() {
        return maxHistoryCacheBytes;
    }

    public static boolean isIceCreamSandwichMr1() {
        return (15 == Build.VERSION.SDK_INT);
    }

    public static boolean isAmazonDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }
}
