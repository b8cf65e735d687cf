/*
 * Sends package broadcasts to the running hub service and checks which installs, updates and
 * removals get announced. setUp creates CoreService and clears what it said on startup, so each
 * test hears only the effects of its own broadcasts. install() registers a labelled package,
 * optionally flagged as a system app, and broadcast() sends the package intent with
 * EXTRA_REPLACING and lets host process it.
 */
package com.quadatix.rasascreenreader.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PackageChangeReceiverTest {
    private Host host;
    private ServiceController<CoreService> core;

    @Before
    public void setUp() {
        host = new Host();
        core = Robolectric.buildService(CoreService.class).create();
        // Discards whatever the hub said while starting.
        host.heard();
    }

    @After
    public void tearDown() {
        core.destroy();
        host.stop();
    }

    private void install(String pkg, String label, boolean system) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM makes the package a system app, which the second test expects to stay
        // silent.
        if (system) p.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(host.app.getPackageManager()).installPackage(p);
    }

    private void broadcast(String action, String pkg, boolean replacing) {
        // The package name travels as a package: URI, the form the system uses for these actions.
        host.app.sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        host.follow();
    }

    private String s(int id) {
        return host.app.getString(id);
    }

    @Test
    public void installUpdateAndRemovalAreSpoken() {
        install("com.example.notes", "Notes", false);
        // Trace: ADDED without replacing is an install; REMOVED and ADDED with replacing are the
        // two halves of an update and say nothing; REPLACED announces the update; REMOVED without
        // replacing after deletion is the removal, still named "Notes" though the package is
        // already gone.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", false);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes", true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", true);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.notes", true);
        shadowOf(host.app.getPackageManager()).deletePackage("com.example.notes");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes", false);
        assertEquals(Arrays.asList(
                s(R.string.PackageChangeReceiver_app_installed) + "Notes " + s(R.string.PackageChangeReceiver_app_do_Installed),
                s(R.string.PackageChangeReceiver_app_updated) + "Notes " + s(R.string.PackageChangeReceiver_app_do_updated),
                s(R.string.PackageChangeReceiver_app_removed) + " Notes"), host.heard());
    }

    @Test
    public void ownSystemAndSwitchedOffAreSilent() {
        install("com.example.system", "System part", true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.system", false);
        // The app's own package being replaced says nothing.
        broadcast(Intent.ACTION_PACKAGE_REPLACED, host.app.getPackageName(), true);
        install("com.example.maps", "Maps", false);
        // With the package-change setting off even an ordinary app's install is silent.
        PublicVals.getSettings().setPackageChangeReceiver(false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps", false);
        assertEquals(0, host.said().size());
    }
}
