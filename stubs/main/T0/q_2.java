// Stand-in for androidx core's ShortcutInfoCompat and its Builder (obfuscated as T0.q_2 and T0.q_2.b_2):
// a shortcut, built into the framework's ShortcutInfo.
package T0;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import androidx.core.graphics.drawable.IconCompat;

public class q_2 {
    final ShortcutInfo info;

    q_2(ShortcutInfo info) {
        this.info = info;
    }

    public static class b_2 {
        private final Context context;
        private final ShortcutInfo.Builder builder;

        public b_2(Context context, String id) {
            this.context = context;
            this.builder = new ShortcutInfo.Builder(context, id);
        }

        /** Short label. */
        public b_2 f(CharSequence label) {
            builder.setShortLabel(label);
            return this;
        }

        /** Long label. */
        public b_2 e(CharSequence label) {
            builder.setLongLabel(label);
            return this;
        }

        /** Icon. */
        public b_2 b(IconCompat icon) {
            builder.setIcon(icon.toIcon(context));
            return this;
        }

        /** The intent the shortcut launches. */
        public b_2 c(Intent intent) {
            builder.setIntent(intent);
            return this;
        }

        /** Builds the shortcut. */
        public q_2 a() {
            return new q_2(builder.build());
        }
    }
}
