/*
 * Decides whether this app holds a given permission string and builds the settings intent for
 * granting it. hasPermission is the hub: it classifies the string in a fixed order (manifest
 * runtime set, app-op mapping, other android.permission names, setting keywords, accessibility)
 * and hands it to the matching checker. check, getMissingPermissions, hasAllPermissions and
 * logAllPermissions all route through it. Most checkers catch their own exceptions and answer
 * false, so a failed lookup reads as not granted. Keyword tests are case-sensitive substring
 * matches, so lowercase keys such as "overlay" or "accessibility" are what reach the setting and
 * accessibility checks.
 */
package com.quadatix.rasascreenreader.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.quadatix.rasascreenreader.accessibility.VoiceNavigationAccessibilityService;
import com.quadatix.rasascreenreader.untils.Logger;

import java.util.ArrayList;
import java.util.HashSet;

public class PermissionChecker {

    private static final String TAG = "PermissionChecker";

    /**
     * Because this is an alias for hasPermission, a null context or permission also yields false.
     */
    public static boolean check(Context c, String p) {
        return hasPermission(c, p);
    }

    public static String[] getMissingPermissions(Context c, String... t) {
        // A null array yields an empty result, whereas hasAllPermissions treats null as all
        // granted.
        if (t == null) return new String[0];
        ArrayList<String> m = new ArrayList<>();
        // Keeps input order and duplicates, and null or unknown strings are reported as missing
        // because hasPermission answers false for them. Example: {CAMERA, "overlay"} with only the
        // camera granted returns {"overlay"}.
        for (String p : t)
            if (!hasPermission(c, p)) m.add(p);
        return m.toArray(new String[0]);
    }
    /**
     * Keywords are tested in order: overlay and write-settings screens are scoped to this package,
     * accessibility opens the general list, and everything else lands on this app's details page.
     */
    public static Intent getPermissionSettingsIntent(Context context, String permission) {
        Intent intent = new Intent();

        try {
            // A null permission throws here, and the catch below turns that into the app details
            // fallback.
            if (permission.contains("overlay")) {
                intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            } else if (permission.contains("write_settings")) {
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            } else if (permission.contains("accessibility")) {
                intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            } else if (isNormalPermission(permission)) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error creating settings intent: " + e.getMessage());
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }

        // Set on every result, fallback included, so the intent can be started from a non-activity
        // context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static boolean hasAccessibilityPermission(Context c) {
        try {
            // The secure setting is a colon-separated list of enabled components. This test passes
            // only if this app's accessibility service appears in it. A null setting means none
            // are enabled.
            String s = new ComponentName(c, VoiceNavigationAccessibilityService.class).flattenToString();
            String e = Settings.Secure.getString(
                    c.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            );
            boolean enabled = e != null && e.contains(s);
            Logger.d(TAG, "Accessibility permission: " + (enabled ? "ENABLED" : "DISABLED"));
            return enabled;
        } catch (Exception e) {
            // Any exception is logged and read as disabled.
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Error checking accessibility: "), TAG);
            return false;
        }
    }

    public static boolean hasAllPermissions(Context c, String... t) {
        // Null means nothing was asked for, so it passes; an empty array passes too.
        if (t == null) return true;

        // Stops at the first missing permission, and only that one is logged.
        for (String p : t)
            if (!hasPermission(c, p)) {
                Logger.d(TAG, "Missing permission: " + p);
                return false;
            }
        return true;
    }

    private static boolean hasNotificationPermission(Context c) {
        try {
            // Called only from hasSettingPermission on API 33 and up, where POST_NOTIFICATIONS is
            // a runtime permission.
            return ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hasOverlayPermission(Context c) {
        return Settings.canDrawOverlays(c);
    }

    /**
     * A null context or permission answers false before anything is logged. A string that matches
     * no step, such as a custom key without a keyword, is logged as unknown and denied.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }

        Logger.d(TAG, "Checking permission: " + permission);

        // 1. First check if it's a normal runtime permission
        if (isNormalPermission(permission)) {
            // Every permission that permissionToAppOp maps is also in this set, so those are
            // answered by checkSelfPermission here before the app-op step is tried.
            return hasRuntimePermission(context, permission);
        }

        // 2. Check if it's a special permission (AppOps based)
        if (isSpecialPermission(permission)) {
            return hasSpecialPermission(context, permission);
        }

        // 3. Check if it's a system permission
        if (isSystemPermission(permission)) {
            // Example: "android.permission.INTERNET" is outside the runtime set and has no app-op,
            // so it is checked through PackageManager.
            return hasSystemPermission(context, permission);
        }

        // 4. Check if it's a setting permission
        if (isSettingPermission(permission)) {
            // Any string containing "overlay" or "write_settings" returns at this step, so of the
            // step-5 tests only the accessibility one can decide a result.
            return hasSettingPermission(context, permission);
        }

        // 5. Check special cases
        if (permission.contains("accessibility")) {
            // Example: "accessibility" is not in the runtime set, has no app-op, lacks the
            // android.permission. prefix and holds no setting keyword, so it arrives here.
            return hasAccessibilityPermission(context);
        }

        if (permission.contains("overlay")) {
            return hasOverlayPermission(context);
        }

        if (permission.contains("write_settings")) {
            return hasWriteSettingsPermission(context);
        }

        // Default fallback
        Logger.w(TAG, "Unknown permission type: " + permission);
        return false;
    }

    private static boolean hasRuntimePermission(Context c, String p) {
        try {
            boolean g = ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED;
            Logger.d(TAG, "Runtime permission " + p + ": " + (g ? "GRANTED" : "DENIED"));
            return g;
        } catch (Exception e) {
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Error checking runtime permission: "), TAG);
            return false;
        }
    }

    private static boolean hasSettingPermission(Context c, String p) {
        try {
            int v = Build.VERSION.SDK_INT;
            // The order matters: a string holding both "overlay" and "notification" is judged by
            // overlay access.
            if (p.contains("overlay")) return Settings.canDrawOverlays(c);
            if (p.contains("write_settings")) return Settings.System.canWrite(c);
            // Before API 33 (TIRAMISU), posting notifications needs no runtime grant, so the
            // answer is true.
            if (p.contains("notification"))
                return v >= Build.VERSION_CODES.TIRAMISU ? hasNotificationPermission(c) : true;
            return false;
        } catch (Exception e) {
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Error checking setting permission: "), TAG);
            return false;
        }
    }

    /**
     * Reads the app-op mapped from the permission for this process's uid and package; a missing
     * service or an unmapped permission yields false.
     */
    private static boolean hasSpecialPermission(Context c, String p) {
        try {
            AppOpsManager a = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
            if (a == null) return false;
            String o = permissionToAppOp(p);
            if (o == null) return false;

            int m = a.checkOpNoThrow(o, Process.myUid(), c.getPackageName());
            // MODE_DEFAULT counts as granted alongside MODE_ALLOWED; MODE_IGNORED, MODE_ERRORED
            // and any other mode count as denied.
            boolean g = m == AppOpsManager.MODE_ALLOWED || m == AppOpsManager.MODE_DEFAULT;
            Logger.d(TAG, "Special permission " + p + " (op: " + o + "): " + (g ? "GRANTED" : "DENIED"));
            return g;
        } catch (Exception e) {
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Error checking special permission: "), TAG);
            return false;
        }
    }

    private static boolean hasSystemPermission(Context c, String p) {
        try {
            boolean g = c.getPackageManager().checkPermission(p, c.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            Logger.d(TAG, "System permission " + p + ": " + (g ? "GRANTED" : "DENIED"));
            return g;
        } catch (Exception e) {
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Error checking system permission: "), TAG);
            return false;
        }
    }

    private static boolean hasWriteSettingsPermission(Context c) {
        return Settings.System.canWrite(c);
    }

    /**
     * Builds a fresh anonymous HashSet on each call and tests membership. These are the
     * permissions answered by checkSelfPermission, and adding one here also takes it out of
     * isSystemPermission's class.
     */
    private static boolean isNormalPermission(String p) {
        return new HashSet<String>() {{
            add(Manifest.permission.ACCESS_FINE_LOCATION);
            add(Manifest.permission.ACCESS_COARSE_LOCATION);
            add(Manifest.permission.CAMERA);
            add(Manifest.permission.RECORD_AUDIO);
            add(Manifest.permission.READ_CONTACTS);
            add(Manifest.permission.WRITE_CONTACTS);
            add(Manifest.permission.READ_CALL_LOG);
            add(Manifest.permission.WRITE_CALL_LOG);
            add(Manifest.permission.READ_PHONE_STATE);
            add(Manifest.permission.CALL_PHONE);
            add(Manifest.permission.READ_SMS);
            add(Manifest.permission.SEND_SMS);
            add(Manifest.permission.RECEIVE_SMS);
            add(Manifest.permission.RECEIVE_MMS);
            add(Manifest.permission.RECEIVE_WAP_PUSH);
            add(Manifest.permission.READ_EXTERNAL_STORAGE);
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            add(Manifest.permission.BODY_SENSORS);
            add(Manifest.permission.ACTIVITY_RECOGNITION);
            add(Manifest.permission.POST_NOTIFICATIONS);
        }}.contains(p);
    }

    private static boolean isSettingPermission(String p) {
        // These are case-sensitive tests on lowercase keywords, so an uppercase manifest name such
        // as "android.permission.SYSTEM_ALERT_WINDOW" does not match.
        return p.contains("overlay") || p.contains("write_settings") || p.contains("notification");
    }

    private static boolean isSpecialPermission(String p) {
        return permissionToAppOp(p) != null;
    }

    private static boolean isSystemPermission(String p) {
        // Covers any android.permission. name left over after the runtime and app-op sets; custom
        // keys fail the prefix test.
        return p.startsWith("android.permission.") && !isNormalPermission(p) && !isSpecialPermission(p);
    }

    /**
     * Logs each permission the manifest requests with its state from hasPermission, so the log
     * shows the same classification used at run time.
     */
    public static void logAllPermissions(Context c) {
        try {
            PackageInfo i = c.getPackageManager().getPackageInfo(
                    c.getPackageName(),
                    PackageManager.GET_PERMISSIONS
            );
            // requestedPermissions is null when the manifest requests none, and then nothing is
            // logged.
            String[] p = i.requestedPermissions;
            if (p != null) {
                Logger.d(TAG, "=== App Permissions ===");
                for (String s : p) {
                    boolean g = hasPermission(c, s);
                    String status = g ? "✓ GRANTED" : "✗ DENIED";
                    Logger.d(TAG, s + ": " + status);
                }
                Logger.d(TAG, "======================");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Error getting app permissions: " + e.getMessage());
        }
    }

    /**
     * Returns null for unlisted permissions. Coarse location shares the fine-location op and read
     * storage shares the write-storage op, so each pair gets the same app-op answer.
     */
    private static String permissionToAppOp(String p) {
        switch (p) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return "android:fine_location";
            case Manifest.permission.CAMERA:
                return "android:camera";
            case Manifest.permission.RECORD_AUDIO:
                return "android:record_audio";
            case Manifest.permission.READ_CONTACTS:
                return "android:read_contacts";
            case Manifest.permission.WRITE_CONTACTS:
                return "android:write_contacts";
            case Manifest.permission.READ_CALL_LOG:
                return "android:read_call_log";
            case Manifest.permission.WRITE_CALL_LOG:
                return "android:write_call_log";
            case Manifest.permission.READ_SMS:
                return "android:read_sms";
            case Manifest.permission.SEND_SMS:
                return "android:send_sms";
            case Manifest.permission.RECEIVE_SMS:
                return "android:receive_sms";
            case Manifest.permission.RECEIVE_MMS:
                return "android:receive_mms";
            case Manifest.permission.RECEIVE_WAP_PUSH:
                return "android:receive_wap_push";
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "android:write_external_storage";
        }
        return null;
    }

    /**
     * True when the user has denied p before without choosing not to be asked again.
     */
    public static boolean shouldShowRationale(Activity a, String p) {
        return a.shouldShowRequestPermissionRationale(p);
    }
}
