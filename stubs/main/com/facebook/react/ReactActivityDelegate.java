// Stand-in for React Native's ReactActivityDelegate: runs the app on the application's ReactHost
// with the activity's launch options, and hands the activity's lifecycle to the host.
package com.facebook.react;

import android.os.Bundle;

public class ReactActivityDelegate {
    private final ReactActivity activity;
    private final String mainComponentName;
    private boolean appLoaded;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected Bundle getLaunchOptions() {
        return null;
    }

    protected ReactHost getReactHost() {
        return ((ReactApplication) activity.getApplication()).getReactHost();
    }

    /** The app runs once per activity, when it first starts. */
    void onStart() {
        if (appLoaded || mainComponentName == null) return;
        appLoaded = true;
        // No root view is made or set as the activity's content here, unlike React Native's
        // delegate.
        getReactHost().runApplication(getLaunchOptions());
    }

    void onResume() {
        getReactHost().onHostResume(activity);
    }

    void onPause() {
        getReactHost().onHostPause(activity);
    }

    void onDestroy() {
        getReactHost().onHostDestroy(activity);
    }
}
