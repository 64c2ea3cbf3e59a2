/*
 * Base for activities that depend on external storage. It listens for media mount and removal
 * broadcasts from onCreate until onDestroy and reports the current mounted state to the subclass
 * through onStorageStateChanged. It also forwards start, resume and stop to an UpgradeTracker when
 * one is set, and shows the purchase prompt on request.
 */
package com.brivivia.video3d.maker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.brivivia.video3d.maker.purchase.PurchasePrompts;
import com.brivivia.video3d.maker.upgrade.tracker.UpgradeTracker;

public abstract class BaseStorageActivity extends AppCompatActivity {
    private UpgradeTracker lifecycleTracker;
    private BroadcastReceiver storageReceiver;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (CacheConfig.isAmazonDevice()) {
            requestWindowFeature(-2);
            getWindow().setFlags(-1025, 1024);
        }

        super.onCreate(savedInstanceState);

        // Registration also runs an initial check, so onStorageStateChanged fires during
        // super.onCreate, before any code a subclass runs after that call.
        registerStorageReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (lifecycleTracker != null) {
            lifecycleTracker.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (lifecycleTracker != null) {
            lifecycleTracker.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (lifecycleTracker != null) {
            lifecycleTracker.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so the receiver lives exactly as long as the
        // created activity.
        unregisterStorageReceiver();
    }

    /**
     * Prompts user to upgrade to premium version.
     */
    public void promptUpgrade() {
        PurchasePrompts.show(this);
    }

    /**
     * Checks for external storage state and returns true if it's mounted.
     */
    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Called with whether external storage is currently mounted.
     */
    abstract public void onStorageStateChanged(boolean isMounted);

    /**
     * Rereads the state from Environment each time, so every broadcast, whichever volume it names,
     * leads to the same check.
     */
    void updateStorageState() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        onStorageStateChanged(mounted);
    }

    void registerStorageReceiver() {
        // The callback runs on the main thread; the intent data is only logged.
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("TEST", "Storage: " + intent.getData());

                updateStorageState();
            }
        };

        // register intent listener
        IntentFilter filter = new IntentFilter();
        // Only mounted and removed broadcasts trigger a recheck. The state itself is always reread
        // from Environment, not from the intent, whose data is the volume's file: path.
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addDataScheme("file");
        registerReceiver(storageReceiver, filter);

        // run initial check
        updateStorageState();
    }

    void unregisterStorageReceiver() {
        unregisterReceiver(storageReceiver);
    }

}
