package com.brivivia.video3d.maker.app;

/**
 * Process-wide licence state. Nothing here is ever unlocked by itself: purchases are enabled only
 * when the device supports billing, and nothing is blocked unless set so.
 */
public class AppState {

    private static volatile boolean purchasesEnabled;
    private static volatile boolean blocked;

    public static boolean isPurchasesEnabled() {
        return purchasesEnabled;
    }

    public static void setPurchasesEnabled(boolean enabled) {
        purchasesEnabled = enabled;
    }

    public static boolean isBlocked() {
        return blocked;
    }
}
