// Stand-in for React Native's Arguments: makes JS maps and arrays (plain Java maps and lists here).
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** Copies the map; nested maps and lists become JS maps and arrays too. */
    public static WritableMap makeNativeMap(Map<String, Object> map) {
        JavaOnlyMap result = new JavaOnlyMap();
        if (map != null) for (Map.Entry<String, Object> entry : map.entrySet()) result.put(entry.getKey(), nativeValue(entry.getValue()));
        return result;
    }

    public static WritableArray makeNativeArray(List<?> list) {
        JavaOnlyArray result = new JavaOnlyArray();
        if (list != null) for (Object value : list) result.add(nativeValue(value));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object nativeValue(Object value) {
        if (value instanceof Map && !(value instanceof ReadableMap)) return makeNativeMap((Map<String, Object>) value);
        if (value instanceof List && !(value instanceof ReadableArray)) return makeNativeArray((List<?>) value);
        // Other values pass unchanged here, while React Native widens Long, Float, Short and Byte
        // to Double, converts object arrays and rejects unsupported types.
        return value;
    }
}
