// Stand-in for React Native's WritableArray: a JS array built by native code (a plain Java list here).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);

    void pushMap(ReadableMap map);
}
