// Stand-in for React Native's DeviceEventManagerModule: its RCTDeviceEventEmitter is JS's side of
// device events, recording and logging each event that native code emits, in order.
package com.facebook.react.modules.core;

import android.util.Log;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {}

    public static class RCTDeviceEventEmitter {
        private final List<Map.Entry<String, Object>> events = new CopyOnWriteArrayList<>();

        public void emit(String eventName, Object data) {
            events.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
            Log.i("ReactNativeJS", "event " + eventName + " " + data);
        }

        /** Every event emitted so far, oldest first: name and data. */
        public List<Map.Entry<String, Object>> getEvents() {
            return events;
        }
    }
}
