// Stand-in for React Native's ReactHost: runs the app's react instance and passes it the host's lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.react.bridge.ReactApplicationContext;

/**
 * React Native's ReactHost has no runApplication; apps run through surfaces it creates.
 */
public interface ReactHost {
    /** The react context once the instance has started, else null. */
    ReactApplicationContext getCurrentReactContext();

    /** Starts the instance if needed and runs the app with these launch options. */
    void runApplication(Bundle launchOptions);

    void onHostResume(Activity activity);

    void onHostPause(Activity activity);

    void onHostDestroy(Activity activity);
}
