package com.brivivia.video3d.maker.app;

/**
 * Process-wide licence state. Purchases are enabled only when the device supports billing.
 */
public class AppState {

    private static volatile boolean purchasesEnabled;

    public static boolean isPurchasesEnabled() {
        return purchasesEnabled;
    }

    public static void setPurchasesEnabled(boolean enabled) {
        purchasesEnabled = enabled;
    }

    /**
     * Nothing in the app blocks it.
     */
    public static boolean isBlocked() {
        return false;
    }
}
