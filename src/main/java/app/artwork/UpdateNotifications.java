/*
 * Creates the "update" notification channel and builders that post to it; both use the same
 * channel id.
 */
package app.artwork;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

// Builders for the "update" notification channel.
public abstract class UpdateNotifications {

    public static NotificationChannel newUpdateChannel(String name) {
        // Default importance.
        return new NotificationChannel("update", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder newUpdateBuilder(Context context) {
        return new Notification.Builder(context, "update");
    }

    // Does nothing.
    public static void setupChannels() {

    }
}
