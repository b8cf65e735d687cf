/*
 * Starts the system Settings screens for grants a runtime prompt cannot give: accessibility,
 * notification listener access, drawing over other apps, or the app's details page. Every intent
 * carries FLAG_ACTIVITY_NEW_TASK, so each method can be called from any Context. openForFeature
 * picks the screen for a given Feature.
 */
package com.quadatix.rasascreenreader.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import ai.onnxruntime.SharedHelpers;

/**
 * فتح شاشات إعدادات الأندرويد
 */
public class SettingsNavigator {

    /**
     * فتح إعدادات الإمكانية (Accessibility) والتمرير إلى خدمة تطبيقنا
     */
    public static void openAccessibility(Context context) {
        Intent pre = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // svc identifies this app's VoiceNavigationAccessibilityService and is sent under both
        // extras below.
        String svc = SharedHelpers.concat(context.getPackageName(), "/com.quadatix.rasascreenreader.accessibility.VoiceNavigationAccessibilityService");
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // The Settings app reads these ':settings:' extras to scroll to and highlight the entry.
        // The action alone still opens the general accessibility list.
        intent.putExtra(":settings:fragment_args_key", svc);
        intent.putExtra(":settings:show_fragment_args", "{\"service\":\"" + svc + "\"}");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Fallback: open generic Accessibility settings if direct fails
            Intent fallback = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // The fallback drops the extras; if it also fails, its exception reaches the caller.
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fallback);
        }

    }

    /**
     * فتح إعدادات الوصول للإشعارات (Notification Listener)
     */
    public static void openNotificationAccess(Context context) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // There is no try/catch here, so a device without this screen throws
        // ActivityNotFoundException to the caller.
        context.startActivity(intent);
    }

    /**
     * فتح إعدادات التحكم في التراكب (Overlay)
     */
    public static void openOverlaySettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI narrows the overlay screen to this app.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * فتح إعدادات التطبيق العامة
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // fromParts builds the same package: URI that PermissionRequestHelper forms with
        // Uri.parse.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * حسب نوع الصلاحية
     */
    public static void openForFeature(Context context, Feature feature) {
        // A null feature throws NullPointerException at the switch. Every feature other than the
        // three listed, runtime ones included, gets the app details page.
        switch (feature) {
            case ACCESSIBILITY_SERVICE:
                openAccessibility(context);
                break;
            case NOTIFICATION_READER:
                openNotificationAccess(context);
                break;
            case DRAW_OVER_OTHER_APPS:
                openOverlaySettings(context);
                break;
            default:
                openAppSettings(context);
                break;
        }
    }
}
