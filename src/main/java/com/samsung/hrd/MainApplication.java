/*
 * Supplies the single React Native host for the app. The host turns developer support on only when
 * BuildConfig.DEBUG is set, loads the JavaScript bundle entry "index", and registers the native
 * module packages that the JavaScript side can call, among them MainReactPackage with the core
 * modules and the app's own FDP and SEP packages. The host is built once with the application
 * object and handed out through getReactNativeHost.
 */
package com.samsung.hrd;

import android.app.Application;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.github.yamill.orientation.OrientationPackage;
import com.mackentoch.beaconsandroid.BeaconsAndroidPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.samsung.hrd.fdp.plugin.FDPAppSettingPackage;
import com.samsung.hrd.fdp.webview.FDPCustomWebViewPackage;
import com.samsung.hrd.fdp.webviewformulcam.FDPReactPackage;
import com.samsung.hrd.fdp.webviewformulcam.SEPReactPackage;
import com.lansabex.fdp.rn.FDPPackage;
import com.lansabex.fdp.rn.camera.CameraPackage;
import com.lansabex.fdp.rn.fcm.FDPMessagingPackage;

import de.patwoz.rn.bluetoothstatemanager.RNBluetoothStateManagerPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Created once per application instance, so every caller of getReactNativeHost shares this
     * host.
     */
    private final ReactNativeHost mReactNativeHost =
            new ReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    // DEBUG is false here, so the packager connection and dev menu are off.
                    return BuildConfig.DEBUG;
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }
                @Override
                protected List<ReactPackage> getPackages() {
                    // Each call returns a fixed-size list of new package instances; a package
                    // missing from it cannot be reached from JavaScript.
                    return Arrays.<ReactPackage> asList(
                            new MainReactPackage(),
                            new RNBluetoothStateManagerPackage(),
                            new BeaconsAndroidPackage(),
                            new CameraPackage(),
                            new RNFetchBlobPackage(),
                            new OrientationPackage(),
                            new FDPPackage(),
                            new VectorIconsPackage(),
                            new FDPMessagingPackage(),
                            new RNCWebViewPackage(),
                            new FDPCustomWebViewPackage(),
                            new FDPReactPackage(),
                            new SEPReactPackage(),
                            new FDPAppSettingPackage()
                    );
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        // No setup beyond the framework's; React Native starts when the host is first used.
        super.onCreate();
    }
}
