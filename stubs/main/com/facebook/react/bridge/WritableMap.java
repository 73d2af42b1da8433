// Stand-in for React Native's WritableMap: a JS object built by native code (a plain Java map here).
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);
}
