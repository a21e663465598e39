/*
 * Stores the push registration id and sets local notifications as RTC_WAKEUP alarms that fire
 * RBLocalNotificationReceiver. A counter in the default shared preferences hands out request
 * codes, and each user id has a string set of its codes, so unscheduleLocalNotifications can
 * rebuild and cancel every PendingIntent for that user. Both scheduling methods are synchronized,
 * so reading the counter and set and writing them back happen as one step.
 */
package it.galsatia.redbitsdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Push registration and local notifications. Each local notification is an alarm with its own
 * request code; the codes are kept per user in the app's preferences, so a user's alarms can be
 * cancelled together.
 */
public class RBPushManager {

    public static final String PROPERTY_REG_ID = "rb_push_registration_id";
    private static final String PROPERTY_NEXT_NOTIFICATION_ID = "rb_next_notification_id";
    /**
     * The user id is appended, so user "a" keeps its codes under rb_notifications_a.
     */
    private static final String PROPERTY_USER_NOTIFICATIONS = "rb_notifications_";

    private static RBPushManager mInstance = null;

    private final Context context;

    private RBPushManager(IRedBitActivity redBitActivity) {
        // Keeps the application context, so the singleton holds no reference to the activity.
        context = redBitActivity.getActivity().getApplicationContext();
    }

    public static RBPushManager getInstance(IRedBitActivity redBitActivity) {
        if (null == mInstance) {
            synchronized (RBPushManager.class) {
                if (null == mInstance) { mInstance = new RBPushManager(redBitActivity); }
            }
        }
        return mInstance;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void registerForPushNotifications() {
        String regId = GoogleCloudMessaging.getInstance(context).register();
        // commit writes synchronously, so the id is stored when this returns.
        preferences().edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    public void deregisterForPushNotifications() {
        GoogleCloudMessaging.getInstance(context).unregister();
        preferences().edit().remove(PROPERTY_REG_ID).commit();
    }

    private PendingIntent notificationIntent(int id, String message) {
        Intent intent = new Intent(context, RBLocalNotificationReceiver.class)
                .putExtra(RBLocalNotificationReceiver.EXTRA_MESSAGE, message)
                .putExtra(RBLocalNotificationReceiver.EXTRA_ID, id);
        // The request code is the notification id; FLAG_UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent with that code. Extras play no part in matching, which is why
        // cancelling can pass a null message and still hit the scheduled alarm.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public synchronized void scheduleLocalNotification(String message, Date date, String userId) {
        SharedPreferences settings = preferences();
        // Starts at 0 and only grows; ids are not reused after a cancel.
        int id = settings.getInt(PROPERTY_NEXT_NOTIFICATION_ID, 0);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> ids = new HashSet<String>(settings.getStringSet(PROPERTY_USER_NOTIFICATIONS + userId, new HashSet<String>()));
        // Example: counter 3 and user set {"1"} store counter 4 and set {"1","3"}, then set alarm
        // 3.
        ids.add(Integer.toString(id));
        settings.edit()
                .putInt(PROPERTY_NEXT_NOTIFICATION_ID, id + 1)
                .putStringSet(PROPERTY_USER_NOTIFICATIONS + userId, ids)
                .commit();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), notificationIntent(id, message));
    }

    public synchronized void unscheduleLocalNotifications(String userId) {
        SharedPreferences settings = preferences();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String id : settings.getStringSet(PROPERTY_USER_NOTIFICATIONS + userId, new HashSet<String>())) {
            alarmManager.cancel(notificationIntent(Integer.parseInt(id), null));
        }
        // Ids of alarms that already fired stay in the set until this removal.
        settings.edit().remove(PROPERTY_USER_NOTIFICATIONS + userId).commit();
    }
}
