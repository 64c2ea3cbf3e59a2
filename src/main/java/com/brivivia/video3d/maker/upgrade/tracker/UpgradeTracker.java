package com.brivivia.video3d.maker.upgrade.tracker;

/**
 * An activity's lifecycle hooks for the upgrade (purchase) state. With no billing service they do
 * nothing, and the activities' tracker fields stay null.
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
