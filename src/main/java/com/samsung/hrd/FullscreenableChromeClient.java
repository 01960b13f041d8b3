/*
 * Shows a web page's custom view, such as fullscreen video, in a black container laid over the
 * activity's decor view, and leaves it when the page asks to hide it. While the view is up, system
 * bars are hidden and orientation follows the sensor; on hide, the earlier bar flags and
 * orientation come back. customView being non-null marks the showing state and guards both entry
 * points. savedUiVisibility is set by setFullscreen(true) and read by setFullscreen(false), and
 * originalOrientation is set in onShowCustomView and read in onHideCustomView, so show and hide
 * are meant to alternate.
 */
package com.samsung.hrd;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class FullscreenableChromeClient extends WebChromeClient {

    private Activity activity = null;
    /**
     * Non-null only between a successful show and the following hide.
     */
    private View customView;
    private FrameLayout fullscreenContainer;
    private CustomViewCallback customViewCallback;
    /**
     * Orientation requested before the custom view appeared; restored as the last step of
     * onHideCustomView.
     */
    private int originalOrientation;
    private String logTag = "FullscreenableChromeClient";
    /**
     * Decor system-UI flags captured when fullscreen is enabled. A disable with no earlier enable
     * restores the initial 0.
     */
    int savedUiVisibility = 0;

    private static final FrameLayout.LayoutParams FULLSCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    public FullscreenableChromeClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Enabling saves the current decor flags, ORs in the hide and immersive flags and sets
     * FLAG_FULLSCREEN on the window. Disabling forces portrait, restores the saved flags and
     * clears FLAG_FULLSCREEN.
     */
    private void setFullscreen(boolean enabled) {

        Log.d(logTag, "setFullscreen = " + enabled);

        Window win = activity.getWindow();
        View decorView = activity.getWindow().getDecorView();
        int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
        WindowManager.LayoutParams winParams = win.getAttributes();
        int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;

        Log.d(logTag, "uiOption = " + uiOptions);
        if (enabled) {
            savedUiVisibility = uiOptions;

            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            // With IMMERSIVE_STICKY, a swipe shows the bars only for a moment, and they hide again
            // without any app code.
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            winParams.flags |= bits;
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            uiOptions = savedUiVisibility;
            winParams.flags &= ~bits;
            if (customView != null) {
                customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        // Window attributes are applied before the decor flags, so both changes are in place when
        // the method returns.
        win.setAttributes(winParams);

        Log.d(logTag, "uiOption = " + uiOptions);

        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored; setFullscreen chooses the orientation itself.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Below this API level only super is called, so nothing is shown or tracked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A second show while one is active is refused at once through its callback, and super
            // is not reached.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            originalOrientation = activity.getRequestedOrientation();
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            // onHideCustomView only hides the old container, so it is removed here before a new
            // holder replaces it.
            decor.removeView(fullscreenContainer);
            fullscreenContainer = new FullscreenHolder(activity);
            fullscreenContainer.addView(view, FULLSCREEN_PARAMS);

            decor.addView(fullscreenContainer, FULLSCREEN_PARAMS);
            customView = view;
            // Leaves 50 pixels free at the bottom of the custom view.
            customView.setPadding(0, 0, 0, 50);
            setFullscreen(true);
            customViewCallback = callback;
        }
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }

        setFullscreen(false);
        if (fullscreenContainer != null) {
            fullscreenContainer.setVisibility(View.GONE);
        }
        customView = null;
        customViewCallback.onCustomViewHidden();

        // Runs after setFullscreen(false), so the saved orientation overrides the portrait lock
        // set there.
        activity.setRequestedOrientation(originalOrientation);
    }


    /**
     * Black full-screen container for the custom view; it consumes every touch event.
     */
    private static class FullscreenHolder extends FrameLayout {

        private String tag = "FullscreenHolder";

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            Log.d(tag, "onTouchEvent");
            // Returning true consumes every touch, so none reaches the views under the overlay.
            return true;
        }
    }
}
