// Stand-in for Glide: loads an image URL into an ImageView off the main thread.
package com.bumptech.glide;

import android.content.Context;

public final class Glide {
    private Glide() {}

    /**
     * The context is ignored here, while Glide ties the manager to that context's lifecycle.
     */
    public static RequestManager with(Context context) { return new RequestManager(); }
}
