/*
 * Checks the daily reminder that opening TopActivity schedules: a repeating alarm at ten in the
 * morning local time, whose broadcast posts a notification leading to StartActivity only once the
 * saved last-open day is an old one. The test shifts the JVM's default time zone so that local
 * time is already past the alarm, and tearDown puts the zone back.
 */
package com.sytenia.whatscrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.sytenia.whatscrop.other.BitmapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DailyNotificationTest {

    /**
     * The default zone as it was before the test, restored after it because TimeZone.setDefault
     * changes the zone for the whole JVM and later tests would see the shifted one.
     */
    final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void dailyAlarmRemindsOnlyWhenTheAppWasNotOpenedToday() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A time zone where it is now past five in the afternoon, after the alarm's time today.
        int utcHour = LocalTime.now(ZoneOffset.UTC).getHour();
        // The offset (17 − utcHour + 36) % 24 − 12 stays within −12 to +11 hours and makes the
        // local hour 17; for utcHour 3 it is 50 % 24 − 12 = −10, and 3 − 10 = −7, which is 17 on
        // the previous day.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((17 - utcHour + 36) % 24 - 12)));
        Robolectric.buildActivity(TopActivity.class).setup();
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(10 * 60, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // Local time is already past ten, so the trigger must be tomorrow's ten rather than a
        // moment in the past.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Right after the activity was opened, firing the alarm is asserted to post no
        // notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());

        // Saving an old day string as the last notification day makes the next firing treat the
        // app as not opened today, so one notification is posted.
        BitmapActivity.saveNotification("01-01-2000");
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(StartActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
