// Stand-in for androidx core's ShortcutManagerCompat: publishes the app's dynamic shortcuts through the
// framework's ShortcutManager.
package androidx.core.content.pm;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import java.util.ArrayList;
import java.util.List;

public final class ShortcutManagerCompat {
    private ShortcutManagerCompat() {}

    /** Sets the dynamic shortcuts to these. */
    public static boolean setDynamicShortcuts(Context context, List<ShortcutInfoCompat> shortcuts) {
        List<ShortcutInfo> infos = new ArrayList<>();
        for (ShortcutInfoCompat shortcut : shortcuts) infos.add(shortcut.info);
        return context.getSystemService(ShortcutManager.class).setDynamicShortcuts(infos);
    }
}
