/*
 * Answers feature-level questions (can the feature run, is it fully granted, what limits apply,
 * what to tell the user) by asking the PermissionOrchestrator for a PermissionResult. It then
 * reads the result's type, canProceed, isLimited and message. Only the orchestrator reference is
 * cached: each call re-runs checkFeaturePermission, so answers follow the current grants.
 * User-facing status strings come from string resources, while the log report uses fixed symbols.
 */
package com.quadatix.rasascreenreader.permission;

import android.content.Context;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feature-level permission checks backed by the PermissionOrchestrator
 */
public class PermissionHelperNew {

    private static final String TAG = "PermissionHelperNew";

    // Lazily obtained orchestrator instance
    private static PermissionOrchestrator orchestrator;

    /**
     * Get or create orchestrator instance
     */
    private static PermissionOrchestrator getOrchestrator() {
        if (orchestrator == null) {
            orchestrator = PermissionOrchestrator.getInstance();
        }
        return orchestrator;
    }

    /**
     * Whether the feature can proceed with its current permissions
     */
    public static boolean isFeatureAvailable(Context context, Feature feature) {
        PermissionOrchestrator orchestrator = getOrchestrator();
        PermissionOrchestrator.PermissionResult result =
                orchestrator.checkFeaturePermission(context, feature);

        // Decided by canProceed, not by type, so the answer can differ from isFeatureFullyGranted,
        // which demands GRANTED.
        return result.canProceed;
    }

    /**
     * Check feature permission with detailed result
     * Useful when you need to know why permission failed
     */
    public static PermissionOrchestrator.PermissionResult checkFeaturePermissionDetailed(Context context, Feature feature) {
        return getOrchestrator().checkFeaturePermission(context, feature);
    }

    /**
     * Check multiple features at once
     * Returns the detailed results in the order of the given features
     */
    public static PermissionOrchestrator.PermissionResult[] checkMultipleFeaturesDetailed(Context context, Feature[] features) {
        PermissionOrchestrator.PermissionResult[] results =
                new PermissionOrchestrator.PermissionResult[features.length];

        // Slot i holds the result for features[i]; an empty array gives an empty result, and a
        // repeated feature is checked again.
        for (int i = 0; i < features.length; i++) {
            results[i] = getOrchestrator().checkFeaturePermission(context, features[i]);
        }

        return results;
    }

    /**
     * Get permission status for a feature
     * Returns user-friendly status message
     */
    public static String getFeatureStatusMessage(Context context, Feature feature) {
        PermissionOrchestrator.PermissionResult result =
                getOrchestrator().checkFeaturePermission(context, feature);

        // Only OPTIONAL_DENIED appends the result's own message, placed directly after the
        // resource text with no separator.
        switch (result.type) {
            case GRANTED:
                return PublicVals.getString(R.string.PermissionHelperNew_status_granted);
            case OPTIONAL_SKIPPED:
                return PublicVals.getString(R.string.PermissionHelperNew_status_skipped);
            case OPTIONAL_DENIED:
                return PublicVals.getString(R.string.PermissionHelperNew_status_limited) + result.message;
            case DENIED_TEMPORARY:
                return PublicVals.getString(R.string.PermissionHelperNew_status_temp_denied);
            case DENIED_PERMANENT:
                return PublicVals.getString(R.string.PermissionHelperNew_status_perm_denied);
            // Any type not listed above gets the unknown-status text.
            default:
                return PublicVals.getString(R.string.PermissionHelperNew_status_unknown);
        }
    }

    /**
     * Whether all permissions of the feature are granted
     */
    public static boolean isFeatureFullyGranted(Context context, Feature feature) {
        // Stricter than isFeatureAvailable: OPTIONAL_SKIPPED, OPTIONAL_DENIED and every other type
        // answer false.
        return getOrchestrator().checkFeaturePermission(context, feature).type ==
                PermissionOrchestrator.PermissionResultType.GRANTED;
    }

    /**
     * Get all features with their limitations
     */
    public static Map<Feature, String> getFeaturesWithLimitations(Context context, Feature[] features) {
        // Only limited features get an entry, holding the orchestrator's message. Being a HashMap,
        // its iteration does not follow input order, and a repeated feature keeps a single entry.
        Map<Feature, String> limitations = new java.util.HashMap<>();

        for (Feature feature : features) {
            PermissionOrchestrator.PermissionResult result =
                    getOrchestrator().checkFeaturePermission(context, feature);

            if (result.isLimited) {
                limitations.put(feature, result.message);
            }
        }

        return limitations;
    }

    /**
     * Check if user has started permission flow
     */
    public static boolean hasActiveSession() {
        // Sessions are not tracked
        return false;
    }

    /**
     * Get feature display name
     */
    public static String getFeatureDisplayName(Feature feature) {
        // BATTERY_STATUS, INTERNET_STATUS and POST_NOTIFICATIONS have no case and fall to the
        // constant's name, e.g. "BATTERY_STATUS".
        switch (feature) {
            case INCOMING_CALL_READER:
                return PublicVals.getString(R.string.PermissionHelperNew_feature_call_reader);
            case SMS_READER:
                return PublicVals.getString(R.string.PermissionHelperNew_feature_sms_reader);
            case CALL_HELP:
                return PublicVals.getString(R.string.PermissionHelperNew_feature_call_help);
            case NOTIFICATION_READER:
                return PublicVals.getString(R.string.PermissionHelperNew_feature_notification_reader);
            case VOICE_ASSISTANT:
                return PublicVals.getString(R.string.PermissionHelperNew_feature_voice_assistant);
            case LOCATION_ASSISTANT:
                return PublicVals.getString(R.string.PermissionHelperNew_feature_location);
            case CAMERA_ASSISTANT:
                return PublicVals.getString(R.string.PermissionHelperNew_feature_camera);
            case ACCESSIBILITY_SERVICE:
                return PublicVals.getString(R.string.PermissionHelperNew_feature_accessibility);
            case DRAW_OVER_OTHER_APPS:
                return PublicVals.getString(R.string.PermissionHelperNew_feature_overlay);
            default:
                return feature.name();
        }
    }

    /**
     * Get features that are missing essential permissions
     */
    public static List<Feature> getMissingEssentialFeatures(Context context, Feature[] features) {
        List<Feature> missing = new ArrayList<>();

        // Keeps input order, and a repeated feature is listed again.
        for (Feature feature : features) {
            PermissionOrchestrator.PermissionResult result =
                    getOrchestrator().checkFeaturePermission(context, feature);

            // Missing means blocked outright: a result that cannot proceed but is marked limited
            // is left out, as is anything that can proceed.
            if (!result.canProceed && !result.isLimited) {
                missing.add(feature);
            }
        }

        return missing;
    }

    /**
     * Log current feature status for debugging
     */
    public static void logAllFeaturesStatus(Context context, Feature[] features) {
        Logger.d(TAG, "=== Feature Status Report ===");

        for (Feature feature : features) {
            PermissionOrchestrator.PermissionResult result =
                    getOrchestrator().checkFeaturePermission(context, feature);

            String status;
            // Mirrors getFeatureStatusMessage with fixed symbols; DENIED_TEMPORARY,
            // DENIED_PERMANENT and any other type share the DENIED line with the result's message.
            switch (result.type) {
                case GRANTED:
                    status = "✓ FULLY GRANTED";
                    break;
                case OPTIONAL_SKIPPED:
                    status = "○ OPTIONAL SKIPPED";
                    break;
                case OPTIONAL_DENIED:
                    status = "⚠ LIMITED: " + result.message;
                    break;
                default:
                    status = "✗ DENIED: " + result.message;
                    break;
            }

            // Because the display name is used, features without a case appear under their enum
            // name.
            Logger.d(TAG, getFeatureDisplayName(feature) + ": " + status);
        }

        Logger.d(TAG, "============================");
    }
}
