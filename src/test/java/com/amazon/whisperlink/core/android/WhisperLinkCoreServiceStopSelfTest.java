/*
 * Starts the core and reads the repeating alarm it schedules: a daily interval whose trigger falls
 * at hour 4 of local time. The test fires the alarm's PendingIntent twice. It expects the process
 * to survive the first firing, to be killed on the second, and no alarm to remain scheduled
 * afterwards.
 */
package com.amazon.whisperlink.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WhisperLinkCoreServiceStopSelfTest {

    @Test
    public void theDailyAlarmStopsTheCoreFromItsSecondRingOn() throws Exception {
        CoreTestSupport.startCore();
        ShadowAlarmManager alarms = shadowOf(CoreTestSupport.context().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar ring = Calendar.getInstance();
        ring.setTimeInMillis(alarm.getTriggerAtMs());
        // The hour is read in the default time zone through Calendar, so the alarm is placed at
        // 04:00 local time.
        assertEquals(4, ring.get(Calendar.HOUR_OF_DAY));

        // The first ring comes as the alarm is set, right after the start: the core keeps running.
        alarm.operation.send();
        // Sending the PendingIntent only queues its delivery; idling the main looper lets the core
        // handle it before the kill check.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // After the second firing the alarm is cancelled as well as the process killed.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
