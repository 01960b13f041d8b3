// Stand-in for React Native's ReactApplication (its runtime is Android-native only): the application that owns the host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
