package com.alletro.safer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

/**
 * Power plug state receiving broadcast receiver
 */
final class PowerPlugReceiver extends BroadcastReceiver {

    private Context context = null;
    private Handler handler = null;
    private boolean usbPlugged = false;
    private int pluggedState = 1012;
    private boolean registered = false;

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
            ScreenCaptureMonitor.writeErrorLog(this.context.getPackageName(), "MonitorUsb:close IllegalArgumentException:" + e.getMessage());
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

            IntentFilter batteryFilter = new IntentFilter();
            batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            batteryFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

            Intent intent = this.context.registerReceiver(this, batteryFilter);
            if (intent == null) {
                ScreenCaptureMonitor.writeErrorLog(this.context.getPackageName(), "Not Sticky Intent");
            }
            this.registered = true;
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
     * Check whether the USB device plugged in or not.
     *
     * @return  true indicating the USB device is plugged in, or false otherwise
     */
    final boolean isPluggedIn() {
        return this.registered && (this.pluggedState == 1011);
    }

    /**
     * Broadcast receiving handler.
     *
     * @param ct    the context to receive broadcast
     * @param itt   the broadcast intent
     */
    @Override
    public final void onReceive(Context ct, Intent itt) {
        String action = itt.getAction();
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {  
            int usbPlug = itt.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            switch (usbPlug) {  
            case 0:
            	usbPlugged = false;
                break;
            case BatteryManager.BATTERY_PLUGGED_AC:
            	usbPlugged = false;
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
            	usbPlugged = true;
                break;
            }  
            // 1011: plugged in over USB, 1012: not plugged in
            pluggedState = (usbPlugged ? 1011 : 1012);
            ScreenCaptureMonitor.postMessage(handler, pluggedState, null);
        }  
    }
}
