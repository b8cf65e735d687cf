/*
 * Checks the spoken connection announcements from CoreService, with internet reading on, and from
 * the standalone InternetMonitorService. The shadow ConnectivityManager starts on mobile data.
 * change() then switches the default network or loses it, and calls each registered
 * NetworkCallback by hand as Android would. Unregistering is checked through the shadow's callback
 * list, after the setting is turned off or the service is destroyed.
 */
package com.quadatix.rasascreenreader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InternetStateTest {
    private Host host;
    private ConnectivityManager cm;
    private ShadowConnectivityManager net;
    /**
     * The single network whose capabilities are swapped; each onLost and onCapabilitiesChanged
     * reports it.
     */
    private Network network;

    @Before
    public void setUp() {
        host = new Host();
        cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        net = shadowOf(cm);
        // the phone is on mobile data
        network = cm.getActiveNetwork();
        net.setNetworkCapabilities(network, caps(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Every built set has INTERNET, so each change counts as connected and only the transports
     * differ.
     */
    private static NetworkCapabilities caps(int... transports) {
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        for (int t : transports) shadowOf(c).addTransportType(t);
        return c;
    }

    /** The active network changes and Android calls the registered callbacks. */
    private void change(NetworkCapabilities c) {
        if (c == null) {
            net.setDefaultNetworkActive(false);
            // Callbacks are iterated over a copy, so one that unregisters itself during onLost
            // does not break the loop.
            for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(net.getNetworkCallbacks())) cb.onLost(network);
        } else {
            net.setDefaultNetworkActive(true);
            net.setNetworkCapabilities(network, c);
            for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(net.getNetworkCallbacks())) cb.onCapabilitiesChanged(network, c);
        }
        // Hands the resulting speech requests to the speech service before the test reads them.
        host.follow();
    }

    private String s(int id) {
        return host.app.getString(id);
    }

    @Test
    public void hubSpeaksEachChangeOfTheConnection() {
        PublicVals.getSettings().setReadInternetState(true);
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        // Creating the hub with the feature on speaks the current state at once: connected, then
        // the transport.
        assertEquals(Arrays.asList(s(R.string.CoreService_internet_connected), s(R.string.CoreService_mobile_data_on)), host.heard());

        // Traced: Wi-Fi replacing mobile data speaks only wifi_on; adding VPN speaks vpn_on;
        // dropping it speaks vpn_off; the loss speaks disconnected; the same Wi-Fi then speaks
        // connected and wifi_on again, even though it matches the transport before the loss.
        change(caps(NetworkCapabilities.TRANSPORT_WIFI));
        change(caps(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN));
        change(caps(NetworkCapabilities.TRANSPORT_WIFI));
        change(null);
        // back on the same Wi-Fi: "connected" and the transport again
        change(caps(NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals(Arrays.asList(s(R.string.CoreService_wifi_on), s(R.string.CoreService_vpn_on),
                s(R.string.CoreService_vpn_off), s(R.string.CoreService_internet_disconnected),
                s(R.string.CoreService_internet_connected), s(R.string.CoreService_wifi_on)), host.said());

        // switched off in the settings: the callback is unregistered
        PublicVals.getSettings().setReadInternetState(false);
        // applySettings is called directly to apply the change; afterwards no network callback
        // remains.
        core.get().applySettings();
        assertTrue(net.getNetworkCallbacks().isEmpty());
        core.destroy();
    }

    @Test
    public void standaloneMonitorServiceSpeaksConnectionAndLoss() {
        ServiceController<InternetMonitorService> svc = Robolectric.buildService(InternetMonitorService.class).create();
        List<String> heard = host.heard();
        assertEquals(s(R.string.InternetMonitorService_internet_connected), heard.get(0));
        // Only the first text is fixed as connected; the transport text must be somewhere among
        // the rest.
        assertTrue(heard.contains(s(R.string.InternetMonitorService_mobile_data_on)));
        change(null);
        assertEquals(Collections.singletonList(s(R.string.InternetMonitorService_internet_disconnected)), host.heard());
        svc.destroy();
        // Destroying the service leaves no network callback registered.
        assertTrue(net.getNetworkCallbacks().isEmpty());
    }
}
