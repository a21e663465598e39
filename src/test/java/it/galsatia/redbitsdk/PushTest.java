/*
 * Checks push registration and local notifications through the proxy. The registration token is
 * kept in the default shared preferences and removed on deregistration. Each local notification
 * becomes an alarm that can be cancelled per user and posts its text when fired.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushTest extends EngineTestCase {

    @Test
    public void registerKeepsATokenAndDeregisterRemovesIt() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        proxy().registerForPushNotifications();
        // The messaging stub hands out a random UUID, so the test checks only that the token is
        // not empty.
        assertFalse(settings.getString(RBPushManager.PROPERTY_REG_ID, "").isEmpty());

        proxy().deregisterForPushNotifications();
        assertFalse(settings.contains(RBPushManager.PROPERTY_REG_ID));
    }

    @Test
    public void localNotificationsAreAlarmsPerUserThatPostTheMessage() throws Exception {
        proxy().scheduleLocalNotification("first", 2000000000, "anna");
        proxy().scheduleLocalNotification("second", 2000003600, "anna");
        proxy().scheduleLocalNotification("third", 2000007200, "bruno");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(3, alarms.getScheduledAlarms().size());

        proxy().unscheduleLocalNotifications("anna");
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        // Times are given in seconds and scheduled in milliseconds: 2000007200 becomes
        // 2000007200000.
        assertEquals(2000007200000L, left.get(0).getTriggerAtMs());

        // Sending the alarm's PendingIntent plays the alarm firing; idle() then runs the work it
        // queued on the main looper.
        left.get(0).operation.send();
        idle();
        List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("third", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
