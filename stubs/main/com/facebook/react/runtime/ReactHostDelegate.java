// Stand-in for React Native's ReactHostDelegate: what a ReactHost loads (the JS bundle and the packages).
package com.facebook.react.runtime;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import java.util.List;

public interface ReactHostDelegate {
    JSBundleLoader getJsBundleLoader();

    List<ReactPackage> getReactPackages();
}
