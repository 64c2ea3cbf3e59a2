/*
 * Base for fragment activities: it applies the same Amazon-device window settings as the other
 * base activities before super.onCreate, forwards start, resume and stop to an UpgradeTracker when
 * one is set, and offers promptUpgrade, which shows PurchasePrompts.
 */
package com.brivivia.video3d.maker;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brivivia.video3d.maker.purchase.PurchasePrompts;
import com.brivivia.video3d.maker.upgrade.tracker.UpgradeTracker;

public class BaseFragmentActivity extends FragmentActivity {
    private UpgradeTracker lifecycleTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, hence before super.onCreate.
        if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
            requestWindowFeature(-2);
            getWindow().setFlags(-1025, 1024);
        }

        super.onCreate(savedInstanceState);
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

    /**
     * Prompts user to upgrade to premium version.
     */
    public void promptUpgrade() {
        PurchasePrompts.show(this);
    }

}
