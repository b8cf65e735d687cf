/*
 * Exercises four announcement settings dialogs through SettingsScreen, which starts the app fresh
 * for each test. Each test taps a settings entry, changes the dialog's choices and saves. It then
 * checks the stored values through the app's static managers and settings. Finally it sets off the
 * effect itself (a sensor event, a fired alarm, an SMS broadcast or a keyword check) and reads
 * back what was spoken or the vibration pattern.
 */
package com.quadatix.rasascreenreader.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.autoannouncement.AutoAnnouncementManager;
import com.quadatix.rasascreenreader.autoannouncement.TimeAnnouncementScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The announcement settings dialogs: shake, periodic time, SMS phrases, keyword vibrations. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementDialogsTest {

    @Test
    public void shakeChoiceReadsBattery() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer and the battery level are set up before SettingsScreen starts the app,
        // so the screen's services find them when they start.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        SettingsScreen screen = new SettingsScreen();

        screen.tapEntry(R.id.tvCurrentShakeState);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) screen.fragmentDialog("shake_settings_dialog");
        // The shake dialog opens on row 0. Choosing row 3 and confirming stores state 3 and
        // changes the label on the screen.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        screen.tapRow(dialog.getListView(), 3);
        screen.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("باتری", screen.text(R.id.tvCurrentShakeState));
        assertEquals(3, PublicVals.getSettings().getReadShakeState());

        // A jolt of 30 on x, with gravity on z, counts as a shake. The only text spoken then
        // carries the 57 that was set on the battery shadow.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{30f, 0f, 9.8f}).build());
        assertEquals(List.of("شارژ باتری ۵۷ درصد"), screen.spoken());
    }

    @Test
    public void periodicAnnouncementSavesSchedulesAndSpeaks() {
        SettingsScreen screen = new SettingsScreen();
        screen.tapEntry(R.string.periodic_reading);
        Dialog dialog = screen.dialogWith(PublicVals.getString(R.string.AutoTimeAnnouncementDialog_title));
        View root = dialog.getWindow().getDecorView();
        screen.tap(SettingsScreen.first(root, SwitchCompat.class, s -> true));
        screen.tap(SettingsScreen.in(dialog, R.string.AutoTimeAnnouncementDialog_date));
        screen.tap(SettingsScreen.in(dialog, R.string.AutoTimeAnnouncementDialog_15min));
        String dateText = AutoAnnouncementManager.buildPreview(AutoAnnouncementManager.MODE_DATE);
        assertNotNull(SettingsScreen.find(root, dateText.trim()));
        // Before and after bracket the save, so assertNextAt can bound the alarm time even if the
        // clock passes a minute during the save.
        long before = Calendar.getInstance().getTimeInMillis();
        screen.tap(SettingsScreen.in(dialog, R.string.AutoTimeAnnouncementDialog_save));
        long after = Calendar.getInstance().getTimeInMillis();

        assertTrue(AutoAnnouncementManager.isEnabled());
        // The date choice is stored as mode 1, and the interval is stored as the 15 that was
        // tapped.
        assertEquals(1, AutoAnnouncementManager.getMode());
        assertEquals(15, AutoAnnouncementManager.getInterval());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNextAt(alarm.getTriggerAtMs(), before, after, 15);

        // Firing the alarm speaks the date preview and books the next alarm, so announcements
        // repeat without reopening the dialog.
        alarms.fireAlarm(alarm);
        assertEquals(List.of(dateText), screen.spoken());
        assertNotNull(alarms.peekNextScheduledAlarm());

        // switched off, the alarm goes
        screen.tapEntry(R.string.periodic_reading);
        dialog = screen.dialogWith(PublicVals.getString(R.string.AutoTimeAnnouncementDialog_title));
        SwitchCompat toggle = SettingsScreen.first(dialog.getWindow().getDecorView(), SwitchCompat.class, s -> true);
        assertTrue(toggle.isChecked());
        // Turning off the switch that was checked, then saving, disables the feature and cancels
        // the booked alarm.
        screen.tap(toggle);
        screen.tap(SettingsScreen.in(dialog, R.string.AutoTimeAnnouncementDialog_save));
        assertFalse(AutoAnnouncementManager.isEnabled());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void nextAnnouncementTimeForEachInterval() {
        Context app = RuntimeEnvironment.getApplication();
        // Interval 0 is checked as if it were 60, so the next time falls on the next whole hour.
        for (int interval : new int[]{15, 30, 60, 120, 0}) {
            AutoAnnouncementManager.save(true, AutoAnnouncementManager.MODE_TIME, interval);
            long before = Calendar.getInstance().getTimeInMillis();
            long next = TimeAnnouncementScheduler.getNextTriggerTime(app);
            assertNextAt(next, before, Calendar.getInstance().getTimeInMillis(), interval == 0 ? 60 : interval);
        }
    }

    /**
     * next, computed between before and after, lies on a whole multiple of the interval within the
     * hour, later than then and no more than one interval on (two hours: the hour after next).
     */
    private static void assertNextAt(long next, long before, long after, int interval) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(next);
        String at = interval + " min: " + c.getTime() + " after " + new Date(before);
        // Seconds plus milliseconds can only sum to zero when both are zero, so the time lies on
        // an exact minute.
        assertEquals(at, 0, c.get(Calendar.SECOND) + c.get(Calendar.MILLISECOND));
        // For 120 the check is minute % 60, so the time is on the hour. For 15, 10:07:30 gives
        // 10:15:00.
        assertEquals(at, 0, c.get(Calendar.MINUTE) % Math.min(interval, 60));
        assertTrue(at, next > before && next <= after + interval * 60_000L);
        // From 10:07 a two-hour interval rejects 11:00, which is under an hour away, and accepts
        // 12:00, which is within 120 minutes of after.
        if (interval == 120) assertTrue(at, next > before + 60 * 60_000L);
    }

    @Test
    public void smsPhrasesShapeTheSpokenSms() {
        SettingsScreen screen = new SettingsScreen();
        // Reading of incoming SMS is switched on first, since the phrases only shape messages that
        // are read at all.
        PublicVals.getSettings().setReadIncomingSMS(true);
        screen.tapEntry(R.id.btnRead_incoming_SMS_Setting);
        Dialog dialog = screen.dialogWith(PublicVals.getString(R.string.SmsReadSettingsDialog_title));
        View root = dialog.getWindow().getDecorView();
        // The two phrase fields have no ids here, so they are found by their default texts.
        List<EditText> fields = List.of(
                SettingsScreen.first(root, EditText.class, e -> e.getText().toString().equals("از")),
                SettingsScreen.first(root, EditText.class, e -> e.getText().toString().equals("که میگه")));
        CheckBox readBody = SettingsScreen.first(root, CheckBox.class, c -> true);
        assertTrue(readBody.isChecked());
        // Leading space is dropped and the trailing space is kept: the spoken text must start with
        // the phrase without its first space but with its last.
        fields.get(0).setText(" پیامک از ");
        fields.get(1).setText("نوشته");
        screen.tap(SettingsScreen.in(dialog, R.string.SmsReadSettingsDialog_save));

        screen.app.sendBroadcast(sms("+989121234567", "سلام"));
        List<String> spoken = screen.spoken();
        assertEquals(1, spoken.size());
        assertTrue(spoken.get(0), spoken.get(0).startsWith("پیامک از "));
        // The spoken form is prefix, sender, then " . ", the second phrase, " : " and the body.
        // Only the two ends are asserted, because the way the sender is spoken is not pinned.
        assertTrue(spoken.get(0), spoken.get(0).endsWith(" . نوشته : سلام"));

        // without the body
        screen.tapEntry(R.id.btnRead_incoming_SMS_Setting);
        dialog = screen.dialogWith(PublicVals.getString(R.string.SmsReadSettingsDialog_title));
        // Unchecking the read-body box and saving leaves the body out of the next spoken SMS.
        screen.tap(SettingsScreen.first(dialog.getWindow().getDecorView(), CheckBox.class, c -> true));
        screen.tap(SettingsScreen.in(dialog, R.string.SmsReadSettingsDialog_save));
        screen.app.sendBroadcast(sms("+989121234567", "سلام"));
        spoken = screen.spoken();
        assertFalse(spoken.get(0), spoken.get(0).contains("سلام"));
    }

    /** An incoming SMS as the phone broadcasts it: one 3GPP SMS-DELIVER PDU, UCS-2 body. */
    private static Intent sms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0x00);                       // no SMSC
        pdu.write(0x04);                       // SMS-DELIVER
        // The address length counts digits, not bytes: 12 for "989121234567".
        pdu.write(digits.length());
        pdu.write(0x91);                       // international number
        // Semi-octet order: an odd digit count is padded with F, and each pair is swapped, so "98"
        // becomes the byte 0x89.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00);                       // protocol id
        pdu.write(0x08);                       // UCS-2
        pdu.writeBytes(new byte[]{0x52, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00}); // time stamp
        // The UCS-2 body is UTF-16BE, and its length byte counts bytes: "سلام" is 4 characters,
        // which makes 8 bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.writeBytes(text);
        Intent i = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        Bundle extras = new Bundle();
        // Android reads an incoming SMS from the "pdus" extra as an array of byte arrays, parsed
        // in the format given by "format".
        extras.putSerializable("pdus", new Object[]{pdu.toByteArray()});
        extras.putString("format", "3gpp");
        i.putExtras(extras);
        return i;
    }

    @Test
    public void keywordVibratesWhenHeard() {
        SettingsScreen screen = new SettingsScreen();
        // The VIBRATE permission is granted first so that the keyword check can start the
        // vibrator.
        shadowOf(screen.app).grantPermissions(Manifest.permission.VIBRATE);
        screen.tapEntry(R.id.llVibratorSettings);
        View root = screen.fragmentDialog("keyword_dialog").getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.editTextKeyword)).setText("کمک");
        screen.tap(root.findViewById(R.id.btnAdd));
        // Adding a keyword opens the vibration picker, and row 1 becomes the stored type 1 for
        // that keyword.
        chooseVibration(screen, 1);

        ListView list = root.findViewById(R.id.listViewKeywords);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Map.of("کمک", 1), KeywordDialogFragment.getKeywordMap(screen.app));
        // The keyword list is also kept as a string of quoted keywords.
        assertEquals("\"کمک\"", KeywordDialogFragment.getKeywords(screen.app));

        Vibrator vibrator = (Vibrator) screen.app.getSystemService(Context.VIBRATOR_SERVICE);
        ShadowVibrator.reset();   // forget the picker's preview
        // A sentence without the keyword returns false and leaves the vibrator still. A sentence
        // that contains it anywhere gives type 1's pattern.
        assertFalse(KeywordDialogFragment.checkAndVibrateIfKeywordFound(screen.app, "ساعت چنده"));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(KeywordDialogFragment.checkAndVibrateIfKeywordFound(screen.app, "رسا کمک کن"));
        assertArrayEquals(new long[]{0, 200, 100, 200}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void keywordAddDuplicateEditDelete() {
        SettingsScreen screen = new SettingsScreen();
        screen.tapEntry(R.id.llVibratorSettings);
        View root = screen.fragmentDialog("keyword_dialog").getWindow().getDecorView();
        EditText input = root.findViewById(R.id.editTextKeyword);
        ListView list = root.findViewById(R.id.listViewKeywords);

        // Adding with an empty field shows a prompt popup and stores nothing.
        screen.tap(root.findViewById(R.id.btnAdd));
        assertTrue(screen.popups().contains(PublicVals.getString(R.string.KeywordDialogFragment_enter_keyword)));
        // The padding spaces are trimmed before the keyword is stored, and the field is cleared
        // after a successful add.
        input.setText("  آتش  ");
        screen.tap(root.findViewById(R.id.btnAdd));
        chooseVibration(screen, 4);    // "urgent" is stored as 6
        assertEquals(Map.of("آتش", 6), KeywordDialogFragment.getKeywordMap(screen.app));
        assertEquals("", input.getText().toString());

        input.setText("آتش");
        screen.tap(root.findViewById(R.id.btnAdd));
        assertTrue(screen.popups().contains(PublicVals.getString(R.string.KeywordDialogFragment_already_added)));
        // Delete with no row chosen shows the select prompt; the row tap below chooses the row.
        screen.tap(root.findViewById(R.id.btnDelete));
        assertTrue(screen.popups().contains(PublicVals.getString(R.string.KeywordDialogFragment_select_keyword)));

        // tapping a row opens its picker on the stored type; a new choice replaces it
        screen.tapRow(list, 0);
        android.app.AlertDialog picker = picker(screen);
        // Stored type 6 is shown as row 4, the row it came from. Row 7 is stored as 7 unchanged.
        assertEquals(4, picker.getListView().getCheckedItemPosition());
        screen.tapRow(picker.getListView(), 7);
        screen.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Map.of("آتش", 7), KeywordDialogFragment.getKeywordMap(screen.app));

        // The row tapped above stays selected, so delete removes it from both the list and the
        // stored map.
        screen.tap(root.findViewById(R.id.btnDelete));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(Map.of(), KeywordDialogFragment.getKeywordMap(screen.app));
    }

    private static android.app.AlertDialog picker(SettingsScreen screen) {
        // Finds the picker by its test-vibration text; it is a platform AlertDialog, not the
        // appcompat one.
        return (android.app.AlertDialog) screen.dialogWith(PublicVals.getString(R.string.KeywordDialogFragment_test_vibration));
    }

    private static void chooseVibration(SettingsScreen screen, int row) {
        android.app.AlertDialog picker = picker(screen);
        screen.tapRow(picker.getListView(), row);
        screen.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
