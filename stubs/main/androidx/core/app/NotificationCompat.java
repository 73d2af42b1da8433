// Stand-in for androidx.core's NotificationCompat: hands on to the framework's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class NotificationCompat {
    public static final int PRIORITY_HIGH = 1;

    public static class Builder {
        private final Notification.Builder builder;

        /**
         * Needs API 26 for the channel constructor, whereas androidx also works on older versions.
         */
        public Builder(Context context, String channelId) { builder = new Notification.Builder(context, channelId); }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }
        @SuppressWarnings("deprecation")
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) { builder.addAction(icon, title, intent); return this; }
        /**
         * A null style throws NullPointerException here, unlike androidx, where null clears the
         * style.
         */
        public Builder setStyle(Style style) { builder.setStyle(style.platform()); return this; }
        public Builder setCustomContentView(RemoteViews views) { builder.setCustomContentView(views); return this; }
        public Builder setUsesChronometer(boolean b) { builder.setUsesChronometer(b); return this; }
        public Builder setChronometerCountDown(boolean b) { builder.setChronometerCountDown(b); return this; }
        public Builder setWhen(long when) { builder.setWhen(when); return this; }
        public Builder setShowWhen(boolean show) { builder.setShowWhen(show); return this; }
        public Builder setTimeoutAfter(long ms) { builder.setTimeoutAfter(ms); return this; }
        public Notification build() { return builder.build(); }
    }

    public abstract static class Style {
        abstract Notification.Style platform();
    }

    public static class DecoratedCustomViewStyle extends Style {
        @Override Notification.Style platform() { return new Notification.DecoratedCustomViewStyle(); }
    }

    public static class BigPictureStyle extends Style {
        private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();
        public BigPictureStyle bigPicture(Bitmap b) { style.bigPicture(b); return this; }
        public BigPictureStyle setSummaryText(CharSequence text) { style.setSummaryText(text); return this; }
        @Override Notification.Style platform() { return style; }
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();
        public BigTextStyle bigText(CharSequence text) { style.bigText(text); return this; }
        @Override Notification.Style platform() { return style; }
    }
}
