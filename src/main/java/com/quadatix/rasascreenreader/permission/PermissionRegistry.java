/*
 * Holds the fixed table that maps each supported Feature to a PermissionRule: its runtime
 * permissions, whether it is granted by a runtime prompt or in Settings, its localized title,
 * description, spoken text and limited-functionality message, whether it is optional, and a retry
 * count. The table lives in one static map that LoadRULES clears and refills. Each public lookup
 * calls LoadRULES before reading, so callers never see an empty map and every rule is built from
 * fresh PublicVals.getString calls. A feature with no entry gives null from get, an empty string
 * for the message and false for isOptional.
 */
package com.quadatix.rasascreenreader.permission;

import android.Manifest;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import java.util.HashMap;
import java.util.Map;

/**
 * مرجع تعريفات الصلاحيات
 */
public class PermissionRegistry {

    /**
     * Shared by all callers and keyed by Feature, so each put below replaces any earlier value for
     * that key rather than adding a second one.
     */
    private static final Map<Feature, PermissionRule> RULES = new HashMap<>();

    /**
     * Rebuilds the whole table from scratch on every public lookup. Each call creates ten new
     * PermissionRule objects and resolves five strings for each, which is fifty getString calls in
     * all.
     */
    private static void LoadRULES() {

        // Clearing first means a feature dropped from the puts below disappears from lookups
        // instead of lingering from an earlier load.
        RULES.clear();

        // Constructor argument order: feature, runtime permissions, type, title, description,
        // spoken text, optional flag, limited message, retry count, then the summary string, which
        // lands in the rule's degradedFeatureMessage field. This entry needs three phone and
        // contact permissions, is not optional and has a retry count of 0.
        RULES.put(Feature.INCOMING_CALL_READER, new PermissionRule(
                Feature.INCOMING_CALL_READER,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.READ_CONTACTS
                },
                PermissionType.RUNTIME,
                PublicVals.getString(R.string.PermissionRegistry_call_reader_title),
                PublicVals.getString(R.string.PermissionRegistry_call_reader_desc),
                PublicVals.getString(R.string.PermissionRegistry_call_reader_tts),
                false,
                PublicVals.getString(R.string.PermissionRegistry_call_reader_limited),
                0,
                PublicVals.getString(R.string.PermissionRegistry_call_reader_summary)
        ));

        // Shares READ_PHONE_STATE and READ_CALL_LOG with the incoming-call entry but asks for
        // CALL_PHONE instead of READ_CONTACTS. It is required, with a retry count of 0.
        RULES.put(Feature.CALL_HELP, new PermissionRule(
                Feature.CALL_HELP,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.CALL_PHONE
                },
                PermissionType.RUNTIME,
                PublicVals.getString(R.string.PermissionRegistry_call_help_title),
                PublicVals.getString(R.string.PermissionRegistry_call_help_desc),
                PublicVals.getString(R.string.PermissionRegistry_call_help_tts),
                false,
                PublicVals.getString(R.string.PermissionRegistry_call_help_limited),
                0,
                PublicVals.getString(R.string.PermissionRegistry_call_help_summary)
        ));

        // Needs RECEIVE_SMS plus READ_CONTACTS; required, retry count 0.
        RULES.put(Feature.SMS_READER, new PermissionRule(
                Feature.SMS_READER,
                new String[]{
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_CONTACTS
                },
                PermissionType.RUNTIME,
                PublicVals.getString(R.string.PermissionRegistry_sms_reader_title),
                PublicVals.getString(R.string.PermissionRegistry_sms_reader_desc),
                PublicVals.getString(R.string.PermissionRegistry_sms_reader_tts),
                false,
                PublicVals.getString(R.string.PermissionRegistry_sms_reader_limited),
                0,
                PublicVals.getString(R.string.PermissionRegistry_sms_reader_summary)
        ));

        // Combines microphone access with ANSWER_PHONE_CALLS and READ_PHONE_STATE; required, retry
        // count 0.
        RULES.put(Feature.VOICE_ASSISTANT, new PermissionRule(
                Feature.VOICE_ASSISTANT,
                new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ANSWER_PHONE_CALLS,
                        Manifest.permission.READ_PHONE_STATE
                },
                PermissionType.RUNTIME,
                PublicVals.getString(R.string.PermissionRegistry_voice_assistant_title),
                PublicVals.getString(R.string.PermissionRegistry_voice_assistant_desc),
                PublicVals.getString(R.string.PermissionRegistry_voice_assistant_tts),
                false,
                PublicVals.getString(R.string.PermissionRegistry_voice_assistant_limited),
                0,
                PublicVals.getString(R.string.PermissionRegistry_voice_assistant_summary)
        ));

        // SETTINGS_ONLY entries carry an empty permission array, so a runtime prompt has nothing
        // to ask and the grant happens in system Settings. This one is optional.
        RULES.put(Feature.ACCESSIBILITY_SERVICE, new PermissionRule(
                Feature.ACCESSIBILITY_SERVICE,
                new String[]{},
                PermissionType.SETTINGS_ONLY,
                PublicVals.getString(R.string.PermissionRegistry_accessibility_title),
                PublicVals.getString(R.string.PermissionRegistry_accessibility_desc),
                PublicVals.getString(R.string.PermissionRegistry_accessibility_tts),
                true,
                PublicVals.getString(R.string.PermissionRegistry_accessibility_limited),
                3, // ✅ إعادة المحاولة 3 مرات
                PublicVals.getString(R.string.PermissionRegistry_accessibility_summary)
        ));

        // Also settings-only, with no runtime permissions, and optional. Its state is what
        // PermissionStatusChecker.isOverlayGranted reads and what
        // SettingsNavigator.openOverlaySettings opens.
        RULES.put(Feature.DRAW_OVER_OTHER_APPS, new PermissionRule(
                Feature.DRAW_OVER_OTHER_APPS,
                new String[]{},
                PermissionType.SETTINGS_ONLY,
                PublicVals.getString(R.string.PermissionRegistry_overlay_title),
                PublicVals.getString(R.string.PermissionRegistry_overlay_desc),
                PublicVals.getString(R.string.PermissionRegistry_overlay_tts),
                true,
                PublicVals.getString(R.string.PermissionRegistry_overlay_limited),
                5, // ✅ إعادة المحاولة 5 مرات
                PublicVals.getString(R.string.PermissionRegistry_overlay_summary)
        ));

        // Unlike the other two settings-only entries, this one is required (its optional flag is
        // false).
        RULES.put(Feature.NOTIFICATION_READER, new PermissionRule(
                Feature.NOTIFICATION_READER,
                new String[]{},
                PermissionType.SETTINGS_ONLY,
                PublicVals.getString(R.string.PermissionRegistry_notification_title),
                PublicVals.getString(R.string.PermissionRegistry_notification_desc),
                PublicVals.getString(R.string.PermissionRegistry_notification_tts),
                false,
                PublicVals.getString(R.string.PermissionRegistry_notification_limited),
                3, // ✅ إعادة المحاولة 3 مرات
                PublicVals.getString(R.string.PermissionRegistry_notification_summary)
        ));

        // Asks for the single POST_NOTIFICATIONS runtime permission, which exists from Android 13
        // (API 33).
        RULES.put(Feature.POST_NOTIFICATIONS, new PermissionRule(
                Feature.POST_NOTIFICATIONS,
                new String[]{
                        Manifest.permission.POST_NOTIFICATIONS
                },
                PermissionType.RUNTIME,
                PublicVals.getString(R.string.PermissionRegistry_post_notifications_title),
                PublicVals.getString(R.string.PermissionRegistry_post_notifications_desc),
                PublicVals.getString(R.string.PermissionRegistry_post_notifications_tts),
                true, // ✅ اختياري
                PublicVals.getString(R.string.PermissionRegistry_post_notifications_limited),
                2, // ✅ إعادة المحاولة 2 مرات
                PublicVals.getString(R.string.PermissionRegistry_post_notifications_summary)
        ));

        // Fine and coarse location are asked together (Android 12+ wants both in one request;
        // background location can't be asked with them) under RUNTIME_AND_SETTINGS.
        // PermissionResultHandler shows no settings dialog for this feature after a runtime grant.
        RULES.put(Feature.LOCATION_ASSISTANT, new PermissionRule(
                Feature.LOCATION_ASSISTANT,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                PermissionType.RUNTIME_AND_SETTINGS,
                PublicVals.getString(R.string.PermissionRegistry_location_title),
                PublicVals.getString(R.string.PermissionRegistry_location_desc),
                PublicVals.getString(R.string.PermissionRegistry_location_tts),
                false,
                PublicVals.getString(R.string.PermissionRegistry_location_limited),
                3, // ✅ إعادة المحاولة 3 مرات
                // degradedFeatureMessage ✅
                PublicVals.getString(R.string.PermissionRegistry_location_summary)
        ));

        // Asks for the single CAMERA permission. Its retry count of 200 is by far the largest in
        // the table, against 0 to 5 for every other entry.
        RULES.put(Feature.CAMERA_ASSISTANT, new PermissionRule(
                Feature.CAMERA_ASSISTANT,
                new String[]{
                        Manifest.permission.CAMERA
                },
                PermissionType.RUNTIME,
                PublicVals.getString(R.string.PermissionRegistry_camera_title),
                PublicVals.getString(R.string.PermissionRegistry_camera_desc),
                PublicVals.getString(R.string.PermissionRegistry_camera_tts),
                true, // ✅ اختياري
                PublicVals.getString(R.string.PermissionRegistry_camera_limited),
                200, // ✅ إعادة المحاولة 200 مرة
                // degradedFeatureMessage ✅
                PublicVals.getString(R.string.PermissionRegistry_camera_summary)
        ));
    }

    /**
     * Returns null for a feature with no entry. Callers that dereference the rule, as
     * PermissionResultHandler.onRuntimeGranted does, therefore need the feature to be present
     * here.
     */
    public static PermissionRule get(Feature feature) {
        LoadRULES();
        return RULES.get(feature);
    }

    /**
     * Falls back to an empty string instead of null when the feature has no rule, so the result
     * can be shown or spoken without a null check.
     */
    public static String getLimitedFunctionalityMessage(Feature feature) {
        LoadRULES();
        PermissionRule rule = RULES.get(feature);
        return rule != null ? rule.limitedFunctionalityMessage : "";
    }

    /**
     * ✅ هل الصلاحية اختيارية؟
     */
    public static boolean isOptional(Feature feature) {
        // Missing features count as required, because a null rule yields false.
        LoadRULES();
        PermissionRule rule = RULES.get(feature);
        return rule != null && rule.isOptional;
    }

}
