package com.brivivia.video3d.maker.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivia.video3d.maker.App;

/**
 * Persistent application flags: db version, first run, demo import and the coach marks shown.
 */
public class AppPrefs {

    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_DB_VERSION = "db_version";
    private static final String KEY_FIRST_RUN_TIME = "first_run_time";
    private static final String KEY_DEMO_IMPORTED = "demo_project_imported";
    private static final String KEY_COACH_MARK = "coach_mark_shown_";

    private static SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getDbVersion() {
        return prefs().getInt(KEY_DB_VERSION, 0);
    }

    public static void setDbVersion(int version) {
        prefs().edit().putInt(KEY_DB_VERSION, version).apply();
    }

    public static void markFirstRun() {
        prefs().edit().putLong(KEY_FIRST_RUN_TIME, System.currentTimeMillis()).apply();
    }

    public static boolean isDemoProjectImported() {
        return prefs().getBoolean(KEY_DEMO_IMPORTED, false);
    }

    public static void setDemoProjectImported() {
        prefs().edit().putBoolean(KEY_DEMO_IMPORTED, true).apply();
    }

    /**
     * True the first time it is asked for a coach mark id (the mark then counts as shown), until
     * {@link #resetHelpTips()}.
     */
    public static boolean shouldShowCoachMark(int id) {
        SharedPreferences p = prefs();
        if (p.getBoolean(KEY_COACH_MARK + id, false)) {
            return false;
        }
        p.edit().putBoolean(KEY_COACH_MARK + id, true).apply();
        return true;
    }

    /**
     * Forget every coach mark shown, so the help tips show again.
     */
    public static void resetHelpTips() {
        SharedPreferences p = prefs();
        SharedPreferences.Editor editor = p.edit();
        for (String key : p.getAll().keySet()) {
            if (key.startsWith(KEY_COACH_MARK)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
