/*
 * The host's per-app language under Robolectric: Android applies the languages that an app sets
 * through LocaleManager (AppCompatDelegate.setApplicationLocales on Android 13 and later) to the
 * app's configuration and relaunches its activities; Robolectric only stores them. This applies
 * the first language to the configuration and recreates the app's live activities, each keeping
 * its stage, as Android does on a configuration change.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.LocaleManager;
import android.os.Bundle;
import android.os.LocaleList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocaleManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(value = LocaleManager.class, minSdk = 33)
public class HostLocaleManager extends ShadowLocaleManager {
    private static Application tracked;
    private static final Set<Activity> live = new LinkedHashSet<>();

    @Implementation
    @Override
    protected void setApplicationLocales(String appPackageName, LocaleList locales) {
        super.setApplicationLocales(appPackageName, locales);
        Application app = RuntimeEnvironment.getApplication();
        if (tracked != app) track(app);
        String now = app.getResources().getConfiguration().getLocales().get(0).getLanguage();
        if (locales.isEmpty() || locales.get(0).getLanguage().equals(now)) return;
        RuntimeEnvironment.setQualifiers("+" + locales.get(0).getLanguage());
        for (Activity a : new ArrayList<>(live)) a.recreate();
    }

    private static void track(Application app) {
        tracked = app;
        live.clear();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { live.add(a); }
            @Override public void onActivityDestroyed(Activity a) { live.remove(a); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        });
    }
}
