// Stand-in for React Native's JavaOnlyArray: a WritableArray that is a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Unlike React Native's, it is itself a list, open to any element.
 */
public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    @Override
    public String getString(int index) {
        return (String) get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) get(index)).doubleValue();
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return ReadableType.of(get(index));
    }

    @Override
    public void pushString(String value) {
        add(value);
    }

    @Override
    public void pushMap(ReadableMap map) {
        add(map);
    }
}
