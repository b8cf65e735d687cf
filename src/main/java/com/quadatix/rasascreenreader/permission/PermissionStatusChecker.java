/*
 * Answers three yes-or-no questions about grants made in system Settings. It queries the system on
 * each call and caches nothing.
 */
package com.quadatix.rasascreenreader.permission;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

import androidx.core.app.NotificationManagerCompat;

/**
 * فاحص حالة الصلاحيات (مختصر)
 */
public class PermissionStatusChecker {

    public static boolean isAccessibilityEnabled(Context context) {
        String serviceId = context.getPackageName();
        AccessibilityManager am = (AccessibilityManager)
                context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // FEEDBACK_ALL_MASK includes enabled services of every feedback type.
        List<AccessibilityServiceInfo> serviceList =
                am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

        for (AccessibilityServiceInfo info : serviceList) {
            // Service ids have the form package/class, so a prefix match on the package name
            // accepts any of this app's services.
            if (info.getId().startsWith(serviceId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        // Checks by package, so any notification listener component of this app counts.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static boolean isOverlayGranted(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
