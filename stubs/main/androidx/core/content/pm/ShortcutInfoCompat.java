// Stand-in for androidx core's ShortcutInfoCompat and its Builder: a shortcut, built into the framework's
// ShortcutInfo.
package androidx.core.content.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import androidx.core.graphics.drawable.IconCompat;

public class ShortcutInfoCompat {
    final ShortcutInfo info;

    ShortcutInfoCompat(ShortcutInfo info) {
        this.info = info;
    }

    public static class Builder {
        private final Context context;
        private final ShortcutInfo.Builder builder;

        public Builder(Context context, String id) {
            this.context = context;
            this.builder = new ShortcutInfo.Builder(context, id);
        }

        public Builder setShortLabel(CharSequence label) {
            builder.setShortLabel(label);
            return this;
        }

        public Builder setLongLabel(CharSequence label) {
            builder.setLongLabel(label);
            return this;
        }

        public Builder setIcon(IconCompat icon) {
            builder.setIcon(icon.toIcon(context));
            return this;
        }

        /** The intent the shortcut launches. */
        public Builder setIntent(Intent intent) {
            builder.setIntent(intent);
            return this;
        }

        /**
         * Unlike androidx, build itself does not check that a label and an intent were set.
         */
        public ShortcutInfoCompat build() {
            return new ShortcutInfoCompat(builder.build());
        }
    }
}
