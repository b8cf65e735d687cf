/*
 * Static voice-assistant actions: opening built-in apps by command key, opening the camera behind
 * a permission check, reporting weather and the current place from a location fix, and switching
 * the torch. Launch requests go through createTargetIntent, which maps a key to the first matching
 * activity the PackageManager resolves, and then through launchAction, which sends the intent and
 * reports the outcome with ShowMessagePopup. Where no Context is at hand, the code falls back to
 * the CoreService instance and then RasaApplication.appContext. Permission requests need a live
 * TtsSettingsActivity and resume the action from their callback. Weather and location first get
 * coordinates from LocationUtils, then call the matching APIs method and show or speak the answer.
 */
package com.quadatix.rasascreenreader.assistant;

import static android.content.ContentValues.TAG;
import static com.quadatix.rasascreenreader.Utils.ShowMessagePopup;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.RasaApplication;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.appsLauncher.VoiceCommandHandler;
import com.quadatix.rasascreenreader.network.APIs;
import com.quadatix.rasascreenreader.network.ApiCallback;
import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.PermissionHelperNew;
import com.quadatix.rasascreenreader.permission.PermissionOrchestrator;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.services.CoreService;
import com.quadatix.rasascreenreader.untils.JsonUtils;
import com.quadatix.rasascreenreader.untils.LocationUtils;
import com.quadatix.rasascreenreader.untils.Logger;
import com.google.gson.JsonObject;

import java.util.Map;

public class CommadTools {

    /**
     * Torch state as last set by toggleFlashlight, starting false; a torch switched outside this
     * class is not seen here, so action 0 does nothing unless this class turned it on.
     */
    private static boolean isFlashOn;

    /**
     * Resolves a Context, builds the intent for commandKey and fires it through a PendingIntent.
     * Each popup text is a string resource followed by appNameForMessage. A missing Context, or an
     * unknown or unresolvable target, ends with an error popup and no launch.
     */
    public static void launchAction(String commandKey, String appNameForMessage) {
        Context ctx = CoreService.getInstance();
        if (ctx == null) {
            ctx = RasaApplication.appContext; // fallback
            if (ctx == null) {
                Logger.e(TAG, "هیچ Context‌ای در دسترس نیست");
                ShowMessagePopup(PublicVals.getString(R.string.CommadTools_error_launching_app) + appNameForMessage, true);
                return;
            }
        }

        Intent intent = createTargetIntent(commandKey);
        if (intent == null) {
            Logger.w(TAG, "Intent برای دستور \"" + commandKey + "\" پیدا نشد");
            ShowMessagePopup(PublicVals.getString(R.string.CommadTools_app_not_found) + appNameForMessage, true);
            return;
        }

        try {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for equal
            // intents and refreshes its extras; FLAG_IMMUTABLE satisfies the mutability flag that
            // Android 12 and later require.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    ctx,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            pendingIntent.send();
            ShowMessagePopup(PublicVals.getString(R.string.CommadTools_app_launched) + appNameForMessage, false);
            Logger.d(TAG, "دستور با موفقیت اجرا شد: " + commandKey);
        }  catch (Exception e) {
            Logger.e(TAG, "خطا در اجرای دستور: " + commandKey, e);
            // Second attempt: NEW_TASK is added because ctx is a service or application Context
            // rather than an Activity, and starting an activity from such a Context without it
            // throws. Success on this path shows no popup.
            try {
                // تلاش با startActivity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (Exception ex) {
                ShowMessagePopup(PublicVals.getString(R.string.CommadTools_error_launching_app) + appNameForMessage, true);
            }
        }

    }

    /**
     * Delegates to the public overload, which resolves its own Context.
     */
    private static void launchAction(Context ctx, String commandKey, String label) {

        launchAction(commandKey, label);
    }

    public static void askAboHava(Context ctx) {
        sayAboHava(ctx);
    }

    public static void askWhereAmI(Context ctx, boolean isFirstLocation) {
        sayLocation(ctx, isFirstLocation);
    }

    /**
     * Maps a command key to a launchable intent. It returns null when the key is unknown, no
     * candidate app resolves, or no Context exists. The key is lowercased and trimmed first, so "
     * Camera " matches the camera case.
     */
    private static Intent createTargetIntent(String commandKey) {
        Context ctx = CoreService.getInstance();
        if (ctx == null) {
            ctx = RasaApplication.appContext;
            if (ctx == null) {
                Logger.e("RasaVoiceService", "Context برای createTargetIntent موجود نیست!");
                return null;
            }
        }

        PackageManager pm = ctx.getPackageManager();

        switch (commandKey.toLowerCase().trim()) {

            case "calculator":
                // Explicit components are tried top to bottom and the first one the PackageManager
                // resolves wins, so row order sets the priority between device-specific
                // calculators.
                String[][] calcTargets = {
                        // Xiaomi / MIUI / Poco / Redmi (الویت اول)
                        {"com.miui.calculator", "com.miui.calculator.cal.CalculatorActivity"},
                        {"com.miui.calculator", "com.miui.calculator.cal.CalculatorVerticalActivity"},
                        {"com.miui.calculator", "com.miui.calculator.cal.ScientificCalculatorActivity"},
                        {"com.miui.calculator", "com.miui.calculator.cal.CalculatorActivityNew"},
                        {"com.miui.calculator2", "com.miui.calculator2.Calculator"},
                        // Google Pixel / Stock
                        {"com.google.android.calculator", "com.google.android.apps.calculator.CalculatorActivity"},
                        {"com.android.calculator2", "com.android.calculator2.Calculator"},
                        // Samsung
                        {"com.sec.android.app.calculator", "com.sec.android.app.popupcalculator.Calculator"},
                        {"com.samsung.android.calculator", "com.samsung.android.calculator.CalculatorActivity"},
                        // Huawei / Honor
                        {"com.huawei.calculator", "com.huawei.calculator.calculator.Calculator"},
                        {"com.hihonor.calculator", "com.hihonor.calculator.calculator.Calculator"},
                        // OnePlus / OPPO / Realme ( ColorOS/OxygenOS )
                        {"com.oneplus.calculator", "com.oneplus.calculator.Calculator"},
                        {"com.oneplus.calculator", "com.oneplus.calculator.activity.MainActivity"},
                        {"com.coloros.calculator", "com.coloros.calculator.activity.CalculatorActivity"},
                        {"com.coloros.calculator", "com.coloros.calculator.calculator.CalculatorActivity"},
                        // Vivo
                        {"com.vivo.calculator", "com.vivo.calculator.CalculatorActivity"},
                        {"com.bbk.calculator", "com.bbk.calculator.CalculatorActivity"},
                        // Motorola / Lenovo
                        {"com.motorola.calculator", "com.motorola.calculator.Calculator"},
                        {"com.motorola.calculator", "com.motorola.calculator.activity.MainActivity"},
                        {"com.lenovo.calculator", "com.lenovo.calculator.Calculator"},
                        {"com.lenovo.calculator", "com.lenovo.calculator.activity.CalculatorActivity"},
                        // Sony
                        {"com.sonyericsson.android.calculator", "com.sonyericsson.android.calculator.Calculator"},
                        // LG
                        {"com.lge.calculator", "com.lge.calculator.Calculator"},
                        // Tecno / Infinix / Itel
                        {"com.transsion.calculator", "com.transsion.calculator.CalculatorActivity"},
                        // سایر معروف
                        {"com.simplemobiletools.calculator", "com.simplemobiletools.calculator.activities.CalculatorActivity"}
                };
                for (String[] target : calcTargets) {
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(target[0], target[1]));
                        // NEW_TASK allows a start from a non-activity Context. CLEAR_TOP reuses an
                        // existing instance of the activity by clearing those above it.
                        // NO_ANIMATION skips the transition.
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NO_ANIMATION
                        );
                        // resolveActivity returns null when the named component is not present,
                        // which moves the loop on to the next row.
                        if (pm.resolveActivity(intent, 0) != null) {
                            Logger.d(TAG, "ماشین حساب باز شد: " + target[0] + "/" + target[1]);
                            return intent; // موفق → return فوری
                        }
                    } catch (Exception e) {
                        // A failure on one row is logged and skipped, so the remaining rows are
                        // still tried.
                        Logger.w(TAG, "تلاش برای " + target[1] + " شکست: " + e.getMessage());
                    }
                }

                // هیچ ماشین حسابی پیدا نشد
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // Last resort after every explicit row failed: any app that declares the
                // calculator category, or null if none does.
                intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(pm) != null) {
                    return intent;
                }
                return null;

            // The camera case prefers any app handling the image-capture action. Otherwise it asks
            // for a launch intent of the stock camera package, which is null when that package is
            // absent.
            case "camera":
                // intent was declared in the calculator case; all cases share the switch block's
                // scope, so it is assigned here rather than redeclared.
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (intent.resolveActivity(pm) != null) {
                    return intent;
                }
                // Stock Camera (AOSP / برخی برندها)
                return pm.getLaunchIntentForPackage("com.android.camera");

            case "messages":
                // پیام‌رسان‌های معروف
                String[] messagePackages = {"com.google.android.apps.messaging", "com.android.mms", "com.miui.sms"};
                // getLaunchIntentForPackage yields null for a package that is not installed or has
                // no launcher entry, so the first hit in list order is returned. The gallery and
                // clock cases follow the same pattern.
                for (String pkg : messagePackages) {
                    intent = pm.getLaunchIntentForPackage(pkg);
                    if (intent != null) return intent;
                }
                return null;

            case "gallery":
                // گالری‌های معروف
                String[] galleryPackages = {"com.miui.gallery", "com.google.android.apps.photos", "com.android.gallery3d"};
                for (String pkg : galleryPackages) {
                    intent = pm.getLaunchIntentForPackage(pkg);
                    if (intent != null) return intent;
                }
                return null;

            case "clock":
                // ساعت‌های معروف
                String[] clockPackages = {"com.android.deskclock", "com.google.android.deskclock"};
                for (String pkg : clockPackages) {
                    intent = pm.getLaunchIntentForPackage(pkg);
                    if (intent != null) return intent;
                }
                return null;

            case "settings":
                // Unlike the other cases, this intent is returned without a resolve check.
                return new Intent(Settings.ACTION_SETTINGS);

            // Unknown keys give null, which launchAction and launchAction1 turn into the
            // app-not-found popup.
            default:
                return null;
        }
    }

    /**
     * Permission dialogs need a foreground Activity. Only the TtsSettingsActivity instance
     * qualifies, and only while it is neither finishing nor destroyed; otherwise the result is
     * null.
     */
    private static Activity getAvailableActivity() {
        Activity act = TtsSettingsActivity.getInstance();
        if (act != null && !act.isFinishing() && !act.isDestroyed()) {
            return act;
        }
        return null;
    }

    /**
     * Alternative launcher that requires CoreService's voice engine to exist. It starts the
     * activity directly from the CoreService instance, with no PendingIntent step and no second
     * attempt.
     */
    public static void launchAction1(String commandKey, String appNameForMessage) {
        if (CoreService.getVoiceEngine() == null) {
            ShowMessagePopup(PublicVals.getString(R.string.CommadTools_error_launching_app) + appNameForMessage, true);
            Logger.w(TAG, "launchAction: سرویس هنوز آماده نیست (instance null)");
            return;
        }

        Intent intent = createTargetIntent(commandKey);
        if (intent == null) {
            Logger.w(TAG, "Intent برای دستور \"" + commandKey + "\" پیدا نشد");
            ShowMessagePopup(PublicVals.getString(R.string.CommadTools_app_not_found) + appNameForMessage, true);
            return;
        }

        // NEW_TASK is needed to start from a service Context; CLEAR_TOP brings an existing
        // instance forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            CoreService.getInstance()
                    .startActivity(intent);
            ShowMessagePopup(PublicVals.getString(R.string.CommadTools_app_launched) + appNameForMessage, false);
            Logger.d(TAG, "دستور با موفقیت اجرا شد: " + commandKey);
        } catch (Exception e) {
            ShowMessagePopup(PublicVals.getString(R.string.CommadTools_error_launching_app) + appNameForMessage, true);
            Logger.e(TAG, "خطا در اجرای دستور: " + commandKey, e);
        }
    }

    /**
     * Gives user-defined app commands a turn: a fresh VoiceCommandHandler is built on each call,
     * and the result is true only when it reports the command handled.
     */
    public static boolean openApps(Context ctx, String command) {
        VoiceCommandHandler handler = new VoiceCommandHandler(ctx);
        if (handler.handleVoiceCommand(command)) {
            Logger.d("Service", "دستور سفارشی اجرا شد");
            return true;
        }
        return false;
    }

    public static void openCalculator(Context ctx) {
        launchAction(ctx, "calculator", PublicVals.getString(R.string.CommadTools_calculator));
    }

    /**
     * Falls back from the passed Context to the CoreService instance and then the application
     * Context. The camera opens when permission is granted, or when the result can proceed and is
     * limited, after its message is shown. A result that can proceed but is neither granted nor
     * limited does nothing. One that cannot proceed starts a permission request.
     */
    public static void openCamera(Context ctx1) {
        if (ctx1 == null) {
            ctx1 = CoreService.getInstance();
            if (ctx1 == null) {
                ctx1 = RasaApplication.appContext;
            }
        }
        final Context ctx = ctx1;
        PermissionOrchestrator.PermissionResult result = PermissionHelperNew.checkFeaturePermissionDetailed(ctx, Feature.CAMERA_ASSISTANT);
        if (result.canProceed) {
            if (result.type == PermissionOrchestrator.PermissionResultType.GRANTED) {
                launchAction("camera", PublicVals.getString(R.string.CommadTools_camera));
            } else {
                if (result.isLimited) {
                    ShowMessagePopup(result.message, false);
                    launchAction("camera", PublicVals.getString(R.string.CommadTools_camera));
                }
            }
        } else {
            requestCameraPermission(ctx);
        }
    }

    public static void openClock(Context ctx) {
        launchAction(ctx, "clock", PublicVals.getString(R.string.CommadTools_clock));
    }

    /**
     * Opens a fixed web page in the default viewer through the application Context, which is why
     * NEW_TASK is added before starting it.
     */
    public static void openFalHafez(Context ctx) {
        Uri uri = Uri.parse("https://fal.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // این خط خیلی مهمه!
        RasaApplication.appContext.startActivity(intent);

    }

    public static void openGallery(Context ctx) {
        launchAction(ctx, "gallery", PublicVals.getString(R.string.CommadTools_gallery));
    }

    public static void openMessages(Context ctx) {
        launchAction(ctx, "messages", PublicVals.getString(R.string.CommadTools_messages));
    }

    public static void openSettings(Context ctx) {
        launchAction(ctx, "settings", PublicVals.getString(R.string.CommadTools_settings));
    }

    /**
     * Asks for camera permission through PermissionOrchestrator and launches the camera from the
     * callback once the result can proceed. Without a live Activity, only a popup asking to open
     * the app is shown; a null context returns with no popup.
     */
    private static void requestCameraPermission(Context context) {
        if (context == null) return;

        Activity activity = getAvailableActivity();
        if (activity == null) {
            ShowMessagePopup(PublicVals.getString(R.string.CommadTools_open_app_for_camera_permission), true);
            return;
        }

        PermissionOrchestrator.getInstance().requestSingle(
                activity,
                Feature.CAMERA_ASSISTANT,
                new PermissionOrchestrator.PermissionCallback() {

                    @Override
                    public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                        if (result.canProceed) {
                            launchAction("camera",PublicVals.getString(R.string.CommadTools_camera));
                        } else {
                            ShowMessagePopup(result.message, true);
                        }
                    }

                    @Override
                    public void onProgress(Feature currentFeature, int completed, int total) {
                        // می‌تونی Progress رو لاگ کنی یا UI آپدیت کنی
                    }

                    @Override
                    public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> results) {
                    }

                    @Override
                    public void onError(String error) {
                        ShowMessagePopup(PublicVals.getString(R.string.CommadTools_error_colon) + error, true);
                    }
                }
        );
    }

    /**
     * Same flow as the camera request, for location. A result that can proceed re-enters
     * askWhereAmI with the same first-location flag; otherwise the result message is shown.
     */
    private static void requestLocationPermission(Context context, boolean RetIsFirst) {

        Activity activity = getAvailableActivity();
        if (activity == null) {
            ShowMessagePopup(PublicVals.getString(R.string.CommadTools_open_app_for_camera_permission), true);
            return;
        }

        PermissionOrchestrator.getInstance().requestSingle(
                activity,
                Feature.LOCATION_ASSISTANT,
                new PermissionOrchestrator.PermissionCallback() {

                    @Override
                    public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                        if (result.canProceed) {
                            askWhereAmI(context, RetIsFirst);
                        } else {
                            ShowMessagePopup(result.message, true);
                        }
                    }

                    @Override
                    public void onProgress(Feature currentFeature, int completed, int total) {
                        // می‌تونی Progress رو لاگ کنی یا UI آپدیت کنی
                    }

                    @Override
                    public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> results) {
                    }

                    @Override
                    public void onError(String error) {
                        ShowMessagePopup(PublicVals.getString(R.string.CommadTools_error_colon) + error, true);
                    }
                }
        );
    }

    /**
     * Gets a location fix, then requests weather for lat and lng and shows one popup built from
     * the Weather, Temperature and WindSpeed fields, each read as empty when missing. For example,
     * Weather clear, Temperature 20 and WindSpeed 5 give the prefix + clear ، temp label + 20 ،
     * wind label + 5, a space and the suffix.
     */
    private static void sayAboHava(Context context) {
        if (context == null) {
            context = PublicVals.getContext();
        }
        final Context finalContext = context;
        LocationUtils.getCurrentLocation(context,
                new LocationUtils.LocationResult() {
                    @Override
                    public void onLocationReceived(double lat, double lng) {
                        APIs.call_getweather(finalContext.getApplicationContext(), false, new ApiCallback() {
                            @Override
                            public void onSuccess(JsonObject response) {
                                ShowMessagePopup(
                                        PublicVals.getString(R.string.CommadTools_weather_prefix) + JsonUtils.ReadString(response, "Weather", "") + " ، " +
                                                PublicVals.getString(R.string.CommadTools_weather_temp) + JsonUtils.ReadString(response, "Temperature", "") + " ، " +
                                                PublicVals.getString(R.string.CommadTools_weather_wind) + JsonUtils.ReadString(response, "WindSpeed", "") +" " + PublicVals.getString(R.string.CommadTools_weather_suffix),
                                        false
                                );
                            }

                            @Override
                            public void onError(String error) {
                                ShowMessagePopup(PublicVals.getString(R.string.CommadTools_weather_error), true);
                            }

                        }, lat, lng);
                    }

                    @Override
                    public void onLocationFailed(String error) {
                        ShowMessagePopup(error, true);
                    }
                });
    }

    /**
     * Gets a location fix and asks the location API for a place name: fulllocation when
     * isFirstLocation is true, shortlocation otherwise.
     */
    private static void sayLocation(Context context, boolean isFirstLocation) {
        if (context == null) {
            context = PublicVals.getContext();
        }
        final Context finalContext = context;
        LocationUtils.getCurrentLocation(context,
                new LocationUtils.LocationResult() {
                    @Override
                    public void onLocationReceived(double lat, double lng) {
                        APIs.call_getlocation(finalContext, false, new ApiCallback() {
                            @Override
                            public void onSuccess(JsonObject response) {
                                String say_location;
                                if (!isFirstLocation) {
                                    // The not-found string doubles as the default, so the equality
                                    // check below treats a missing field, and a field holding
                                    // exactly that text, as nothing to report, and no popup or
                                    // speech follows.
                                    say_location = JsonUtils.ReadString(response, "shortlocation", PublicVals.getString(R.string.CommadTools_location_not_found));
                                } else {
                                    say_location = JsonUtils.ReadString(response, "fulllocation", PublicVals.getString(R.string.CommadTools_location_not_found));
                                }
                                if (!say_location.equals(PublicVals.getString(R.string.CommadTools_location_not_found))) {
                                    ShowMessagePopup(say_location, false);
                                    // stop is called first, so any speech in progress ends before
                                    // the place name is spoken.
                                    CGataTextToSpeech.stop(finalContext);
                                    CGataTextToSpeech.Say(finalContext, say_location);
                                }
                            }

                            @Override
                            public void onError(String error) {
                                ShowMessagePopup(PublicVals.getString(R.string.CommadTools_location_error), true);
                            }

                        }, lat, lng);
                    }

                    @Override
                    public void onLocationFailed(String error) {
                        ShowMessagePopup(error, true);
                        // On a failed fix the error is shown and passed to SayToQueue, which,
                        // unlike the success path, does not stop current speech first.
                        CGataTextToSpeech.SayToQueue(finalContext, error);
                    }
                });
    }

    /**
     * Switches the torch of the first camera id. Action 0 turns it off and 1 turns it on, each
     * only when isFlashOn says a change is needed; 2 inverts the state, and any other value does
     * nothing. A CameraAccessException shows the not-available popup and leaves isFlashOn as it
     * was.
     */
    public static void toggleFlashlight(Context context, int action) {
        // 0 = خاموش، 1 = روشن، 2 = تغییر وضعیت (toggle)
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = cameraManager.getCameraIdList()[0];
            if (action == 0) {
                // خاموش کردن
                if (isFlashOn) {
                    cameraManager.setTorchMode(cameraId, false);
                    isFlashOn = false;
                    ShowMessagePopup(PublicVals.getString(R.string.CommadTools_flashlight_off), false);
                }
            } else if (action == 1) {
                // روشن کردن
                if (!isFlashOn) {
                    cameraManager.setTorchMode(cameraId, true);
                    isFlashOn = true;
                    ShowMessagePopup(PublicVals.getString(R.string.CommadTools_flashlight_on), false);
                }
            } else if (action == 2) {
                // تغییر وضعیت
                cameraManager.setTorchMode(cameraId, !isFlashOn);
                // isFlashOn is flipped only after setTorchMode returns, so a throwing call leaves
                // the stored state matching the torch.
                isFlashOn = !isFlashOn;
                ShowMessagePopup(isFlashOn ? PublicVals.getString(R.string.CommadTools_flashlight_on) : PublicVals.getString(R.string.CommadTools_flashlight_off), false);
            }
        } catch (CameraAccessException e) {
            ShowMessagePopup(PublicVals.getString(R.string.CommadTools_flashlight_not_available), true);
        }
    }

}
