package com.brivivia.video3d.maker.upgrade.tracker;

/**
 * Follows an activity's lifecycle to keep the upgrade (purchase) state current. Nothing creates
 * one yet, so its callers never reach it.
 */
public class UpgradeTracker {

    /** Receives upgrade progress; it declares no callbacks of its own. */
    public interface ProgressListener {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onStop() {
    }
}
