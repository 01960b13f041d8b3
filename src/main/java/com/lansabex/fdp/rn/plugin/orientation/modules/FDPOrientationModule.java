/*
 * Exposes Android screen orientation to React Native JS. The constants map policy names to
 * ActivityInfo ints, and the promise methods read the current configuration or the activity's
 * requested orientation, or change the requested orientation. A broadcast receiver turns
 * orientation changes into "orientationDidChange" events. It is registered with the current
 * activity on each host resume and unregistered on pause, so events flow only while the host is in
 * the foreground. Events need some sender to broadcast an intent with a "newConfig" Configuration
 * extra; this module never sends one itself.
 */
package com.lansabex.fdp.rn.plugin.orientation.modules;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class FDPOrientationModule extends ReactContextBaseJavaModule {

    /**
     * Keys of the constants exported to JS; each maps to the ActivityInfo int of the same name, so
     * JS can pass these values to setRequestedOrientation.
     */
    private static final String OrtPolicyUnspecified = "SCREEN_ORIENTATION_UNSPECIFIED";
    private static final String OrtPolicyLandscape = "SCREEN_ORIENTATION_LANDSCAPE";
    private static final String OrtPolicyPortrait = "SCREEN_ORIENTATION_PORTRAIT";
    private static final String OrtPolicyUser = "SCREEN_ORIENTATION_USER";
    private static final String OrtPolicyBehind = "SCREEN_ORIENTATION_BEHIND";
    private static final String OrtPolicySensor = "SCREEN_ORIENTATION_SENSOR";
    private static final String OrtPolicyNoSensor = "SCREEN_ORIENTATION_NOSENSOR";
    private static final String OrtPolicySensorLandscape = "SCREEN_ORIENTATION_SENSOR_LANDSCAPE";
    private static final String OrtPolicySensorPortrait = "SCREEN_ORIENTATION_SENSOR_PORTRAIT";
    private static final String OrtPolicyReverseLandscpe = "SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
    private static final String OrtPolicyReversePortrait = "SCREEN_ORIENTATION_REVERSE_PORTRAIT";
    private static final String OrtPolicyFullSensor = "SCREEN_ORIENTATION_FULL_SENSOR";
    private static final String OrtPolicyUserLandscape = "SCREEN_ORIENTATION_USER_LANDSCAPE";
    private static final String OrtPolicyUserPortrait = "SCREEN_ORIENTATION_USER_PORTRAIT";
    private static final String OrtPolicyFullUser = "SCREEN_ORIENTATION_FULL_USER";
    private static final String OrtPolicyLocked = "SCREEN_ORIENTATION_LOCKED";

    /**
     * One receiver instance is created in the constructor and reused for every register and
     * unregister pair; unregisterReceiver matches on this same object.
     */
    private final BroadcastReceiver mReceiver;

    public FDPOrientationModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "newConfig" extra must carry a Configuration; only its orientation field is
                // read. A broadcast without it is ignored.
                Configuration newConfig = intent.getParcelableExtra("newConfig");
                if (newConfig == null) {
                    return;
                }
                Log.d("receiver", "" + newConfig.orientation);
                // Only ORIENTATION_PORTRAIT gives "PORTRAIT"; every other value, including
                // ORIENTATION_UNDEFINED (0), is reported as "LANDSCAPE".
                String orientation = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : "LANDSCAPE";
                WritableMap params = Arguments.createMap();
                params.putString("orientation", orientation);
                // When no JS instance is active the event is dropped, not queued.
                if (reactContext.hasActiveCatalystInstance()) {
                    reactContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("orientationDidChange", params);
                }
            }
        };

        // Registration is tied to the host lifecycle: each resume registers with the activity
        // current at that moment, and each pause unregisters from the activity current then.
        reactContext.addLifecycleEventListener(new LifecycleEventListener() {
            @Override
            public void onHostResume() {
                Activity activity = getCurrentActivity();

                if (activity == null) {
                    Log.e("ReactNative", "no activity to register receiver");
                    return;
                }

                // Only broadcasts whose action is exactly "onConfigurationChanged" reach the
                // receiver, so the sender must use that action string. From Android 13 on, only
                // this app and the system can send it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.registerReceiver(mReceiver,
                            new IntentFilter("onConfigurationChanged"), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Before Android 13 the overload without export flags is used, so any app can
                    // send this action to the receiver.
                    activity.registerReceiver(mReceiver,
                            new IntentFilter("onConfigurationChanged"));
                }
            }

            @Override
            public void onHostPause() {
                Activity activity = getCurrentActivity();

                // With no activity nothing is unregistered.
                if (activity == null) return;

                try {
                    // Unregistering a receiver that is not registered with this activity throws
                    // IllegalArgumentException, for example when resume found no activity. It is
                    // caught and logged so a pause never crashes the app.
                    activity.unregisterReceiver(mReceiver);
                } catch (IllegalArgumentException e) {
                    Log.e("ReactNative", "receiver already unregistered", e);
                }
            }

            // Nothing is released on destroy; cleanup relies on the preceding pause.
            @Override
            public void onHostDestroy() {
            }
        });
    }

    @Override
    public Map<String, Object> getConstants() {
        // A new map is built on each call, so JS sees fixed ActivityInfo values such as -1 for
        // unspecified.
        final Map<String, Object> constants = new HashMap<>();
        constants.put(OrtPolicyUnspecified, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        constants.put(OrtPolicyLandscape, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        constants.put(OrtPolicyPortrait, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        constants.put(OrtPolicyUser, ActivityInfo.SCREEN_ORIENTATION_USER);
        constants.put(OrtPolicyBehind, ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        constants.put(OrtPolicySensor, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        constants.put(OrtPolicyNoSensor, ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        constants.put(OrtPolicySensorLandscape, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        constants.put(OrtPolicySensorPortrait, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        constants.put(OrtPolicyReverseLandscpe, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        constants.put(OrtPolicyReversePortrait, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        constants.put(OrtPolicyFullSensor, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        constants.put(OrtPolicyUserLandscape, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        constants.put(OrtPolicyUserPortrait, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        constants.put(OrtPolicyFullUser, ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        constants.put(OrtPolicyLocked, ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        return constants;
    }

    @Override
    public String getName() {
        // The name JS uses to find this module in NativeModules.
        return "FDPOrientation";
    }

    @ReactMethod
    public void getOrientation(final Promise promise) {
        try {
            // Reads the application context's resources, not the activity, so it needs no current
            // activity. It resolves the raw Configuration int (1 portrait, 2 landscape) rather
            // than the string the event uses.
            final int orientation = getReactApplicationContext().getResources().getConfiguration().orientation;
            promise.resolve(orientation);
        } catch (Exception e) {
            // Every method rejects with code "-10099" and the exception message, or that there is no
            // current activity.
            promise.reject(String.valueOf(-10099), e.getMessage(), e);
        }
    }

    @ReactMethod
    public void getRequestedOrientation(final Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                // Rejects with a message only and no exception object.
                promise.reject(String.valueOf(-10099), "No current activity.");
                return;
            }
            // Resolves the requested policy int, which matches one of the exported constants, such
            // as -1 when nothing was requested.
            promise.resolve(activity.getRequestedOrientation());
        } catch (Exception e) {
            promise.reject(String.valueOf(-10099), e.getMessage(), e);
        }
    }

    @ReactMethod
    public void setRequestedOrientation(final int info, final Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject(String.valueOf(-10099), "No current activity.");
                return;
            }
            // The int from JS is passed through unchecked; the exported constants give the values
            // Android defines.
            activity.setRequestedOrientation(info);
            // 0 is resolved as a plain success marker.
            promise.resolve(0);
        } catch (Exception e) {
            promise.reject(String.valueOf(-10099), e.getMessage(), e);
        }
    }

    @ReactMethod
    public void removeRequestedOrientation(final Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject(String.valueOf(-10099), "No current activity.");
                return;
            }
            // UNSPECIFIED hands the choice back to the system, clearing any lock set by the other
            // setters.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            promise.resolve(0);
        } catch (Exception e) {
            promise.reject(String.valueOf(-10099), e.getMessage(), e);
        }
    }

    @ReactMethod
    public void setOrientationLandscape(boolean reverse, final Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject(String.valueOf(-10099), "No current activity.");
                return;
            }
            // reverse selects the variant rotated by 180 degrees; false gives the normal
            // landscape.
            if (reverse) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            promise.resolve(0);
        } catch (Exception e) {
            promise.reject(String.valueOf(-10099), e.getMessage(), e);
        }
    }

    @ReactMethod
    public void setOrientationPortrait(boolean reverse, final Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject(String.valueOf(-10099), "No current activity.");
                return;
            }
            // Same scheme as landscape: true gives upside-down portrait.
            if (reverse) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            promise.resolve(0);
        } catch (Exception e) {
            promise.reject(String.valueOf(-10099), e.getMessage(), e);
        }
    }
}
