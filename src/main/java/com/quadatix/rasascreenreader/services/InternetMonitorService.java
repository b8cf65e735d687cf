/*
 * A foreground service that watches connectivity and speaks the changes through CGataTextToSpeech.
 * A ConnectivityManager callback for internet-capable networks, onCreate and every start command
 * all call checkNetworkState. That method compares the active network with the last* fields and
 * announces only transitions: connected, disconnected, Wi-Fi on, mobile data on, and VPN on or
 * off. VPN state combines the active network's transport with a scan of interface names.
 */
package com.quadatix.rasascreenreader.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quadatix.rasascreenreader.FirstpageActivity;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import java.net.NetworkInterface;
import java.util.Collections;

public class InternetMonitorService extends Service {

    private static final int NOTIF_ID = 6001;
    private static final String CHANNEL_ID = "internet_monitor";

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Holds the last announced state; all four start false, so the first check after start
     * announces connected when a network is already active.
     */
    private boolean lastConnected = false;
    private boolean lastWifi = false;
    private boolean lastMobile = false;
    private boolean lastVPN = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // -------------------------------------------------------------------------
    // ✔ ساخت یک نوتیفیکیشن کاملاً بی‌صدا
    // -------------------------------------------------------------------------
    private Notification buildSilentNotification() {

        // Tapping the notification opens FirstpageActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        Intent intent = new Intent(this, FirstpageActivity.class);
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Minimum priority, no default sound or vibration, and secret visibility keep the
        // notification quiet and off the lock screen; ongoing keeps it from being dismissed.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_network)
                        .setContentTitle(PublicVals.getNotificationTitle())
                        .setContentText(PublicVals.getString(R.string.InternetMonitorService_notif_text))
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setDefaults(0)
                        .setSound(null)
                        .setVibrate(null)
                        .setOngoing(true)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setContentIntent(pi);

        return builder.build();
    }

    /**
     * Must run before startForeground in onCreate, since the notification names this channel.
     */
    private void createNotificationChannel() {
        NotificationChannel channel =
                new NotificationChannel(
                        CHANNEL_ID,
                        PublicVals.getString(R.string.InternetMonitorService_channel_name),
                        NotificationManager.IMPORTANCE_LOW
                );

        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(channel);
    }

    // -------------------------------------------------------------------------
    // ✔ وضعیت شبکه
    // -------------------------------------------------------------------------
    private synchronized void checkNetworkState() {

        // The method is synchronized because the network callback and onStartCommand can both call
        // it, and the last* fields are read and written as one set.
        Network net = connectivityManager.getActiveNetwork();
        // With no active network, only what was on before is announced, then every flag is reset.
        // Example: a previous state of connected with VPN gives "disconnected" then "VPN off", and
        // a second lost callback says nothing.
        if (net == null) {
            if (lastConnected) say(PublicVals.getString(R.string.InternetMonitorService_internet_disconnected));
            if (lastVPN) say(PublicVals.getString(R.string.InternetMonitorService_vpn_off));
            lastConnected = false;
            lastWifi = false;
            lastMobile = false;
            lastVPN = false;
            return;
        }

        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(net);
        // Capabilities can be null when the network disappears between the two calls; that is
        // treated the same as no network.
        if (caps == null) {
            if (lastConnected) say(PublicVals.getString(R.string.InternetMonitorService_internet_disconnected));
            if (lastVPN) say(PublicVals.getString(R.string.InternetMonitorService_vpn_off));
            lastConnected = false;
            lastWifi = false;
            lastMobile = false;
            lastVPN = false;
            return;
        }

        // say uses Say's flush mode, so a later announcement in the same check replaces an earlier
        // one that is still being spoken.
        if (!lastConnected) say(PublicVals.getString(R.string.InternetMonitorService_internet_connected));
        lastConnected = true;

        boolean wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean mobile = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        boolean vpn = isVPNConnected();

        // Wi-Fi and mobile data are announced only when they turn on, but their flags still update
        // when they turn off, so switching from Wi-Fi to mobile says only "mobile data on". VPN is
        // announced both ways.
        if (wifi && !lastWifi) say(PublicVals.getString(R.string.InternetMonitorService_wifi_on));
        if (mobile && !lastMobile) say(PublicVals.getString(R.string.InternetMonitorService_mobile_data_on));
        if (vpn && !lastVPN) say(PublicVals.getString(R.string.InternetMonitorService_vpn_on));
        if (!vpn && lastVPN) say(PublicVals.getString(R.string.InternetMonitorService_vpn_off));

        lastWifi = wifi;
        lastMobile = mobile;
        lastVPN = vpn;

        String t = PublicVals.getString(R.string.InternetMonitorService_connection);
        if (wifi) t += "Wi-Fi";
        else if (mobile) t += "Mobile Data";
        else t += "Unknown";
    }

    // -------------------------------------------------------------------------
    // ✔ VPN
    // -------------------------------------------------------------------------
    private boolean isVPNConnected() {
        // VPN counts as on if any of the three checks reports it.
        boolean byCap = false;
        boolean byIface = false;
        boolean byCaps = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            Network net = cm.getActiveNetwork();
            if (net != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps != null)
                    byCap = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }

            byIface = isVPNActiveByInterfaces();
            byCaps = isVPNActiveByNetworkCapabilities(cm);
        } catch (Exception e) {
            // results gathered before the failure still count
        }
        return byCap || byIface || byCaps;
    }

    private boolean isVPNActiveByInterfaces() {
        try {
            // Matches any up interface whose name contains tun, ppp, ipsec or wg, for example
            // tun0; down interfaces are skipped, and any failure while listing gives false.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!intf.isUp()) continue;
                String name = intf.getName();
                if (name.contains("tun") ||
                        name.contains("ppp") ||
                        name.contains("ipsec") ||
                        name.contains("wg")) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private boolean isVPNActiveByNetworkCapabilities(ConnectivityManager cm) {
        Network net = cm.getActiveNetwork();
        if (net == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    // -------------------------------------------------------------------------
    // ✔ TTS
    // -------------------------------------------------------------------------
    private void say(String text) {
        // Goes through the static Say, so assistant modes, calls, ringer silence and the headphone
        // setting can all suppress an announcement.
        CGataTextToSpeech.Say(this, text);
    }

    // -------------------------------------------------------------------------
    // ✔ lifecycle
    // -------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();
        startForeground(NOTIF_ID, buildSilentNotification());

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Availability, capability changes and loss all re-run the full check, which reads the
        // active network, not the network passed to the callback.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { checkNetworkState(); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {checkNetworkState();}
            @Override public void onLost(Network network) {checkNetworkState();}
        };

        NetworkRequest request =
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();

        connectivityManager.registerNetworkCallback(request, networkCallback);

        // The first check announces a network that is already up when the service starts.
        checkNetworkState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start re-checks, and that repeats no announcement unless the state has changed.
        checkNetworkState();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered so the callback no longer runs once the service is gone.
        if (connectivityManager != null && networkCallback != null)
            connectivityManager.unregisterNetworkCallback(networkCallback);

        super.onDestroy();
    }
}
