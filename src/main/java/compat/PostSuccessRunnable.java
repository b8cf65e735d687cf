package compat;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Runtime permission calls of the permission flow, handed on to ActivityCompat.
 */
public class PostSuccessRunnable {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
