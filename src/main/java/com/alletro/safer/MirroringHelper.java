package com.alletro.safer;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;

/**
 * Second display monitor. DisplayManager exists from API 17; on an older platform this class
 * cannot load, which CaptureSafer catches.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
final class MirroringHelper implements DisplayManager.DisplayListener {

    private DisplayManager displayManager = null;
    private Handler handler = null;
    private int displayState = 1053;
    private boolean registered = false;

    /**
     * Unregister the display listener.
     */
    final void unregister() {
        this.displayManager.unregisterDisplayListener(this);
        this.displayManager = null;
        this.handler = null;
        this.registered = false;
    }

    /**
     * Register the display listener and report the displays present.
     *
     * @param c   context
     * @param h   handler
     * @return    true if registered successfully, or false if not
     */
    final boolean register(Context c, Handler h) {
        if (c == null || h == null || this.registered) {
            return false;
        }
        this.displayManager = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
        this.handler = h;
        this.displayManager.registerDisplayListener(this, h);
        this.registered = true;
        checkDisplays();
        return true;
    }

    final boolean isRegistered() {
        return this.registered;
    }

    /**
     * @return  true while a second display shows the screen, or false otherwise
     */
    final boolean isActive() {
        return this.registered && (this.displayState == 1052);
    }

    private void checkDisplays() {
        // 1052: a second display is connected, 1053: the built-in display only
        displayState = (displayManager.getDisplays().length > 1) ? 1052 : 1053;
        ScreenCaptureMonitor.postMessage(handler, displayState, null);
    }

    @Override
    public void onDisplayAdded(int displayId) {
        checkDisplays();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        checkDisplays();
    }

    @Override
    public void onDisplayChanged(int displayId) {
    }
}
