package compat;

import android.app.NotificationChannel;

/**
 * Creates the notification channels that the app configures before registering them.
 */
public final class NotificationChannelFactory {
    private NotificationChannelFactory() {
    }

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
