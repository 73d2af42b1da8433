// Stand-in for React Native's ReadableArray: a JS array handed to native code (a plain Java list here).
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);

    double getDouble(int index);

    ReadableMap getMap(int index);

    ReadableType getType(int index);
}
