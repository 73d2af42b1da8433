// Stand-in for androidx core's ShortcutManagerCompat (obfuscated as T0.v_2): publishes the app's dynamic
// shortcuts through the framework's ShortcutManager.
package T0;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import java.util.ArrayList;
import java.util.List;

public final class v_2 {
    private v_2() {}

    /** Sets the dynamic shortcuts to these. */
    public static boolean a(Context context, List<q_2> shortcuts) {
        List<ShortcutInfo> infos = new ArrayList<>();
        for (q_2 shortcut : shortcuts) infos.add(shortcut.info);
        return context.getSystemService(ShortcutManager.class).setDynamicShortcuts(infos);
    }
}
