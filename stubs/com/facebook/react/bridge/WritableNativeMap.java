// Stand-in for React Native's WritableNativeMap: a map kept on the Java side; it prints as its entries.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> mEntries = new LinkedHashMap<>();

    @Override
    public String getString(String name) {
        return (String) mEntries.get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        // A missing key fails here by unboxing null into a NullPointerException, whereas React
        // Native throws NoSuchKeyException.
        return (Boolean) mEntries.get(name);
    }

    @Override
    public void putString(String key, String value) {
        mEntries.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mEntries.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mEntries.put(key, value);
    }

    @Override
    public String toString() {
        return mEntries.toString();
    }
}
