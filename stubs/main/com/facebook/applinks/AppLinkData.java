// Stand-in for the Facebook SDK's AppLinkData: this install's deferred app link. There is no attribution
// server: the link is the one that the host hands in (setDeferredAppLink), reported on a background thread.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    private static volatile Uri deferredAppLink;
    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    /** The deferred link that later fetches report; null for none. */
    public static void setDeferredAppLink(Uri link) {
        deferredAppLink = link;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    /**
     * The context is not used here, while the Facebook SDK uses it to find the app ID for its
     * request.
     */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        Uri link = deferredAppLink;
        new Thread(() -> handler.onDeferredAppLinkDataFetched(link == null ? null : new AppLinkData(link)), "AppLinkData").start();
    }
}
