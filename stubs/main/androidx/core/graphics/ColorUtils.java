// Stand-in for androidx.core's ColorUtils: relative luminance from the framework's Color.
package androidx.core.graphics;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {}

    public static double calculateLuminance(int color) { return Color.luminance(color); }
}
