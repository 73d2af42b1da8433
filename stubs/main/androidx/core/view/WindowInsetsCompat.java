// Stand-in for androidx.core's WindowInsetsCompat: wraps the framework's WindowInsets.
package androidx.core.view;

import android.graphics.Insets;
import android.view.WindowInsets;

public class WindowInsetsCompat {
    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) { this.insets = insets; }

    /**
     * Returns android.graphics.Insets, not androidx's own Insets type.
     */
    public Insets getInsets(int typeMask) { return insets.getInsets(typeMask); }

    public WindowInsets toWindowInsets() { return insets; }

    public static final class Type {
        private Type() {}
        public static int systemBars() { return WindowInsets.Type.systemBars(); }
        public static int systemGestures() { return WindowInsets.Type.systemGestures(); }
    }
}
