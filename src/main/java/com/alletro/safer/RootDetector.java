package com.alletro.safer;

import android.os.Build;

import java.io.File;

/**
 * Rooted device detector
 */
final class RootDetector {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"
    };

    private RootDetector() {
    }

    /**
     * @return  true when the system is built with test keys or an su binary is present
     */
    static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
