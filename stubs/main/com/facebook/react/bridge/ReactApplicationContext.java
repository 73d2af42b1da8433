// Stand-in for React Native's ReactApplicationContext: the application context with the react
// instance's modules, the current activity, host lifecycle listeners and the JS modules ("JS" here
// records what it is handed).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final List<NativeModule> modules = new CopyOnWriteArrayList<>();
    private final List<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = new DeviceEventManagerModule.RCTDeviceEventEmitter();
    private volatile Activity currentActivity;
    private volatile boolean active;
    private volatile Bundle launchOptions;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    /** Starts the react instance: each package's modules are created once and registered here. */
    public void initializeWithPackages(List<ReactPackage> packages) {
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(this)) {
                modules.add(module);
                Log.i("ReactNative", "module " + module.getName());
            }
        }
        active = true;
    }

    public boolean hasActiveReactInstance() {
        return active;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : modules) if (moduleClass.isInstance(module)) return moduleClass.cast(module);
        return null;
    }

    /** The JS module of that type; the device event emitter is the one JS module here. */
    public <T> T getJSModule(Class<T> jsInterface) {
        // Any other interface throws ClassCastException here, while React Native gives a proxy for
        // any JS module.
        return jsInterface.cast(eventEmitter);
    }

    /** JS runs the app with these launch options; they are recorded and logged. */
    public void runApplication(Bundle launchOptions) {
        this.launchOptions = launchOptions;
        Log.i("ReactNativeJS", "runApplication " + launchOptions);
    }

    /** The launch options of the app's last run, or null before it runs. */
    public Bundle getLaunchOptions() {
        return launchOptions;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // A listener added while the host is resumed gets no call until the next resume, while
        // React Native calls its onHostResume at once.
        listeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : listeners) listener.onHostResume();
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : listeners) listener.onHostPause();
    }

    public void onHostDestroy() {
        currentActivity = null;
        for (LifecycleEventListener listener : listeners) listener.onHostDestroy();
    }
}
