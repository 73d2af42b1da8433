// Stand-in for React Native's ReactNativeHost: the app's packages and JS bundle settings.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
    /**
     * The application is dropped here, while React Native keeps it for getApplication.
     */
    protected ReactNativeHost(Application application) {}

    public abstract List<ReactPackage> getPackages();

    /** A JS bundle file to load instead of the bundled asset; none by default. */
    public String getJSBundleFile() {
        return null;
    }

    public String getJSMainModuleName() {
        return "index.android";
    }
}
