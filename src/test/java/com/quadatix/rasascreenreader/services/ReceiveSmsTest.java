/*
 * Builds raw 3GPP SMS-DELIVER PDUs and feeds them to the SMS reader, either through the hub
 * service or straight into the receiver, to check the spoken text. setUp turns SMS reading on,
 * sets the two phrases that go before the sender and before the body, and adds the contact "Sara".
 * The expected lines take the shape first phrase + sender + " . " + second phrase + " : " + body.
 */
package com.quadatix.rasascreenreader.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.Telephony;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.untils.Setting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiveSmsTest {
    private Host host;
    private Setting s;

    @Before
    public void setUp() {
        host = new Host();
        s = PublicVals.getSettings();
        s.setReadIncomingSMS(true);
        s.setReadIncomingSMS_First_Message("پیامک از");
        s.setReadIncomingSMS_Before_Text_Message("که می‌گه");
        PhoneContacts.install().add("Sara", "+989121234567");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** An SMS-DELIVER PDU (3GPP) from a sender, its body in UCS-2. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Digits are packed two per byte below, low nibble first, while the length byte counts
        // digits rather than bytes.
        String digits = from.replace("+", "");
        o.write(0x00);                                  // no service centre
        o.write(0x04);                                  // SMS-DELIVER, no more messages
        o.write(digits.length());
        o.write(from.startsWith("+") ? 0x91 : 0x81);
        // Example: "989121234567" is taken as pairs 98, 91 and so on; for "98", lo = 9 and hi = 8,
        // so 0x89 is written. An odd digit count fills the last high nibble with 0xF.
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            o.write(hi << 4 | lo);
        }
        o.write(0x00);                                  // protocol
        o.write(0x08);                                  // UCS-2
        o.writeBytes(new byte[]{0x52, 0x10, 0x21, 0x21, 0x43, 0x00, 0x00});
        // The user-data length written next is the byte count, two per character here.
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        o.write(ud.length);
        o.writeBytes(ud);
        return o.toByteArray();
    }

    static Intent sms(byte[]... parts) {
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", (Object[]) parts).putExtra("format", "3gpp");
    }

    @Test
    public void incomingSmsFromAContactIsSpokenWithItsBody() {
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        host.app.sendBroadcast(sms(pdu("+989121234567", "سلام، ساعت پنج می‌آیم")));
        assertEquals(List.of("پیامک از Sara . که می‌گه : سلام، ساعت پنج می‌آیم"), host.heard());
        core.destroy();
    }

    @Test
    public void spokenTextWithAndWithoutContactBodyAndParts() {
        ReceiveSms receiver = new ReceiveSms();
        // A sender not in the contacts is read as grouped digits.
        receiver.onReceive(host.app, sms(pdu("+989351112233", "کجایی؟")));
        // With body reading off only the first phrase and the sender are spoken.
        s.setReadIncomingSMS_Text(false);
        receiver.onReceive(host.app, sms(pdu("+989121234567", "متن خوانده نمی‌شود")));
        s.setReadIncomingSMS_Text(true);
        receiver.onReceive(host.app, sms(pdu("+989121234567", "بخش یک، "), pdu("+989121234567", "بخش دو")));
        // With SMS reading off this last message is silent.
        s.setReadIncomingSMS(false);
        receiver.onReceive(host.app, sms(pdu("+989121234567", "خاموش")));
        assertEquals(Arrays.asList(
                "پیامک از + 98 935 111 2233 . که می‌گه : کجایی؟",
                "پیامک از Sara",
                "پیامک از Sara . که می‌گه : بخش یک، بخش دو"), host.said());
    }
}
