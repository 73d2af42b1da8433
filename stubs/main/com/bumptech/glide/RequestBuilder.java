// Stand-in for Glide's RequestBuilder: fetches and decodes the URL on a worker thread, then sets the bitmap.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import java.io.InputStream;
import java.net.URL;

public class RequestBuilder {
    private final String url;
    private boolean centerCrop;

    RequestBuilder(String url) { this.url = url; }

    public RequestBuilder centerCrop() { centerCrop = true; return this; }

    public void into(ImageView view) {
        if (centerCrop) view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // There is no cache, and an earlier load into the same view is not cancelled as in Glide,
        // so whichever load finishes last wins.
        new Thread(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
            Bitmap result = bitmap;
            if (result != null) view.post(() -> view.setImageBitmap(result));
        }, "glide-load").start();
    }
}
