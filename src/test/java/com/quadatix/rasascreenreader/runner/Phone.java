package com.quadatix.rasascreenreader.runner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Telephony;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.quadatix.rasascreenreader.AppServices;
import com.quadatix.rasascreenreader.accessibility.VoiceNavigationAccessibilityService;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBatteryManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The runner's phone: its radio, network, sensors, storage, installer and ringer. Each event goes
 * out as Android sends it (broadcasts, listeners, callbacks, sensor events), to whatever the app
 * registered. It also shows what the phone's screen and vibrator give beyond the app's screens.
 */
class Phone {
    private final Application app;
    private final Map<Object, String> shown = new HashMap<>();
    private Object[] vibration = {null, null, 0L};
    private int events;
    private View window;

    Phone(Application app) {
        this.app = app;
        // the phone has an accelerometer, and network callbacks hear changes as the phone sends them
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        System.setProperty("robolectric.notifyCapabilityChanges", "false");
        // VIBRATE is a normal permission: Android grants it when the app is installed
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
    }

    /** An SMS arrives: SMS_RECEIVED with its 3GPP SMS-DELIVER PDUs (UCS-2, 67 characters a part when long). */
    void sms(String from, String text) {
        int parts = text.length() <= 70 ? 1 : (text.length() + 66) / 67;
        Object[] pdus = new Object[parts];
        for (int i = 0; i < parts; i++) {
            pdus[i] = pdu(from, parts == 1 ? text : text.substring(i * 67, Math.min(text.length(), i * 67 + 67)), i + 1, parts);
        }
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus).putExtra("format", "3gpp"), Manifest.permission.RECEIVE_SMS);
    }

    private static byte[] pdu(String from, String body, int part, int parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        o.write(0x00);                                   // no service centre address
        o.write(parts > 1 ? 0x44 : 0x04);                // SMS-DELIVER (with a user data header when in parts)
        o.write(digits.length());
        o.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            o.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | (digits.charAt(i) - '0'));
        }
        o.write(0x00);                                   // protocol
        o.write(0x08);                                   // UCS-2
        Calendar c = Calendar.getInstance();
        int[] t = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
        for (int v : t) o.write((v % 10) << 4 | v / 10); // service centre time stamp, semi-octets
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        byte[] udh = parts > 1 ? new byte[]{5, 0, 3, 1, (byte) parts, (byte) part} : new byte[0];
        o.write(udh.length + ud.length);
        o.writeBytes(udh);
        o.writeBytes(ud);
        return o.toByteArray();
    }

    /** ring <number> | answer | end: the call state reaches the phone-state listeners, then its broadcast goes out. */
    void call(String what, String number) {
        int state = what.equals("ring") ? TelephonyManager.CALL_STATE_RINGING
                : what.equals("answer") ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
        String extra = what.equals("ring") ? TelephonyManager.EXTRA_STATE_RINGING
                : what.equals("answer") ? TelephonyManager.EXTRA_STATE_OFFHOOK : TelephonyManager.EXTRA_STATE_IDLE;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        // as Android 10 on: the state to READ_PHONE_STATE holders, then again with the number to READ_CALL_LOG holders
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra);
        app.sendBroadcast(i, Manifest.permission.READ_PHONE_STATE);
        if (number != null && app.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            app.sendBroadcast(new Intent(i).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number), Manifest.permission.READ_PHONE_STATE);
        }
    }

    /** off | wifi | mobile: the active network changes and the network callbacks hear it. */
    void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ArrayList<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        Network lost = cm.getActiveNetwork();
        shadowOf(cm).setActiveNetworkInfo(null);
        if (lost != null) for (ConnectivityManager.NetworkCallback cb : callbacks) cb.onLost(lost);
        if (kind.equals("off")) return;
        boolean wifi = kind.equals("wifi");
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        Network network = ShadowNetwork.newInstance(type);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).addNetwork(network, info);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        shadowOf(cm).setActiveNetworkInfo(info);
        for (ConnectivityManager.NetworkCallback cb : callbacks) {
            cb.onAvailable(network);
            cb.onCapabilitiesChanged(network, caps);
        }
    }

    /** The phone is shaken: a burst of strong accelerometer readings (±30 m/s² sideways, gravity down). */
    void shake() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float x : new float[]{30, -30, 30, -30}) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{x, 0, SensorManager.GRAVITY_EARTH}).setTimestamp(System.nanoTime()).build());
        }
    }

    /** The data partition (64 GB) has this percentage free. */
    void storage(double percentFree) {
        ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 16_000_000, (int) (160_000 * percentFree), (int) (160_000 * percentFree));
    }

    /** An app with a launcher activity is installed (or updated), with the package broadcasts. */
    void install(String pkg, String label) {
        boolean update = app.getPackageManager().getLaunchIntentForPackage(pkg) != null;
        AppServices.installLauncherApp(app, pkg, label);
        if (update) packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, pkg, true);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, pkg, update);
        if (update) packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, pkg, true);
    }

    void remove(String pkg) {
        shadowOf(app.getPackageManager()).removePackage(pkg);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, pkg, false);
    }

    private void packageBroadcast(String action, String pkg, boolean replacing) {
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)).putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    /** silent | vibrate | normal, with the broadcast that tells of the change. */
    void ringer(String mode) {
        int m = mode.equals("silent") ? AudioManager.RINGER_MODE_SILENT
                : mode.equals("vibrate") ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL;
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(m);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, m));
    }

    /** The battery state a BATTERY_CHANGED step sends is also what BatteryManager reports. */
    void battery(Intent state) {
        ShadowBatteryManager bm = shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE));
        int level = state.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = state.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level >= 0 && scale > 0) bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level * 100 / scale);
        if (state.hasExtra(BatteryManager.EXTRA_STATUS)) bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, state.getIntExtra(BatteryManager.EXTRA_STATUS, 0));
        if (state.hasExtra(BatteryManager.EXTRA_STATUS) || state.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
            // charging: plugged in, and the battery filling or full
            int status = state.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
            bm.setIsCharging(state.getIntExtra(BatteryManager.EXTRA_PLUGGED, 1) != 0
                    && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL));
        }
    }

    /** wired | bluetooth | off: what AudioManager reports; plugging or unplugging a wired headset is broadcast. */
    void headset(String kind) {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        boolean wired = kind.equals("wired"), changed = wired != am.isWiredHeadsetOn();
        am.setWiredHeadsetOn(wired);
        am.setBluetoothA2dpOn(kind.equals("bluetooth"));
        if (changed) {
            app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG)
                    .putExtra("state", wired ? 1 : 0).putExtra("name", "Headset").putExtra("microphone", 1));
        }
    }

    // ---- what the user perceives besides the screen on top ----

    /** Prints overlay popups, vibrations, WebView pages and where voice navigation moved; gives the navigation service the window on top. */
    void report(View top) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
            // the 1×1 window that only hands text to a screen reader shows nothing
            if (p.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY || p.width == 1 && p.height == 1 || !v.isShown()) continue;
            String text = String.join(" | ", texts(v, new ArrayList<>()));
            if (!text.isEmpty() && !text.equals(shown.put(v, text))) System.out.println("  overlay: " + text);
        }
        ShadowVibrator vib = shadowOf(app.getSystemService(Vibrator.class));
        Object[] now = {vib.getVibrationAttributesFromLastVibration(), vib.getPattern(), vib.getMilliseconds()};
        if (now[0] != vibration[0] || now[1] != vibration[1] || !now[2].equals(vibration[2])) {
            vibration = now;
            System.out.println("  vibration: " + (vib.getPattern() != null && vib.getPattern().length > 0
                    ? java.util.Arrays.toString(vib.getPattern()) + " ms" : vib.getMilliseconds() + " ms"));
        }
        List<AccessibilityEvent> sent = shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).getSentAccessibilityEvents();
        for (; events < sent.size(); events++) {
            AccessibilityEvent e = sent.get(events);
            String what = e.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED || e.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED ? "focus"
                    : e.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED ? "clicked"
                    : e.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED && (e.getScrollDeltaX() != 0 || e.getScrollDeltaY() != 0) ? "scrolled" : null;
            if (what != null) {
                System.out.println("  " + what + ": " + (!e.getText().isEmpty() ? String.join(" ", e.getText())
                        : e.getContentDescription() != null ? e.getContentDescription() : e.getClassName())
                        + (what.equals("scrolled") ? " by " + e.getScrollDeltaX() + "," + e.getScrollDeltaY() : ""));
            }
        }
        if (top == null) return;
        pages(top);
        VoiceNavigationAccessibilityService nav = VoiceNavigationAccessibilityService.getInstance();
        if (nav != null && top.getViewRootImpl() != null) {
            if (top != window) {
                // Android shows the window (Robolectric's window session doesn't report it visible)
                ReflectionHelpers.callInstanceMethod(top.getViewRootImpl(), "handleAppVisibility",
                        ReflectionHelpers.ClassParameter.from(boolean.class, true));
                window = top;
            }
            // the service's active window: the real views on top, queried in this process
            AccessibilityNodeInfo.obtain().setQueryFromAppProcessEnabled(top, true);
            AccessibilityNodeInfo root = top.createAccessibilityNodeInfo();
            root.setQueryFromAppProcessEnabled(top, true);
            shadowOf(nav).setRootInActiveWindow(root);
        }
    }

    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The page each WebView on screen loaded: its address, and for a bundled page its text. */
    private void pages(View v) {
        if (v instanceof WebView && v.isShown()) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            if (url != null && !url.equals(shown.put(v, url))) {
                System.out.println("  page: " + url);
                String asset = "file:///android_asset/";
                if (url.startsWith(asset)) {
                    try (InputStream in = app.getAssets().open(url.substring(asset.length()))) {
                        String html = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?s)<head.*?</head>", "")
                                .replaceAll("(?i)<br\\s*/?>|</(h\\d|p|li|div|tr)>", "\n");
                        for (String line : html.split("\n")) {
                            String text = android.text.Html.fromHtml(line, 0).toString().trim();
                            if (!text.isEmpty()) System.out.println("    " + text);
                        }
                    } catch (java.io.IOException e) {
                        System.out.println("    ! " + e);
                    }
                }
            }
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pages(((ViewGroup) v).getChildAt(i));
    }
}
