/*
 * Application class that sets up process-wide state at start: the core library, the clipboard
 * helper, a static application context, stored database version checks, screen metrics, the
 * session start time and the global ImageLoader. Other classes read this state through static
 * getters, and getDatabase lazily opens one shared SQLiteDatabase under a lock. The ready flag
 * starts false in each process and is set by the splash screen, after which BaseActivity skips
 * straight to home.
 */
package com.brivivia.video3d.maker;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.brivivia.video3d.maker.clipboard.Clipboard;
import com.brivivia.video3d.maker.prefs.AppPrefs;
import com.brivivia.video3d.maker.app.AppSession;
import com.brivivia.video3d.maker.projects.DiskCacheFactory;
import com.brivivia.video3d.maker.storage.database.DatabaseHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.vblast.fclib.Config;

public class App extends Application {
    public static float heightDp = 0.0f;
    public static float widthDp = 0.0f;
    private static Context appContext;
    private static SQLiteDatabase database;
    private static boolean dbVersionUpdated;
    private static boolean firstRun;
    private static boolean ready;
    private static int[] screenSizePixels = new int[]{0, 0};
    private static final Object lock = new Object();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, in attachBaseContext, before onCreate or any class
        // from a secondary dex is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize FlipBook core lib
        Config.init(getBaseContext());

        // init clipboard helper
        Clipboard.init(this);

        // Must be set before anything touches CacheConfig, whose static initializer asks this
        // context for memory info.
        appContext = this.getApplicationContext();
        ready = false;
        checkDbVersion();
        readScreenMetrics();

        // initialize AppSession time-stamp
        long sessionStartTime = AppSession.getSessionStartTime();
        // A stored start time of 0 means none is recorded yet, so only then is the current time
        // saved; a non-zero value is kept.
        if (0 == sessionStartTime)
            AppSession.setSessionStartTime(System.currentTimeMillis());

        // Create global configuration and initialize ImageLoader with this configuration
        DisplayImageOptions.Builder imgDisplayOptionsBuilder = new DisplayImageOptions.Builder();
        // Display defaults: no per-request memory or disk caching, the target view is reset before
        // each load, and images are scaled to exactly the target size.
        DisplayImageOptions displayOptions = imgDisplayOptionsBuilder
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        ImageLoaderConfiguration imgLoadConfig = new ImageLoaderConfiguration.Builder(getBaseContext())
                .defaultDisplayImageOptions(displayOptions)
                .diskCache(DiskCacheFactory.create())
                .threadPoolSize(4)
                .build();
        ImageLoader.getInstance().init(imgLoadConfig);
    }

    /**
     * A stored version of 0 means nothing was ever stored, so it counts as a first run. Any
     * difference from DatabaseHelper.DATABASE_VERSION, that 0 included, sets dbVersionUpdated and
     * saves the current version, so both flags are true on a first run.
     */
    private void checkDbVersion() {
        int prevDbVersion = AppPrefs.getDbVersion();
        if (0 == prevDbVersion) {
            firstRun = true;
            AppPrefs.markFirstRun();
        }

        if (DatabaseHelper.DATABASE_VERSION != prevDbVersion) {
            dbVersionUpdated = true;
            AppPrefs.setDbVersion(DatabaseHelper.DATABASE_VERSION);
        }
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setReady() {
        ready = true;
    }

    @SuppressWarnings("deprecation")
    private void readScreenMetrics() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenSizePixels[0] = metrics.widthPixels;
        screenSizePixels[1] = metrics.heightPixels;
        // Density-independent size is pixels divided by density; for example, 1080 px wide at
        // density 3.0 gives 360 dp.
        widthDp = metrics.widthPixels / metrics.density;
        heightDp = metrics.heightPixels / metrics.density;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Reopens when the shared instance is null or closed. If opening throws SQLiteException, the
     * error is logged and the field keeps its previous value, so callers must handle null or a
     * closed database.
     */
    public static SQLiteDatabase getDatabase() {
        synchronized (lock) {
            if ((database == null) ||
                    (!database.isOpen())) {
                try {
                    database = DatabaseHelper.openDatabase();
                    Log.w("DB", "MyApp.getSQLiteDatabase() -> opened!");
                } catch (SQLiteException e) {
                    Log.e("DB", "MyApp.getSQLiteDatabase()", e);
                }
            }
            if (database != null)
                Log.w("DB", "MyApp.getSQLiteDatabase() -> isOpen: " + database.isOpen() + ", isDbLockedByOtherThreads: " + database.isDbLockedByOtherThreads() + ", isDbLockedByCurrentThread: " + database.isDbLockedByCurrentThread());
            else
                Log.w("DB", "smSQLiteDatabase is null!");
            return database;
        }
    }

    public static int getScreenWidthPixels() {
        return screenSizePixels[0];
    }

    public static int getScreenHeightPixels() {
        return screenSizePixels[1];
    }
}
