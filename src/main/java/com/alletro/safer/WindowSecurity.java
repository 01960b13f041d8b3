package com.alletro.safer;

import android.os.Build;

/**
 * Window security support of the platform
 */
final class WindowSecurity {

    private WindowSecurity() {
    }

    /**
     * @return  true when FLAG_SECURE keeps a window out of screenshots (from Honeycomb, API 11, on)
     */
    static boolean isSecureFlagEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
