// Stand-in for React Native's ReactHostImpl: builds the react context from the delegate's packages
// and hands the activity's lifecycle to it. There is no JS engine: the bundle is only named.
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.fabric.ComponentFactory;

public class ReactHostImpl implements ReactHost {
    private final Context context;
    private final ReactHostDelegate delegate;
    private volatile ReactApplicationContext reactContext;

    public ReactHostImpl(Context context, ReactHostDelegate delegate, ComponentFactory componentFactory,
            boolean allowPackagerServerAccess, boolean useDevSupport) {
        // The component factory and both flags are ignored here.
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    /** Starts the react instance (once). */
    private synchronized void start() {
        if (reactContext != null) return;
        Log.i("ReactNative", "loads JS bundle " + delegate.getJsBundleLoader().getSourceUrl());
        ReactApplicationContext created = new ReactApplicationContext(context);
        created.initializeWithPackages(delegate.getReactPackages());
        reactContext = created;
    }

    @Override
    public void runApplication(Bundle launchOptions) {
        start();
        reactContext.runApplication(launchOptions);
    }

    @Override
    public void onHostResume(Activity activity) {
        // A resume before the instance starts is dropped here, while React Native's ReactHostImpl
        // records the activity and applies it once the instance starts.
        if (reactContext != null) reactContext.onHostResume(activity);
    }

    @Override
    public void onHostPause(Activity activity) {
        if (reactContext != null) reactContext.onHostPause();
    }

    /** Only the current activity's destruction reaches the listeners, not that of one it replaced. */
    @Override
    public void onHostDestroy(Activity activity) {
        if (reactContext != null && reactContext.getCurrentActivity() == activity) reactContext.onHostDestroy();
    }
}
