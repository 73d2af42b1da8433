// Stand-in for androidx.core's WindowInsetsControllerCompat: hands on to the framework's WindowInsetsController.
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public class WindowInsetsControllerCompat {
    private static final int LIGHT = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
    private final WindowInsetsController controller;

    /**
     * Needs API 30, unlike androidx.
     */
    public WindowInsetsControllerCompat(Window window, View view) { controller = window.getInsetsController(); }

    public boolean isAppearanceLightStatusBars() { return (controller.getSystemBarsAppearance() & LIGHT) != 0; }

    public void setAppearanceLightStatusBars(boolean light) { controller.setSystemBarsAppearance(light ? LIGHT : 0, LIGHT); }
}
