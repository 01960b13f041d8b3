// Stand-in for React Native's ReadableMap: a map handed in from JavaScript.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    boolean getBoolean(String name);
}
