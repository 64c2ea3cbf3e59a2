package com.brivivia.video3d.maker.device;

import android.content.Context;

/**
 * Device capabilities. {@link #isPurchaseSupported(Context)} stands in for the device's in-app
 * billing service, which this build does not have.
 */
public class DeviceUtils {

    /**
     * Whether the device's in-app billing service answers. This build has no billing client, so
     * no service ever answers and purchases stay unavailable (unpaid).
     */
    public static boolean isPurchaseSupported(Context context) {
        return false;
    }
}
