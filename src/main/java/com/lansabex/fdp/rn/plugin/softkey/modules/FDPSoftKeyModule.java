/*
 * Reports navigation bar (soft key) presence, height and visibility to React Native JS.
 * getConstants decides hasSoftKey from a framework resource or from hardware keys, and it computes
 * softKeyHeight as the real display height minus the usable height. It also stores that height in
 * a field that later events reuse. On each host resume, a system UI visibility listener on the
 * decor view updates the visibility flag and emits "onSoftKeyShown" or "onSoftKeyHidden", and a
 * visible-frame check may mark the bar visible. Event heights stay 0 until getConstants has run
 * with a current activity.
 */
package com.lansabex.fdp.rn.plugin.softkey.modules;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FDPSoftKeyModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext mReactContext;
    private final List<Object> listeners = new LinkedList<>();
    /**
     * Starts false. It is set by the visibility listener and the resume check and read by
     * isSoftKeyVisible(). Visibility values that are neither 0 nor carry HIDE_NAVIGATION leave it
     * unchanged.
     */
    private boolean isSoftKeyVisible;
    /**
     * In pixels. It is written only by getConstants, and only when the real height exceeds the
     * usable height.
     */
    private int softKeyHeight;
    private int lastSoftKeyboardHeightInPx;
    /**
     * Starts as 100 in dp and is converted to pixels at the end of the constructor; at density 3.0
     * it becomes 300.
     */
    float LIMIT = 100;

    public FDPSoftKeyModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        reactContext.addLifecycleEventListener(new LifecycleEventListener() {

            @Override
            public void onHostResume() {
                View activityRootView = reactContext.getCurrentActivity().findViewById(android.R.id.content);
                if (activityRootView == null) {
                    activityRootView = reactContext.getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                }
                final View rootView = activityRootView.getRootView();
                final View decorView = reactContext.getCurrentActivity().getWindow().getDecorView();
                // View listeners are set on the UI thread. Each resume replaces the decor view's
                // single visibility listener rather than adding another.
                reactContext.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // 0 means no system UI flags, so the bars are showing. Any value
                                // with the HIDE_NAVIGATION flag counts as hidden.
                                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                                    isSoftKeyVisible = true;
                                    WritableMap writableMap = new WritableNativeMap();
                                    writableMap.putInt("softKeyHeight", softKeyHeight);
                                    getReactApplicationContext().getJSModule(
                                            DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(
                                            "onSoftKeyShown", writableMap);
                                } else if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                                    isSoftKeyVisible = false;
                                    WritableMap writableMap = new WritableNativeMap();
                                    writableMap.putInt("softKeyHeight", softKeyHeight);
                                    getReactApplicationContext().getJSModule(
                                            DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(
                                            "onSoftKeyHidden", writableMap);
                                }
                            }
                        });
                    }
                });

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                // A small positive gap below the visible frame is taken as the navigation bar
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom);
                // Example with LIMIT 300 px: a root height of 2340 and r.bottom of 2214 give a gap
                // of 126, so the bar counts as visible. A gap of 0, or one of 300 or more such as
                // an open keyboard, leaves the flag as it was; this check never sets it false.
                if (heightDiff < LIMIT && heightDiff > 0) {
                    isSoftKeyVisible = true;
                }
            }

            @Override
            public void onHostPause() {
            }

            @Override
            public void onHostDestroy() {
            }
        });
        LIMIT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LIMIT, reactContext.getResources().getDisplayMetrics());
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        try {

            // Looks up the framework boolean by name; an id of 0 means the resource does not
            // exist.
            int id = mReactContext.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0) {
                constants.put("hasSoftKey", mReactContext.getResources().getBoolean(id));
            } else {
                boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
                // If either the back key or the home key is missing, soft keys are assumed; with
                // both keys present the result is false.
                constants.put("hasSoftKey", !hasBackKey || !hasHomeKey);
            }
        } catch (Exception e) {
            // On failure the constant holds the exception message string instead of a boolean.
            constants.put("hasSoftKey", e.getMessage());
        }

        try {
            DisplayMetrics dm = new DisplayMetrics();
            // This needs a current activity; without one the exception below makes softKeyHeight
            // the message string.
            WindowManager windowManager = mReactContext.getCurrentActivity().getWindowManager();

            windowManager.getDefaultDisplay().getMetrics(dm);
            int height = dm.heightPixels;

            // getMetrics excludes system decorations such as the navigation bar, while
            // getRealMetrics gives the full display; for example, 2340 minus 2214 gives 126.
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            int realHeight = dm.heightPixels;

            if (realHeight > height) {
                constants.put("softKeyHeight", realHeight - height);
                softKeyHeight = realHeight - height;
            } else {
                // The field is not reset here, so a height stored earlier survives.
                constants.put("softKeyHeight", 0);
            }
        } catch (Exception e) {
            constants.put("softKeyHeight", e.getMessage());
        }

        return constants;
    }

    @Override
    public String getName() {
        return "FDPSoftKeyModule";
    }

    @ReactMethod
    public void isSoftKeyVisible(Promise promise) {
        // Returns the cached flag without querying the system.
        promise.resolve(isSoftKeyVisible);
    }
}
