/*
 * Turns a recognised phrase into an app launch. handleVoiceCommand asks the AppCommandManager
 * singleton for a matching AppCommand and, if one exists and is enabled, launches its package.
 * launchApp gets the package's launch intent and sends it through a PendingIntent first. If that
 * throws, it falls back to a direct startActivity and shows a popup on success or on final
 * failure. suggestSimilarCommands returns an empty array for every input.
 */
package com.quadatix.rasascreenreader.appsLauncher;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.untils.Logger;

public class VoiceCommandHandler {

    private static final String TAG = "VoiceCommandHandler";
    private final Context context;
    private final AppCommandManager commandManager;

    public VoiceCommandHandler(Context context) {
        this.context = context;
        this.commandManager = AppCommandManager.getInstance(context);
    }

    /**
     * Returns without any popup when there is no PackageManager or the package has no launch
     * intent.
     */
    private void launchApp(String packageName, String appName) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) return;
        android.content.Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) return;
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP drops
        // activities above an existing instance, and NO_ANIMATION skips the transition.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (intent.resolveActivity(pm) != null) {
            try {
                // Request code 0 with FLAG_UPDATE_CURRENT means every launch reuses one
                // PendingIntent slot and replaces its intent data.
                android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(context, 0, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent != null)
                    pendingIntent.send();
                Utils.ShowMessagePopup(PublicVals.getString(R.string.VoiceCommandHandler_app_launched) + appName, false);
                Logger.d(TAG, "دستور با موفقیت اجرا شد: " + appName);
            } catch (Exception e) {
                Logger.e(TAG, "خطا در اجرای دستور: " + appName, e);
                // Fallback: if sending throws, a direct startActivity is tried, and the error
                // popup appears only if that also throws.
                try {
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e2) {Utils.ShowMessagePopup(PublicVals.getString(R.string.VoiceCommandHandler_error_launching_app) + appName, true);}
            }
        } else {Utils.ShowMessagePopup(PublicVals.getString(R.string.VoiceCommandHandler_error_launching_app) + appName, true);}
    }

    public boolean handleVoiceCommand(String command) {
        // Null or blank input returns false before any logging or lookup.
        if (command == null || command.trim().isEmpty()) return false;
        Logger.d(TAG, "دستور دریافتی: ".concat(command));
        AppCommand appCommand = commandManager.findCommand(command);
        // A disabled match is treated like no match. True means a launch was attempted, not that
        // the app started.
        if (appCommand != null && appCommand.isEnabled()) {
            Logger.d(TAG, "دستور پیدا شد: " + appCommand.getAppName());
            launchApp(appCommand.getPackageName(), appCommand.getAppName());
            return true;
        } else {Logger.d(TAG, "دستوری پیدا نشد");}
        return false;
    }

    public String[] suggestSimilarCommands(String input) {return new String[0];}
}
