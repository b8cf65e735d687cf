package com.quadatix.rasascreenreader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.Logger;

/**
 * Speaks install, update and removal of non-system apps other than this one. Labels are cached in
 * the "installed_apps" preferences so they survive the package being gone.
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "PackageChangeReceiver";

    /**
     * When the package is no longer installed the cached label is used. This can be null if none
     * was ever saved; any other failure returns the package name.
     */
    private String getAppName(Context context, String packageName) {
        try {
            // ابتدا سعی کنیم اطلاعات رو از pm بگیریم (وقتی اپ هنوز نصبه)
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // اگر پیدا نشد (مثلاً حذف شده)، از ذخیره‌شده استفاده کن
            return getSavedAppName(context, packageName);
        } catch (Exception e) {
            return packageName; // کلی
        }
    }

    private String getSavedAppName(Context context, String packageName) {
        // گرفتن اسم اپ از SharedPreferences
        android.content.SharedPreferences prefs = context.getSharedPreferences("installed_apps", Context.MODE_PRIVATE);
        return prefs.getString(packageName, null); // اگر نبود، null برگردون
    }

    /**
     * Any lookup failure, including a package already removed, counts as a user app, so removal
     * broadcasts are not filtered out here.
     */
    private boolean isSystemApp(String packageName, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            return false; // اگر پیدا نشد، اپ کاربر است
        }
    }

    private void saveAppName(Context context, String packageName, String appName) {
        // Null labels and labels equal to the package name (the fallback value) are not cached, so
        // the cache holds only real labels.
        if (appName != null && !appName.equals(packageName)) { // فقط اسم واقعی ذخیره کن
            android.content.SharedPreferences prefs = context.getSharedPreferences("installed_apps", Context.MODE_PRIVATE);
            prefs.edit().putString(packageName, appName).apply();
            Logger.d(TAG, "Saved app name: " + packageName + " = " + appName);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (!PublicVals.getSettings().getPackageChangeReceiver()) {
            return;
        }

        Uri data = intent.getData();
        if (data == null) {
            return;
        }

        // For package broadcasts the data URI is "package:<name>", so the scheme-specific part is
        // the package name.
        String packageName = data.getSchemeSpecificPart();

        // نادیده گرفتن تغییرات توسط خود اپ (مثل نصب یا آپدیت)
        if (packageName.equals(context.getPackageName())) {
            return;
        }

        // نادیده گرفتن اپ‌های سیستم
        if (isSystemApp(packageName, context)) {
            return;
        }

        String message = "";
        String appName;

        // Any other action leaves message empty, and nothing is spoken.
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                // the added half of an update is told by PACKAGE_REPLACED, as the removed half is
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) break;
                // اپ نصب شد - اسم رو بگیر و ذخیره کن
                appName = getAppName(context, packageName);
                saveAppName(context, packageName, appName);
                message = PublicVals.getString(R.string.PackageChangeReceiver_app_installed)
                    + appName + " " + PublicVals.getString(R.string.PackageChangeReceiver_app_do_Installed);
                break;

            case Intent.ACTION_PACKAGE_REMOVED:
                // فقط اگر واقعاً حذف شد (نه آپدیت)
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    // اسم اپ حذف‌شده رو از ذخیره‌شده می‌گیریم؛ اگر نبود فقط پیام کلی رو پخش می‌کنیم
                    appName = getSavedAppName(context, packageName);
                    message = PublicVals.getString(R.string.PackageChangeReceiver_app_removed);
                    if (appName != null) message += " " + appName;
                }

                break;

            case Intent.ACTION_PACKAGE_REPLACED:
                // اپ آپدیت شد - اسم رو بگیر و ذخیره کن
                appName = getAppName(context, packageName);
                saveAppName(context, packageName, appName);
                message = PublicVals.getString(R.string.PackageChangeReceiver_app_updated)
                    + appName + " " + PublicVals.getString(R.string.PackageChangeReceiver_app_do_updated);
                break;
        }

        if (message.isEmpty()) {
            return;
        }

        Logger.d(TAG, message);
        // اضافه کردن متن به صف خواندن
        CGataTextToSpeech.SayToQueue(context, message);
    }
}
