// Stand-in for React Native's WritableNativeArray: an array kept on the Java side; it prints as its items.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> mItems = new ArrayList<>();

    @Override
    public void pushString(String value) {
        mItems.add(value);
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public String getString(int index) {
        return (String) mItems.get(index);
    }

    @Override
    public String toString() {
        return mItems.toString();
    }
}
