package com.alletro.safer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Broadcast receiver of an optional guard: it watches one state and posts each state code it
 * decides to the handler.
 */
abstract class FeatureReceiver extends BroadcastReceiver {

    Context context = null;
    private Handler handler = null;
    private final int activeState;
    private int state = 0;
    private boolean registered = false;

    /**
     * @param activeState   the state code of a violation, while which the guard is active
     */
    FeatureReceiver(int activeState) {
        this.activeState = activeState;
    }

    /**
     * @return  the broadcasts this receiver watches
     */
    abstract IntentFilter getFilter();

    /**
     * Called once registered, to report a state that no sticky broadcast brings.
     */
    void onRegistered() {
    }

    /**
     * Unregister this broadcast receiver from the context.
     */
    final void unregister() {
        try {
            this.context.unregisterReceiver(this);
            this.context = null;
            this.handler = null;
            this.registered = false;
        } catch (IllegalArgumentException e) {
            ScreenCaptureMonitor.writeErrorLog(this.context.getPackageName(), getClass().getSimpleName() + ":close IllegalArgumentException:" + e.getMessage());
        }
    }

    /**
     * Register this broadcast receiver to the specific context.
     *
     * @param c   context
     * @param h   handler
     * @return    true if registered successfully, or false if not
     */
    final boolean register(Context c, Handler h) {
        if (c == null || h == null) {
            return false;
        }
        if (this.context == c) {
            return true;
        }
        if (this.registered == false) {
            this.context = c;
            this.handler = h;
            this.context.registerReceiver(this, getFilter());
            this.registered = true;
            onRegistered();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check whether the receiver is registered or not.
     *
     * @return  true indicating the receiver is registered, or false otherwise
     */
    final boolean isRegistered() {
        return this.registered;
    }

    /**
     * Check whether the watched state is a violation.
     *
     * @return  true indicating the last state reported is the violation, or false otherwise
     */
    final boolean isActive() {
        return this.registered && (this.state == this.activeState);
    }

    /**
     * Keep the state and post its code to the handler.
     *
     * @param newState  state code
     */
    final void report(int newState) {
        this.state = newState;
        ScreenCaptureMonitor.postMessage(this.handler, newState, null);
    }
}
