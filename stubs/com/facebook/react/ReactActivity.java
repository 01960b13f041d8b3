// Stand-in for React Native's ReactActivity: sets a root view, has the host build the React
// context, and forwards the activity's lifecycle, results and new intents to the context.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {
    private ReactApplicationContext mReactContext;

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the root view that the JavaScript side would render getMainComponentName() into
        setContentView(new FrameLayout(this));
        mReactContext = ((ReactApplication) getApplication()).getReactNativeHost().createReactContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReactContext.onHostResume(this);
    }

    @Override
    protected void onPause() {
        mReactContext.onHostPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mReactContext.onHostDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mReactContext.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mReactContext.onNewIntent(this, intent);
    }
}
