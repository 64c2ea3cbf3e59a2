/*
 * Static accessors over the default SharedPreferences of the application context, with no instance
 * state. Each getter reads the preferences again, and each setter applies a single-key edit.
 * getOnionAlphasBefore and getOnionAlphasAfter combine three stored settings, the frame count, the
 * step and the opacity, into one array of alphas.
 */
package com.brivivia.video3d.maker.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brivivia.video3d.maker.App;

import java.util.Arrays;

/**
 * User session settings kept across launches: session start, onion skin, add-frame behaviour,
 * user colour presets and the YouTube account.
 */
public class AppSession {

    /**
     * These strings are the stored preference names. Renaming one drops the values users have
     * already saved under it.
     */
    private static final String KEY_SESSION_START = "session_start_time";
    private static final String KEY_YOUTUBE_ACCOUNT = "youtube_account";
    private static final String KEY_ONION_ENABLED = "onion_enabled";
    private static final String KEY_ADD_FRAME_BEHAVIOR = "add_frame_behavior";
    private static final String KEY_ONION_FRAMES_BEFORE = "onion_frames_before";
    private static final String KEY_ONION_FRAMES_AFTER = "onion_frames_after";
    private static final String KEY_ONION_STEP = "onion_step";
    private static final String KEY_ONION_OPACITY_BEFORE = "onion_opacity_before";
    private static final String KEY_ONION_OPACITY_AFTER = "onion_opacity_after";
    private static final String KEY_USER_PRESETS = "user_color_presets";

    /**
     * Looked up on every call and never cached, so App.getAppContext() must already return a
     * context.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }

    public static long getSessionStartTime() {
        // Returns 0 when no start time has been stored.
        return prefs().getLong(KEY_SESSION_START, 0L);
    }

    public static void setSessionStartTime(long time) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs().edit().putLong(KEY_SESSION_START, time).apply();
    }

    /**
     * @param account - account name, null signs out
     */
    public static void setYouTubeAccount(String account) {
        // Null removes the key rather than storing a null string.
        if (account == null) {
            prefs().edit().remove(KEY_YOUTUBE_ACCOUNT).apply();
        } else {
            prefs().edit().putString(KEY_YOUTUBE_ACCOUNT, account).apply();
        }
    }

    /**
     * The caller supplies the value used when the flag was never set.
     */
    public static boolean isOnionEnabled(boolean defValue) {
        return prefs().getBoolean(KEY_ONION_ENABLED, defValue);
    }

    public static void setOnionEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_ONION_ENABLED, enabled).apply();
    }

    /**
     * @return checked item of the add-frame choice list (0 = new frame, 1 = duplicate, 2 = paste)
     */
    public static int getAddFrameBehavior() {
        return prefs().getInt(KEY_ADD_FRAME_BEHAVIOR, 0);
    }

    public static void setAddFrameBehavior(int behavior) {
        // The value is not range-checked against the three choices.
        prefs().edit().putInt(KEY_ADD_FRAME_BEHAVIOR, behavior).apply();
    }

    public static int getOnionFramesBefore() {
        // Defaults to one onion frame before the current one and none after it.
        return prefs().getInt(KEY_ONION_FRAMES_BEFORE, 1);
    }

    public static void setOnionFramesBefore(int frames) {
        prefs().edit().putInt(KEY_ONION_FRAMES_BEFORE, frames).apply();
    }

    public static int getOnionFramesAfter() {
        return prefs().getInt(KEY_ONION_FRAMES_AFTER, 0);
    }

    public static void setOnionFramesAfter(int frames) {
        prefs().edit().putInt(KEY_ONION_FRAMES_AFTER, frames).apply();
    }

    /**
     * @return step between onion frames, at least 1
     */
    public static int getOnionStep() {
        // Clamps a stored 0 or negative step to 1, because setOnionStep stores any value.
        return Math.max(1, prefs().getInt(KEY_ONION_STEP, 1));
    }

    public static void setOnionStep(int step) {
        prefs().edit().putInt(KEY_ONION_STEP, step).apply();
    }

    public static float getOnionOpacityBefore() {
        // Both opacities default to 0.3 when unset.
        return prefs().getFloat(KEY_ONION_OPACITY_BEFORE, 0.3f);
    }

    public static void setOnionOpacityBefore(float opacity) {
        prefs().edit().putFloat(KEY_ONION_OPACITY_BEFORE, opacity).apply();
    }

    public static float getOnionOpacityAfter() {
        return prefs().getFloat(KEY_ONION_OPACITY_AFTER, 0.3f);
    }

    public static void setOnionOpacityAfter(float opacity) {
        prefs().edit().putFloat(KEY_ONION_OPACITY_AFTER, opacity).apply();
    }

    /**
     * @return the alpha of each onion frame before the current one (as many as the stage may show)
     */
    public static float[] getOnionAlphasBefore() {
        return onionAlphas(getOnionFramesBefore(), getOnionOpacityBefore());
    }

    /**
     * @return the alpha of each onion frame after the current one (as many as the stage may show)
     */
    public static float[] getOnionAlphasAfter() {
        return onionAlphas(getOnionFramesAfter(), getOnionOpacityAfter());
    }

    private static float[] onionAlphas(int frames, float opacity) {
        // The length is frames times step, with a minimum of 1. For example, 2 frames at step 3
        // gives 6 entries. 0 frames, or a negative count, still gives 1 entry. Every entry holds
        // the same opacity.
        float[] alphas = new float[Math.max(1, frames * getOnionStep())];
        Arrays.fill(alphas, opacity);
        return alphas;
    }

    public static String getUserPresets() {
        // Null when no presets were saved. The JSON is stored and returned as is, without parsing.
        return prefs().getString(KEY_USER_PRESETS, null);
    }

    public static void setUserPresets(String json) {
        prefs().edit().putString(KEY_USER_PRESETS, json).apply();
    }
}
