/*
 * Builds and posts a notification from the extras RBPushManager puts on its alarm intent.
 */
package it.galsatia.redbitsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.tinygames.uptap.R;

/**
 * Posts a local notification when its alarm fires; a tap on it opens the game.
 */
public class RBLocalNotificationReceiver extends BroadcastReceiver {

    /**
     * Extra keys shared with RBPushManager.notificationIntent; both sides must use these constants
     * for the message and id to arrive.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ID = "id";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every notification opens the game through request code 0 and the same intent, so they
        // all share one PendingIntent.
        Intent game = new Intent(context, RedBitActivity.class);
        // The title is always the app name and only the text comes from the alarm. The alarm's id
        // becomes the notification id, so alarms with different ids show as separate
        // notifications, and a missing id falls back to 0.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setContentIntent(PendingIntent.getActivity(context, 0, game, 0))
                .setAutoCancel(true)
                .getNotification();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(intent.getIntExtra(EXTRA_ID, 0), notification);
    }
}
