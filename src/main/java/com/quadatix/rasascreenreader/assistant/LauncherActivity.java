/*
 * Turns the "action" extra of the starting intent into an app launch. onCreate picks one opener
 * per action, and the opener reports the result through Utils.ShowMessagePopup, with the error
 * flag true on failure. Most openers go through startActivitySafely, which starts the given intent
 * if it resolves and otherwise tries each listed package's launch intent in order. Every intent
 * gets the flags from addFlags. Each action except "where_am_i" ends with the activity finished
 * right after its opener returns; that one waits for a LocationUtils callback, which posts a
 * delayed runnable.
 */
package com.quadatix.rasascreenreader.assistant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import ai.onnxruntime.SharedHelpers;
import com.quadatix.rasascreenreader.BaseActivity;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.untils.LocationUtils;
import com.quadatix.rasascreenreader.untils.Logger;

public class LauncherActivity extends BaseActivity {
    private static final int LOCATION_PERMISSION_REQUEST = 1001;
    private static int pendingAction = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra closes the activity with nothing launched; an action string that matches
        // no case also falls through to finish.
        String action = getIntent().getStringExtra("action");
        if (action == null) {
            finish();
            return;
        }
        switch (action) {
            case "gallery": openGalleryIntent(); break;
            case "calculator": openCalculatorIntent(); break;
            case "camera": openCameraIntent(); break;
            case "messages": openMessagesIntent(); break;
            case "settings": openSettingsIntent(); break;
            case "clock": openClockIntent(); break;
            // The location lookup finishes the activity itself once it completes
            case "where_am_i": sayLocation(); return;
        }

        // Runs right after the opener has started the other app, and overridePendingTransition(0,
        // 0) suppresses this activity's exit animation.
        finish();
        overridePendingTransition(0, 0);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openCameraIntent() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        addFlags(i);
        // The system image-capture intent is tried first; the camera packages are consulted only
        // when it resolves to no activity.
        startActivitySafely(i, PublicVals.getString(R.string.LauncherActivity_camera), "com.android.camera", "com.google.android.GoogleCamera", "com.huawei.camera");
    }

    private void openGalleryIntent() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setType("image/*");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        addFlags(i);
        startActivitySafely(i, PublicVals.getString(R.string.LauncherActivity_gallery), "com.google.android.apps.photos", "com.android.gallery3d", "com.miui.gallery");
    }

    /**
     * Three fallbacks in order: any app in the calculator category, then each known package's
     * launch intent, then explicit package/class pairs. Every attempt is wrapped, so an exception
     * just moves on to the next one. The not-found message appears only after all of them fail.
     */
    private void openCalculatorIntent() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addFlags(intent);
            // A null result means no app declares CATEGORY_APP_CALCULATOR, so the package list is
            // tried instead of letting startActivity throw.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                Utils.ShowMessagePopup(this, PublicVals.getString(R.string.LauncherActivity_calculator_opened), false);
                return;
            }
        } catch (Exception e) {
        }
        String[] commonPackages = {"com.google.android.calculator", "com.android.calculator2", "com.sec.android.app.calculator", "com.miui.calculator", "com.oneplus.calculator", "com.coloros.calculator", "com.huawei.calculator", "com.samsung.android.calculator", "com.motorola.calculator", "com.asus.calculator", "com.sonyericsson.android.calculator", "com.vivo.calculator", "com.oppo.calculator", "com.lenovo.calculator", "com.transsion.calculator", "com.simplemobiletools.calculator"};
        for (String pkg : commonPackages) {
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    addFlags(intent);
                    startActivity(intent);
                    Utils.ShowMessagePopup(this, PublicVals.getString(R.string.LauncherActivity_calculator_opened), false);
                    return;
                }
            } catch (Exception e) {
            }
        }
        // These components are started without resolving first; a missing package or class throws
        // ActivityNotFoundException, and the catch moves on to the next pair. This is why
        // com.miui.calculator appears with three different class names.
        String[][] calculatorActivities = {{"com.google.android.calculator", "com.android.calculator2.Calculator"}, {"com.android.calculator2", "com.android.calculator2.Calculator"}, {"com.sec.android.app.calculator", "com.sec.android.app.calculator.Calculator"}, {"com.samsung.android.calculator", "com.samsung.android.calculator.Calculator"}, {"com.miui.calculator", "com.miui.calculator.cal.CalculatorActivity"}, {"com.miui.calculator", "com.miui.calculator.cal.ScientificCalculatorActivity"}, {"com.miui.calculator", "com.miui.calculator.cal.CalculatorActivityNew"}, {"com.huawei.calculator", "com.huawei.calculator.calculator.Calculator"}, {"com.hihonor.calculator", "com.hihonor.calculator.calculator.Calculator"}, {"com.oneplus.calculator", "com.oneplus.calculator.Calculator"}, {"com.coloros.calculator", "com.coloros.calculator.activity.CalculatorActivity"}, {"com.vivo.calculator", "com.vivo.calculator.CalculatorActivity"}, {"com.motorola.calculator", "com.motorola.calculator.Calculator"}, {"com.asus.calculator", "com.asus.calculator.Calculator"}, {"com.sonyericsson.android.calculator", "com.sonyericsson.android.calculator.Calculator"}, {"com.simplemobiletools.calculator", "com.simplemobiletools.calculator.activities.CalculatorActivity"}};
        for (String[] pair : calculatorActivities) {
            try {
                Intent intent = new Intent();
                intent.setClassName(pair[0], pair[1]);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                addFlags(intent);
                startActivity(intent);
                Utils.ShowMessagePopup(this, PublicVals.getString(R.string.LauncherActivity_calculator_opened), false);
                return;
            } catch (Exception e) {
            }
        }
        Utils.ShowMessagePopup(this, PublicVals.getString(R.string.LauncherActivity_calculator_not_found), true);
    }

    /**
     * Shared by every opener: MULTIPLE_TASK together with NEW_TASK asks for a fresh task even if
     * the target already has one, and NO_ANIMATION skips the launch transition.
     */
    private void addFlags(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    private void openMessagesIntent() {
        String[] pkgs = {"com.google.android.apps.messaging", "com.android.mms", "com.samsung.android.messaging"};
        // A null intent makes startActivitySafely skip the resolve check and go straight to the
        // package list.
        startActivitySafely(null, PublicVals.getString(R.string.LauncherActivity_messages), pkgs);
    }

    private void openSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        addFlags(intent);
        // There is no package fallback here; the settings intent either starts or the not-found
        // message is shown.
        safeStart(intent, PublicVals.getString(R.string.LauncherActivity_settings));
    }

    /**
     * The success message is shown only after startActivity returns without throwing; any
     * exception, including ActivityNotFoundException, becomes the not-found message with the error
     * flag set.
     */
    private void safeStart(Intent i, String name) {
        try {
            startActivity(i);
            Utils.ShowMessagePopup(this, PublicVals.getString(R.string.LauncherActivity_app_launched) + name, false);
        } catch (Exception e) {
            Utils.ShowMessagePopup(this, PublicVals.getString(R.string.LauncherActivity_app_not_found) + name, true);
        }
    }

    private void openClockIntent() {
        String[] pkgs = {"com.google.android.deskclock", "com.android.deskclock", "com.sec.android.app.clockpackage"};
        startActivitySafely(null, PublicVals.getString(R.string.LauncherActivity_clock), pkgs);
    }

    private void sayLocation() {
        pendingAction = 1;
        // onCreate returned without finishing for this action, so the activity stays open until
        // one of these callbacks posts its delayed runnable.
        LocationUtils.getCurrentLocation(this, new LocationUtils.LocationResult() {
            @Override
            public void onLocationReceived(double lat, double lng) {
                String loc = PublicVals.getString(R.string.LauncherActivity_here);
                Utils.ShowMessagePopup(loc, false);
                // Success and failure both post the same runnable after 2000 ms.
                finishAfterDelay(2000);
            }
            @Override
            public void onLocationFailed(String errorMessage) {
                Utils.ShowMessagePopup(PublicVals.getString(R.string.LauncherActivity_error), true);
                finishAfterDelay(2000);
            }
        });
    }

    private void finishAfterDelay(long milis) {
        // Posting through the main looper makes the runnable run on the UI thread whichever thread
        // delivered the location callback; DispatchRunnable is given the code 2 and this activity.
        new Handler(Looper.getMainLooper()).postDelayed(new DispatchRunnable(2, this), milis);
    }

    /**
     * If the intent is null or resolves to nothing, the packages are tried in order and the first
     * with a non-null launch intent is started. If none has one, the not-found message is shown.
     * Example: when ACTION_IMAGE_CAPTURE does not resolve and com.android.camera is not installed,
     * com.google.android.GoogleCamera is tried next. Here the message is shown before
     * startActivity is called.
     */
    private void startActivitySafely(Intent intent, String appName, String... pkgs) {
        if (intent == null || intent.resolveActivity(getPackageManager()) == null) {
            for (String pkg : pkgs) {
                Intent pkgIntent = getPackageManager().getLaunchIntentForPackage(pkg);
                if (pkgIntent != null) {
                    pkgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    addFlags(pkgIntent);
                    Utils.ShowMessagePopup(this, PublicVals.getString(R.string.LauncherActivity_app_launched) + appName, false);
                    startActivity(pkgIntent);
                    return;
                }
            }
            Utils.ShowMessagePopup(this, PublicVals.getString(R.string.LauncherActivity_app_not_found) + appName, true);
        } else {
            Utils.ShowMessagePopup(this, PublicVals.getString(R.string.LauncherActivity_app_launched) + appName, false);
            startActivity(intent);
        }
    }

    /**
     * Starts the launch activity of com.quadatix.rasascreenreader from any Context. Returns false
     * when that package has no launch intent or when lookup or start throws; the exception is
     * logged through SharedHelpers.logError.
     */
    public static boolean launchRasaVisionApp(Context context) {
        try {
            String targetPackage = "com.quadatix.rasascreenreader";
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(targetPackage);

            if (intent != null) {
                context.startActivity(intent);
                Logger.d("AppLauncher", "برنامه رسا ویژن با موفقیت باز شد");
                return true;
            } else {
                Logger.e("AppLauncher", "برنامه رسا ویژن نصب نیست");
                return false;
            }
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("خطا در باز کردن برنامه: "), "AppLauncher");
            return false;
        }
    }
}
