/*
 * Plays incoming and outgoing calls through the shadow TelephonyManager and the phone-state
 * broadcast, and checks what the call reader announces: the caller while ringing, the repeat count
 * and interval, and the call length after hanging up. phone() sets the state that listeners see
 * and sends the matching broadcast, so each change reaches both paths. setUp grants the phone,
 * call log and contacts permissions and adds the contact "Sara", so a known number is spoken by
 * name and others as grouped digits. tearDown returns the phone to idle so no test ends mid-call.
 */
package com.quadatix.rasascreenreader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.Setting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiveCallTest {
    private Host host;
    private Setting s;
    private String from;

    @Before
    public void setUp() {
        host = new Host();
        // a new process: the reader's listener is registered on this phone's TelephonyManager
        ReflectionHelpers.setStaticField(ReceiveCall.class, "telephonyManager", null);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        s = PublicVals.getSettings();
        s.setReadIncomingCall(true);
        PhoneContacts.install().add("Sara", "+989121234567");
        // Prefix of every caller announcement, with a space before the name or number.
        from = host.app.getString(R.string.ReceiveCall_incoming_call_from) + " ";
    }

    @After
    public void tearDown() {
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        host.stop();
    }

    /** The phone's call state changes: its listeners hear it and the state broadcast goes out. */
    private void phone(int state, String extra, String number) {
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra);
        // A hidden caller's ring carries no EXTRA_INCOMING_NUMBER.
        if (number != null) i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        host.app.sendBroadcast(i);
        host.follow();
    }

    private void ring(String number) {
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number);
    }

    @Test
    public void callerIsAnnouncedWhileRingingAndTheCallLengthAfterHangingUp() {
        s.setReadIncomingCallAnnounceCallDuration(true);
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        ring("+989121234567");
        // With the default repeat settings the name is heard twice within 20 s.
        host.run(20_000);
        assertEquals(Arrays.asList(from + "Sara", from + "Sara"), host.heard());
        answerForASecond();

        // a hidden number's call is timed afresh
        ring(null);
        host.run(2_000);
        // Discards the unknown-caller announcement so the next check sees only the duration.
        host.heard();
        answerForASecond();
        core.destroy();
    }

    private void answerForASecond() {
        phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        host.wall(1_100);
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        // Leaves time for the duration announcement after hanging up.
        host.run(3_000);
        List<String> heard = host.heard();
        assertEquals(1, heard.size());
        // timed with the wall clock: a second and a little
        String seconds = PublicVals.getString(R.string.ReceiveCall_duration_sec);
        // 1.1 s may round either way, so 1 or 2 seconds is accepted.
        assertTrue(heard.get(0).equals(String.format(seconds, 1)) || heard.get(0).equals(String.format(seconds, 2)));
    }

    @Test
    public void outgoingCallAfterAMissedOneIsNotTimed() {
        s.setReadIncomingCallAnnounceCallDuration(true);
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        ring("+989121234567");
        host.run(1_000);
        // Ringing then idle with no answer is a missed call.
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        host.heard();
        // later the user places a call
        phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        host.wall(1_100);
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        host.run(3_000);
        assertEquals(0, host.heard().size());
        core.destroy();
    }

    @Test
    public void repeatCountIntervalAndWhoIsAnnounced() {
        // Registered directly, without CoreService, so only the receiver's own broadcast path is
        // tested.
        ReceiveCall receiver = new ReceiveCall();
        host.app.registerReceiver(receiver, new android.content.IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        // count 3 every 1 s (+3.5 s for the speech): at 0.1, 4.6 and 9.1 s
        s.setReadIncomingCallCount(3);
        s.setReadIncomingCallInterval(1);
        ring("+989351112233");
        host.run(4_000);
        // Only the first announcement falls in the first 4 s.
        assertEquals(1, host.said().size());
        host.run(20_000);
        List<String> said = host.said();
        // The other two repeats; a number with no contact is read as spaced digit groups.
        assertEquals(Arrays.asList(from + "+ 98 935 111 2233", from + "+ 98 935 111 2233"), said);
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);

        // a count of 0 still says it once; answering stops the repeats
        s.setReadIncomingCallCount(0);
        ring("+989121234567");
        host.run(20_000);
        // Count 5 is set while the count-0 call still rings and takes effect for the next call.
        s.setReadIncomingCallCount(5);
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        ring("+989121234567");
        host.run(1_000);
        phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        host.run(20_000);
        // The two lines: the count-0 call says the name once in 20 s, and the count-5 call says it
        // once in its first second, after which answering stops the remaining repeats.
        assertEquals(Arrays.asList(from + "Sara", from + "Sara"), host.said());
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);

        // no number with the ring: the unknown caller 1.5 s later
        ring(null);
        host.run(1_400);
        assertEquals(0, host.said().size());
        host.run(300);
        assertEquals(Collections.singletonList(from + host.app.getString(R.string.ReceiveCall_unknown_number)), host.said());
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);

        // reading incoming calls off
        s.setReadIncomingCall(false);
        ring("+989121234567");
        host.run(10_000);
        assertEquals(0, host.said().size());
    }
}
