/*
 * Reports whether the app is not blocked, by negating AppState.isBlocked().
 */
package com.brivivia.video3d.maker.a;

import com.brivivia.video3d.maker.app.AppState;

public class ReverseCheck {
    public static boolean isNotBlocked() {
        return !AppState.isBlocked();
    }
}
