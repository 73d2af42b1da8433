// Stand-in for React Native's JavaOnlyMap: a WritableMap that is a plain insertion-ordered Java map.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * It is itself a Map, unlike React Native's JavaOnlyMap, which wraps one.
 */
public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) get(name)).doubleValue();
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) get(name);
    }

    @Override
    public ReadableType getType(String name) {
        return ReadableType.of(get(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(this);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        // Stored as an Integer here, while React Native's JavaOnlyMap stores ints as Double.
        put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, value);
    }
}
