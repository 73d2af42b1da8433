// Stand-in for React Native's ReadableType: the JS type of a map or array value.
package com.facebook.react.bridge;

import java.util.List;

public enum ReadableType {
    Null, Boolean, Number, String, Map, Array;

    static ReadableType of(Object value) {
        if (value == null) return Null;
        if (value instanceof java.lang.Boolean) return Boolean;
        if (value instanceof java.lang.Number) return Number;
        if (value instanceof CharSequence) return String;
        if (value instanceof java.util.Map) return Map;
        if (value instanceof List) return Array;
        throw new IllegalArgumentException("No JS type for " + value.getClass().getName());
    }
}
