/*
 * Starts LauncherActivity once per "action" extra and checks two things: that the activity is
 * already finishing after setup, and which app it started. The started intent is resolved against
 * fake apps registered in the shadow package manager, and the intent's action is compared instead
 * when nothing resolves. Next it drains one announcement per action. Finally it runs "where_am_i"
 * against a simulated GPS fix, which must speak a location sentence and stay open until the main
 * looper is advanced two seconds.
 */
package com.quadatix.rasascreenreader.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.List;

/** The launcher trampoline: each "action" opens its app (or says where the user is) and closes. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The Robolectric application that the shadows and intents are built on.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachActionOpensItsAppAndCloses() throws Exception {
        // Drains earlier speech so that the count at the end of the loop covers only these
        // launches.
        host.HostTextToSpeech.takeSpoken();
        // Gallery, messages and clock answer MAIN with the LAUNCHER category, the camera answers
        // image capture, and the calculator answers the calculator category.
        install("com.android.gallery3d", new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER);
        install("com.android.mms", new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER);
        install("com.android.deskclock", new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER);
        install("org.example.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE), Intent.CATEGORY_DEFAULT);
        install("org.example.calculator", new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_DEFAULT, Intent.CATEGORY_APP_CALCULATOR);
        // Each pair is an action and either the package expected to open or, for settings, the
        // expected intent action.
        String[][] actions = {{"gallery", "com.android.gallery3d"}, {"messages", "com.android.mms"},
                {"clock", "com.android.deskclock"}, {"camera", "org.example.camera"},
                {"calculator", "org.example.calculator"}, {"settings", Settings.ACTION_SETTINGS}};
        for (String[] action : actions) {
            // setup() takes the activity through create, start and resume with the action extra.
            LauncherActivity trampoline = Robolectric.buildActivity(LauncherActivity.class,
                    new Intent(app, LauncherActivity.class).putExtra("action", action[0])).setup().get();
            // Must already be finishing once setup returns.
            assertTrue(action[0], trampoline.isFinishing());
            Intent started = shadowOf(app).getNextStartedActivity();
            // Returns null when no registered activity matches the intent.
            ResolveInfo target = app.getPackageManager().resolveActivity(started, 0);
            // When nothing resolves, the intent's action is compared instead, as for settings,
            // which expects Settings.ACTION_SETTINGS.
            assertEquals(action[0], action[1], target != null ? target.activityInfo.packageName : started.getAction());
        }

        // Location permissions and a fix must both be ready before "where_am_i" starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.7);
        fix.setLongitude(51.4);
        // The fix is stamped with the current elapsed-realtime time.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
        // Also drains those announcements, so the next utterance read is the location sentence.
        assertEquals(actions.length, Host.spoken(5000, actions.length).size()); // each says what it opened
        LauncherActivity whereAmI = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(app, LauncherActivity.class).putExtra("action", "where_am_i")).setup().get();
        List<String> spoken = Host.spoken(3000, 1);
        assertTrue(spoken.toString(), spoken.get(0).startsWith(PublicVals.getString(R.string.LauncherActivity_here)));
        // Still open right after it speaks.
        assertFalse(whereAmI.isFinishing());
        // Advancing the main looper by 2 s is what lets it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(whereAmI.isFinishing());
    }

    /** An app with one activity answering the filter (action plus categories). */
    private void install(String pkg, IntentFilter filter, String... categories) {
        // Registers the activity pkg + ".Main" and adds the categories to the filter before
        // attaching it, so the filter is complete when registered.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        for (String category : categories) filter.addCategory(category);
        pm.addIntentFilterForActivity(main, filter);
    }
}
