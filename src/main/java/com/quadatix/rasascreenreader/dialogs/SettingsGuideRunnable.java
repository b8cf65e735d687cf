/*
 * Wraps one of seven SettingsGuideDialog openers as a Runnable. run passes the stored Context to
 * the opener that kind selects, so nothing opens at construction, only when run is invoked.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.content.Context;

public final class SettingsGuideRunnable implements Runnable {

    public final Context target;
    // Selects which settings screen run opens.
    public final int kind;

    public SettingsGuideRunnable(Context target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Kinds 0 to 5 open app, battery optimization, accessibility, restricted, notification
        // access and overlay settings. Kind 6, or any other value, opens TTS settings.
        switch (kind) {
            case 0:
                SettingsGuideDialog.openAppSettings(target);
                break;
            case 1:
                SettingsGuideDialog.openBatteryOptimizationSettings(target);
                break;
            case 2:
                SettingsGuideDialog.openAccessibilitySettings(target);
                break;
            case 3:
                SettingsGuideDialog.openRestrictedSettings(target);
                break;
            case 4:
                SettingsGuideDialog.openNotificationAccessSettings(target);
                break;
            case 5:
                SettingsGuideDialog.openOverlaySettings(target);
                break;
            default:
                SettingsGuideDialog.openTTSSettings(target);
                break;
        }
    }
}
