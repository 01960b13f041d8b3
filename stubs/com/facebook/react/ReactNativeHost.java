// Stand-in for React Native's ReactNativeHost: it builds the React context for the activity and
// creates every package's native modules and view managers, as the real bridge does at start.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactApplicationContext mCurrentReactContext;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    protected abstract List<ReactPackage> getPackages();

    public ReactApplicationContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /**
     * Builds a new context synchronously on each call and registers every package's modules and
     * views at once; React Native's host instead hands this to its ReactInstanceManager, which
     * creates the context in the background.
     */
    ReactApplicationContext createReactContext(Activity activity) {
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
        reactContext.setCurrentActivity(activity);
        for (ReactPackage reactPackage : getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.registerNativeModule(module);
            }
            for (ViewManager viewManager : reactPackage.createViewManagers(reactContext)) {
                reactContext.registerViewManager(viewManager);
            }
        }
        mCurrentReactContext = reactContext;
        return reactContext;
    }
}
