/*
 * Registers three notification channels on Android 8.0 and later, each using its string resource
 * as both id and visible name: a low-importance silent channel, a high-importance message channel
 * with vibration, and a low-importance transcribe channel.
 */
package com.smart.irecorder.view.notifycation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.smart.irecorder.R;

public class NotificationChannels {

    /**
     * 创建通知渠道列表
     */
    public static void createAllNotificationChannels(Context context) {
        // Channels exist only from API 26, so older versions skip all of this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without the service, no channel is created and the method returns quietly.
            if (notificationManager == null) {
                return;
            }
            // Re-creating an existing id keeps the user's settings, so this can run at every app
            // start.
            NotificationChannel notifyChannel = new NotificationChannel(context.getString(R.string.notify_id_silent), context.getString(R.string.notify_id_silent), NotificationManager.IMPORTANCE_LOW);
            notifyChannel.enableVibration(false);
            notifyChannel.enableLights(false);
            notificationManager.createNotificationChannel(notifyChannel);

            NotificationChannel signMessageChannel = new NotificationChannel(context.getString(R.string.notify_id_message), context.getString(R.string.notify_id_message), NotificationManager.IMPORTANCE_HIGH);
            signMessageChannel.enableVibration(true);
            signMessageChannel.enableLights(false);
            notificationManager.createNotificationChannel(signMessageChannel);

            NotificationChannel transcribeChannel = new NotificationChannel(context.getString(R.string.notify_id_transcribe), context.getString(R.string.notify_id_transcribe), NotificationManager.IMPORTANCE_LOW);
            transcribeChannel.enableVibration(false);
            transcribeChannel.enableLights(false);
            notificationManager.createNotificationChannel(transcribeChannel);
        }
    }
}
