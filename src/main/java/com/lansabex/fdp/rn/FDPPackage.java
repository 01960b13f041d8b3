/*
 * Builds the app's native modules for React Native. The host registers this package, and React
 * Native calls createNativeModules with an application context, which each module receives at
 * construction. The package supplies no view managers.
 */
package com.lansabex.fdp.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lansabex.fdp.rn.plugin.filepicker.modules.FDPFilePickerModule;
import com.lansabex.fdp.rn.plugin.info.modules.FDPAppInfoModule;
import com.lansabex.fdp.rn.plugin.info.modules.FDPDeviceInfoModules;
import com.lansabex.fdp.rn.plugin.log.modules.FDPLogModule;
import com.lansabex.fdp.rn.plugin.log.modules.FDPReportModule;
import com.lansabex.fdp.rn.plugin.orientation.modules.FDPOrientationModule;
import com.lansabex.fdp.rn.plugin.softkey.modules.FDPSoftKeyModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * FDP Native 기능 모듈 패키지
 */
public class FDPPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list over seven new modules that share one context. The
        // explicit NativeModule type argument makes the list match the declared return type.
        return Arrays.<NativeModule>asList(
                new FDPFilePickerModule(reactContext),
                new FDPAppInfoModule(reactContext),
                new FDPDeviceInfoModules(reactContext),
                new FDPLogModule(reactContext),
                new FDPReportModule(reactContext),
                new FDPOrientationModule(reactContext),
                new FDPSoftKeyModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The list is empty and immutable, so no views come from this package.
        return Collections.emptyList();
    }
}
