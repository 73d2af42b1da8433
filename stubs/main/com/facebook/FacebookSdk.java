// Stand-in for the Facebook SDK's FacebookSdk: initialization only; it keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {}

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** The application it was initialized with, else null. */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
