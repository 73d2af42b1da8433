// Stand-in for React Native's JSBundleLoader: names the JS bundle the host loads (no JS engine runs
// here, so the host only records it).
package com.facebook.react.bridge;

import android.content.Context;

public final class JSBundleLoader {
    private final String sourceUrl;

    private JSBundleLoader(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /**
     * The context and the synchronous flag are ignored, and no asset is read.
     */
    public static JSBundleLoader createAssetLoader(Context context, String assetUrl, boolean loadSynchronously) {
        return new JSBundleLoader(assetUrl);
    }

    public static JSBundleLoader createFileLoader(String fileName) {
        return new JSBundleLoader(fileName);
    }

    public String getSourceUrl() {
        return sourceUrl;
    }
}
