// Stand-in for androidx.core.app.NotificationCompat (androidx.core is not served here): the Builder members
// MobileVpnService calls, building on the framework's own Notification.Builder as the real one does.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {
    public static final int PRIORITY_LOW = -1;
    public static final String CATEGORY_SERVICE = "service";

    private NotificationCompat() {
    }

    public static final class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // The framework's Notification.Builder(Context, String) exists only from API 26,
            // whereas AndroidX's Builder also works below API 26 and ignores the channel there.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        // Channels carry the importance from API 26; the priority still applies below it.
        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
