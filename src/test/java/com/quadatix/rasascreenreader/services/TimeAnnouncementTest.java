/*
 * Checks the periodic time and date announcement: the hub schedules an alarm aimed at
 * TimeAnnouncementReceiver, firing it speaks the chosen text and leaves a next alarm in place, and
 * turning the feature off cancels it. alarm() picks that alarm out of the shadow AlarmManager by
 * the receiver class its PendingIntent targets, and ring() fires it and lets host process the
 * result. Mode and interval come from AutoAnnouncementManager.save, and silent hours from
 * TtsSilentHoursManager.
 */
package com.quadatix.rasascreenreader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.autoannouncement.AutoAnnouncementManager;
import com.quadatix.rasascreenreader.dialogs.TtsSilentHoursManager;
import com.quadatix.rasascreenreader.untils.PersianDateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeAnnouncementTest {
    private Host host;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        host = new Host();
        alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The announcement alarm, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Alarms with no PendingIntent are skipped, and the match is on the target component's
            // class name, so other alarms the app sets are ignored.
            if (a.operation != null && TimeAnnouncementReceiver.class.getName().equals(
                    shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }

    /** The alarm's time comes. */
    private void ring() {
        alarms.fireAlarm(alarm());
        host.follow();
    }

    @Test
    public void hubSchedulesTheQuarterHourAnnouncementWhichSpeaksTheTime() {
        AutoAnnouncementManager.save(true, AutoAnnouncementManager.MODE_TIME, AutoAnnouncementManager.INTERVAL_15);
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        ShadowAlarmManager.ScheduledAlarm a = alarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(a.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
        // Worked bounds: at 10:07 the next quarter is 10:15, which is after now and within 15
        // minutes.
        assertEquals(0, at.get(Calendar.MINUTE) % 15);
        assertTrue(a.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(a.getTriggerAtMs() <= System.currentTimeMillis() + 15 * 60_000);

        host.heard();
        ring();
        List<String> heard = host.heard();
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).startsWith(host.app.getString(R.string.Utils_time_prefix)));
        // Still scheduled after firing, so the chain of announcements continues.
        assertTrue(alarm() != null);
        core.destroy();
    }

    @Test
    public void modesSilentHoursAndSwitchingOff() {
        AutoAnnouncementManager.save(true, AutoAnnouncementManager.MODE_DATE, AutoAnnouncementManager.INTERVAL_60);
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        host.said();
        ring();
        String date = PersianDateUtils.getTodayPersianFull();
        assertTrue(host.said().get(0).contains(date));
        // The mode changes without notifying the hub and the next ring still follows it, so the
        // receiver reads the saved mode when it fires.
        AutoAnnouncementManager.save(true, AutoAnnouncementManager.MODE_TIME_DATE, AutoAnnouncementManager.INTERVAL_60);
        ring();
        String both = host.said().get(0);
        assertTrue(both.startsWith(host.app.getString(R.string.Utils_time_prefix)) && both.contains(date));

        // silent hours: nothing is said, the chain goes on
        TtsSilentHoursManager.saveSilentHours(0xFFFFFF);
        ring();
        assertTrue(host.said().isEmpty());
        assertTrue(alarm() != null);

        // switched off from the settings: the alarm is cancelled
        TtsSilentHoursManager.saveSilentHours(0);
        AutoAnnouncementManager.save(false, AutoAnnouncementManager.MODE_TIME, AutoAnnouncementManager.INTERVAL_60);
        // The hub is told the settings changed, and after that the alarm is gone.
        CoreService.notifySettingsChanged(host.app);
        assertNull(alarm());
        core.destroy();
    }
}
