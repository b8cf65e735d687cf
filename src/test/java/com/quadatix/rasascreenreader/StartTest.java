/*
 * Checks that the manifest launches FirstpageActivity within RasaApplication, and that the splash,
 * once set up, shows a label ending in a colon and the build's version name.
 */
package com.quadatix.rasascreenreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherFromManifestShowsVersion() {
        // The application Robolectric built must be the manifest's own class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof RasaApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quadatix.rasascreenreader");
        assertEquals(FirstpageActivity.class.getName(), launch.getComponent().getClassName());

        FirstpageActivity activity = Robolectric.buildActivity(FirstpageActivity.class, launch).setup().get();
        TextView version = activity.findViewById(R.id.txtFirstPageVersion);
        // The version label is only checked for its ending, so its prefix may change freely.
        assertTrue(version.getText().toString().endsWith(": " + BuildConfig.VERSION_NAME));
    }
}
