// Stand-in for Lottie's LottieAnimationView: loads the animation JSON from a URL off the main thread and
// plays it for its length (frames op - ip at fr per second), reporting a failed load or the end.
package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public class LottieAnimationView extends ImageView {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private LottieListener<Throwable> failureListener;
    private boolean loaded;
    private boolean playRequested;

    public LottieAnimationView(Context context) { super(context); }

    public void setRepeatCount(int count) { animator.setRepeatCount(count); }

    public int getRepeatCount() { return animator.getRepeatCount(); }

    public void setFailureListener(LottieListener<Throwable> listener) { failureListener = listener; }

    public void addAnimatorListener(Animator.AnimatorListener listener) { animator.addListener(listener); }

    /**
     * Only the duration is read from the JSON and nothing is drawn, unlike Lottie, which renders
     * the composition.
     */
    public void setAnimationFromUrl(String url) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                double seconds = (json.getDouble("op") - json.optDouble("ip", 0)) / json.getDouble("fr");
                main.post(() -> {
                    animator.setDuration((long) (seconds * 1000));
                    loaded = true;
                    if (playRequested) animator.start();
                });
            } catch (Exception e) {
                // With no failure listener the error is dropped here, while Lottie's default
                // listener throws on errors other than network ones.
                main.post(() -> { if (failureListener != null) failureListener.onResult(e); });
            }
        }, "lottie-load").start();
    }

    public void playAnimation() {
        playRequested = true;
        if (loaded) animator.start();
    }
}
