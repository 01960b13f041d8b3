/*
 * Registers the image picker as a separate React Native module package with no view managers, so a
 * host can add it apart from the other native modules.
 */
package com.lansabex.fdp.rn.camera;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lansabex.fdp.rn.plugin.imagepicker.modules.FDPImagePickerModule;

import java.util.Collections;
import java.util.List;

/**
 * 이미지 피커(카메라) Native 기능 모듈 패키지
 */
public class CameraPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list is immutable and holds one new picker. The NativeModule type argument keeps the
        // return type List<NativeModule>.
        return Collections.<NativeModule>singletonList(new FDPImagePickerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
