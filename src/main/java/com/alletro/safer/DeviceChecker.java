package com.alletro.safer;

/**
 * Checks of the device the guard runs on, decided from the platform
 */
final class DeviceChecker {

    private DeviceChecker() {
    }

    /**
     * @return  true when the platform cannot keep windows out of screenshots
     */
    static boolean isRestricted() {
        return !WindowSecurity.isSecureFlagEnabled();
    }

    /**
     * @return  true when the device passed the platform and root checks
     */
    static boolean isVerified() {
        return !isRestricted() && !RootDetector.isRooted();
    }
}
