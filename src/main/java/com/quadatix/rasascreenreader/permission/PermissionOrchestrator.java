/*
 * Runs multi-step permission requests, one feature at a time, from a single process-wide instance.
 * requestPermissions drops features that are already granted or no longer worth asking for, then
 * starts a Session keyed to the calling activity. The Session takes features from a queue, asks
 * PermissionManager.request for each, and waits. The activity must forward results to
 * handlePermissionResult and its return from a settings screen to handleReturnFromSettings; either
 * call moves the Session on. How many times an optional feature has been denied is stored in
 * SharedPreferences, and that count decides whether it is asked again. Each step is reported
 * through PermissionCallback, and the session ends with a map of final states.
 */
package com.quadatix.rasascreenreader.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionOrchestrator {

    /**
     * Created lazily by the synchronized getInstance and kept for the life of the process,
     * together with every active session.
     */
    private static PermissionOrchestrator instance;

    // Session Management
    private final Map<String, Session> activeSessions = new HashMap<>();
    /**
     * Shared by all sessions and incremented once per feature asked, so request codes are 10000,
     * 10001, and so on, and never repeat within the process.
     */
    private int nextRequestCode = 10000;

    // For retry logic
    private static final String PREFS_NAME = "PermissionOrchestratorPrefs";
    private static final String KEY_RETRY_COUNT_PREFIX = "retry_";

    private PermissionOrchestrator() {}

    public static synchronized PermissionOrchestrator getInstance() {
        if (instance == null) {
            instance = new PermissionOrchestrator();
        }
        return instance;
    }

    // ========== MAIN API ==========

    /**
     * Request multiple permissions sequentially
     */
    public void requestPermissions(Activity activity, Feature[] features, PermissionCallback callback) {
        // Filter out already granted or no longer askable optional permissions
        Feature[] filteredFeatures = filterFeaturesForRequest(activity, features);

        // If nothing is left to ask, no session is created and onProgress is never called. The
        // result map still covers all of the original features, for example ones that were already
        // granted.
        if (filteredFeatures.length == 0) {
            // All permissions already handled
            callback.onSessionCompleted(analyzePermissions(activity, features));
            return;
        }

        String sessionId = generateSessionId(activity);
        // A second request from the same activity replaces the first session. The replaced session
        // gets no further callbacks.
        cancelSessionInternal(sessionId); // Cancel existing session

        Session session = new Session(activity, filteredFeatures, callback, sessionId);
        activeSessions.put(sessionId, session);
        session.start();
    }

    /**
     * Request single permission
     */
    public void requestSingle(Activity activity, Feature feature, PermissionCallback callback) {
        requestPermissions(activity, new Feature[]{feature}, callback);
    }

    /**
     * Get current permission status without requesting
     */
    public PermissionResult checkFeaturePermission(Context context, Feature feature) {
        // Built from a Context, so only the checks in PermissionManager work here; isGranted reads
        // the application context.
        PermissionManager permissionManager = new PermissionManager(context);
        PermissionRule permissionRule = PermissionRegistry.get(feature);

        // A feature without a rule is treated as permanently denied and cannot proceed. This check
        // comes before isGranted, which would otherwise read the missing rule.
        if (permissionRule == null) {
            return new PermissionResult(
                    PermissionResultType.DENIED_PERMANENT,
                    feature,
                    PublicVals.getString(R.string.PermissionOrchestrator_rule_not_found), false, false
            );
        }

        // Check if granted
        if (permissionManager.isGranted(feature)) {
            return new PermissionResult(
                    PermissionResultType.GRANTED,
                    feature,
                    PublicVals.getString(R.string.PermissionOrchestrator_granted),
                    true,
                    false
            );
        }

        // Check if optional
        if (permissionRule.isOptional) {
            // Both optional outcomes still allow the feature to run in limited form. Example: with
            // rule.retryCount 2, a stored count of 1 gives OPTIONAL_DENIED, while a count of 2
            // gives OPTIONAL_SKIPPED.
            boolean shouldAsk = canAskForOptionalPermission(context, feature);
            if (shouldAsk) {
                return new PermissionResult(
                        PermissionResultType.OPTIONAL_DENIED,
                        feature,
                        permissionRule.limitedFunctionalityMessage,
                        true,
                        true
                );
            } else {
                return new PermissionResult(
                        PermissionResultType.OPTIONAL_SKIPPED,
                        feature,
                        PublicVals.getString(R.string.PermissionOrchestrator_optional_skipped),
                        true,
                        true
                );
            }
        }

        // Required permission denied
        return new PermissionResult(
                PermissionResultType.DENIED_TEMPORARY,
                feature,
                PublicVals.getString(R.string.PermissionOrchestrator_required_denied), false, false
        );
    }

    /**
     * Check if a feature can work (with optional permissions consideration)
     */
    public boolean canFeatureWork(Context context, Feature feature) {
        PermissionResult result = checkFeaturePermission(context, feature);
        // canProceed is true for GRANTED and both optional results. It is false for a required
        // feature that was denied and for a missing rule.
        return result.canProceed;
    }

    /**
     * Get all granted permissions from a list
     */
    public Feature[] getGrantedPermissions(Context context, Feature[] features) {
        List<Feature> granted = new ArrayList<>();
        // Keeps the input order. Together with getDeniedPermissions it splits the input into two
        // parts, with each feature in exactly one of them.
        for (Feature feature : features) {
            if (canFeatureWork(context, feature)) {
                granted.add(feature);
            }
        }
        return granted.toArray(new Feature[0]);
    }

    /**
     * Get all denied permissions from a list
     */
    public Feature[] getDeniedPermissions(Context context, Feature[] features) {
        List<Feature> denied = new ArrayList<>();
        for (Feature feature : features) {
            if (!canFeatureWork(context, feature)) {
                denied.add(feature);
            }
        }
        return denied.toArray(new Feature[0]);
    }

    /**
     * Cancel active permission request session
     */
    public void cancelSession(Activity activity) {
        String sessionId = generateSessionId(activity);
        cancelSessionInternal(sessionId);
    }

    /**
     * Handle permission result from Activity
     */
    public void handlePermissionResult(Activity activity, int requestCode, int[] grantResults) {
        String sessionId = generateSessionId(activity);
        // Looked up by the same activity-based id, so a result from another activity object does
        // not reach this session.
        Session session = activeSessions.get(sessionId);
        if (session != null) {
            session.handlePermissionResult(requestCode, grantResults);
        }

        // Called whether or not a session matched, so requests registered by
        // PermissionManager.request still get their onComplete.
        PermissionHelper.handlePermissionsResult(activity, requestCode, grantResults);
    }

    /**
     * Handle return from settings (for SETTINGS_ONLY permissions)
     */
    public void handleReturnFromSettings(Activity activity) {
        String sessionId = generateSessionId(activity);
        Session session = activeSessions.get(sessionId);
        if (session != null && session.awaitingSettings) {
            // Does nothing unless this activity's session has sent the user to a settings screen.
            session.awaitingSettings = false;
            session.checkSettingsPermissions();
        }
    }

    /**
     * Clean up all resources
     */
    public void cleanup() {
        // Drops every session without calling its callback.
        activeSessions.clear();
    }

    /**
     * Clean up resources for specific activity
     */
    public void cleanup(Activity activity) {
        String sessionId = generateSessionId(activity);
        activeSessions.remove(sessionId);
    }

    // ========== PRIVATE METHODS ==========

    private Feature[] filterFeaturesForRequest(Context context, Feature[] features) {
        List<Feature> filtered = new ArrayList<>();

        for (Feature feature : features) {
            PermissionRule rule = PermissionRegistry.get(feature);
            // Features with no registry rule are left out of the request.
            if (rule == null) continue;

            // Skip if already granted
            PermissionManager permissionManager = new PermissionManager(context);
            if (permissionManager.isGranted(feature)) {
                continue;
            }

            // For optional permissions, check if we should still ask
            if (rule.isOptional) {
                // Unlike canAskForOptionalPermission, this returns false when the rule is missing
                // instead of using a limit of 3.
                if (shouldAskForOptionalPermission(context, feature)) {
                    filtered.add(feature);
                }
            } else {
                // Required permissions always added if not granted
                filtered.add(feature);
            }
        }

        return filtered.toArray(new Feature[0]);
    }

    private boolean shouldAskForOptionalPermission(Context context, Feature feature) {
        SharedPreferences prefs = getPreferences(context);
        String key = KEY_RETRY_COUNT_PREFIX + feature.name();
        // The stored count defaults to 0 when the feature has never been denied or has been reset.
        int retryCount = prefs.getInt(key, 0);

        PermissionRule rule = PermissionRegistry.get(feature);
        if (rule == null) return false;

        // If user has retried max times, don't ask again
        return retryCount < rule.retryCount;
    }

    private boolean canAskForOptionalPermission(Context context, Feature feature) {
        int retryCount = getPreferences(context).getInt(KEY_RETRY_COUNT_PREFIX + feature.name(), 0);
        PermissionRule rule = PermissionRegistry.get(feature);
        // Without a rule, a limit of 3 attempts applies
        return retryCount < (rule != null ? rule.retryCount : 3);
    }

    /**
     * Adds one to the stored count for this feature. apply() writes to disk asynchronously, but
     * later reads in this process already see the new value.
     */
    private void markOptionalPermissionDenied(Context context, Feature feature) {
        SharedPreferences prefs = getPreferences(context);
        String key = KEY_RETRY_COUNT_PREFIX + feature.name();
        int retryCount = prefs.getInt(key, 0) + 1;
        prefs.edit().putInt(key, retryCount).apply();
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String generateSessionId(Activity activity) {
        // Combines the class name with the object's hash code, so a session belongs to one
        // activity object rather than to its class.
        return activity.getClass().getSimpleName() + "_" + activity.hashCode();
    }

    private void cancelSessionInternal(String sessionId) {
        activeSessions.remove(sessionId);
    }

    /**
     * Used when nothing needs asking. Duplicate features in the input collapse to one map entry.
     */
    private Map<Feature, PermissionResult> analyzePermissions(Context context, Feature[] features) {
        Map<Feature, PermissionResult> results = new HashMap<>();
        for (Feature feature : features) {
            results.put(feature, checkFeaturePermission(context, feature));
        }
        return results;
    }

    /**
     * Skip optional permission permanently
     */
    public void skipOptionalPermission(Context context, Feature feature) {
        // Only optional features can be skipped. For any other feature the call returns without
        // writing anything.
        if (!PermissionRegistry.isOptional(feature)) return;

        SharedPreferences prefs = getPreferences(context);
        String key = KEY_RETRY_COUNT_PREFIX + feature.name();
        // Mark as maxed out retries
        prefs.edit().putInt(key, Integer.MAX_VALUE).apply();
    }

    /**
     * Reset optional permission retry count
     */
    public void resetOptionalPermission(Context context, Feature feature) {
        SharedPreferences prefs = getPreferences(context);
        String key = KEY_RETRY_COUNT_PREFIX + feature.name();
        // Removing the key makes later reads return the default 0, so the feature can be asked
        // again up to its full retry limit.
        prefs.edit().remove(key).apply();
    }

    // ========== INNER CLASSES ==========

    public class Session {
        private final Activity activity;
        /**
         * Holds the filtered feature list passed to the constructor, not the caller's original
         * array. Progress totals and the final map use this list.
         */
        private final Feature[] features;
        private final PermissionCallback callback;
        private final String sessionId;
        /**
         * Features still to ask, kept in the given order. processNext takes them from the front
         * one at a time.
         */
        private final Deque<Feature> pendingFeatures;
        private final PermissionManager permissionManager;

        /**
         * The feature being asked now. handlePermissionResult and checkSettingsPermissions act on
         * this feature.
         */
        private Feature currentFeature;
        /**
         * The code sent with the current request. A result carrying any other code is ignored.
         */
        private int currentRequestCode;
        /**
         * Set by the onComplete of a SETTINGS_ONLY request. It is cleared by
         * handleReturnFromSettings before the settings state is checked again.
         */
        private boolean awaitingSettings;

        public Session(Activity activity, Feature[] features,
                       PermissionCallback callback, String sessionId) {
            this.activity = activity;
            this.features = features;
            this.callback = callback;
            this.sessionId = sessionId;
            // Built from the Activity so that request can show its dialog.
            this.permissionManager = new PermissionManager(activity);
            this.pendingFeatures = new ArrayDeque<>();
            Collections.addAll(pendingFeatures, features);
        }

        public void start() {
            // Validate activity state before starting
            if (activity.isFinishing() || activity.isDestroyed()) {
                // If the activity is gone, onError replaces onSessionCompleted and the session is
                // removed.
                callback.onError(PublicVals.getString(R.string.PermissionOrchestrator_activity_not_active));
                cleanup();
                return;
            }
            processNext();
        }

        private void processNext() {
            // Check activity state before proceeding
            if (activity.isFinishing() || activity.isDestroyed()) {
                callback.onError(PublicVals.getString(R.string.PermissionOrchestrator_activity_inactive));
                cleanup();
                return;
            }


            if (pendingFeatures.isEmpty()) {
                completeSession();
                return;
            }

            // A new request code for every feature means a late result for an earlier feature
            // fails the check in handlePermissionResult.
            currentFeature = pendingFeatures.poll();
            currentRequestCode = generateRequestCode();

            // Gives a zero-based index. Example: with 3 features, after the first poll 2 remain,
            // so 3 - 2 - 1 = 0.
            int current = features.length - pendingFeatures.size() - 1;
            callback.onProgress(currentFeature, current, features.length);

            // Check if permission is already granted (maybe changed while waiting)
            if (permissionManager.isGranted(currentFeature)) {
                callback.onPermissionResult(new PermissionResult(
                        PermissionResultType.GRANTED,
                        currentFeature,
                        PublicVals.getString(R.string.PermissionOrchestrator_already_granted),
                        true,
                        false
                ));
                // Recurses directly, so a run of already granted features is reported one after
                // another without waiting.
                processNext();
                return;
            }

            // Request the permission
            requestCurrentFeature();
        }

        private void requestCurrentFeature() {
            // Captured so that a callback that arrives after the session has moved on sees a
            // different currentFeature and does nothing.
            final Feature requested = currentFeature;
            final PermissionType type = PermissionRegistry.get(currentFeature).type;

            // For SETTINGS_ONLY features, PermissionManager.request runs this right after opening
            // settings, so the check waits for the return to this activity
            // (handleReturnFromSettings). After a runtime grant of a RUNTIME_AND_SETTINGS feature
            // it checks at once. Runtime-only results are handled by handlePermissionResult.
            Runnable onComplete = () -> {
                if (requested != currentFeature) return;
                if (type == PermissionType.SETTINGS_ONLY) {
                    awaitingSettings = true;
                } else if (type == PermissionType.RUNTIME_AND_SETTINGS) {
                    checkSettingsPermissions();
                }
            };

            // Returns as soon as the dialog is shown. The session moves on only when one of the
            // result paths calls processNext.
            permissionManager.request(currentFeature, currentRequestCode, onComplete);

            // Don't proceed here - wait for callback via handlePermissionResult
            // or checkSettingsPermissions()
        }

        public void checkSettingsPermissions() {
            // Needs a current feature and a live activity, which guards against a late settings
            // return.
            if (currentFeature == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (permissionManager.isGranted(currentFeature)) {
                callback.onPermissionResult(new PermissionResult(
                        PermissionResultType.GRANTED,
                        currentFeature,
                        PublicVals.getString(R.string.PermissionOrchestrator_settings_granted),
                        true,
                        false
                ));
                processNext();
            } else {
                handleSettingsPermissionDenied();
            }
        }

        public void handlePermissionResult(int requestCode, int[] grantResults) {
            // Ignores stale or foreign request codes, and also ignores results that arrive after
            // the activity has started finishing.
            if (requestCode != currentRequestCode || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // Check if runtime permissions were granted
            boolean allGranted = grantResults.length > 0;
            // An empty grantResults array counts as not granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (!allGranted) {
                // Runtime permissions denied
                handlePermissionDenied();
                return;
            }

            // Runtime permissions granted
            PermissionRule rule = PermissionRegistry.get(currentFeature);

            // Check if settings permission also needed
            if (rule.type == PermissionType.SETTINGS_ONLY ||
                    rule.type == PermissionType.RUNTIME_AND_SETTINGS) {

                // The settings part is checked later via checkSettingsPermissions()
            } else {
                // Only runtime permissions, they're now granted
                callback.onPermissionResult(new PermissionResult(
                        PermissionResultType.GRANTED,
                        currentFeature,
                        PublicVals.getString(R.string.PermissionOrchestrator_granted),
                        true,
                        false
                ));
                processNext();
            }
        }

        private void handleSettingsPermissionDenied()
        {
            // A settings denial does not stop the session. It reports the result and continues
            // with the next feature.
            PermissionRule rule = PermissionRegistry.get(currentFeature);

            PermissionResultType resultType;
            String message;
            boolean canProceed;
            boolean isLimited;

            if (rule.isOptional) {
                resultType = PermissionResultType.OPTIONAL_DENIED;
                message = rule.limitedFunctionalityMessage;
                canProceed = true;
                isLimited = true;
                // Only optional features use up a retry. A required feature that is denied keeps
                // no count and is asked again next time.
                markOptionalPermissionDenied(activity,currentFeature);
            } else {
                resultType = PermissionResultType.DENIED_TEMPORARY;
                message = PublicVals.getString(R.string.PermissionOrchestrator_settings_not_enabled);
                canProceed = false;
                isLimited = false;
            }

            callback.onPermissionResult(new PermissionResult(
                    resultType,
                    currentFeature,
                    message,
                    canProceed,
                    isLimited
            ));

            processNext();
        }

        private void handlePermissionDenied()
        {
            // Shares the same outcome rules as handleSettingsPermissionDenied; only the message
            // for required features differs.
            PermissionRule rule = PermissionRegistry.get(currentFeature);

            PermissionResultType resultType;
            String message;
            boolean canProceed;
            boolean isLimited;

            if (rule.isOptional) {
                resultType = PermissionResultType.OPTIONAL_DENIED;
                message = rule.limitedFunctionalityMessage;
                canProceed = true;
                isLimited = true;
                markOptionalPermissionDenied(activity,currentFeature);
            } else {
                resultType = PermissionResultType.DENIED_TEMPORARY;
                message = PublicVals.getString(R.string.PermissionOrchestrator_required_denied);
                canProceed = false;
                isLimited = false;
            }

            callback.onPermissionResult(new PermissionResult(
                    resultType,
                    currentFeature,
                    message,
                    canProceed,
                    isLimited
            ));

            processNext();
        }

        private void completeSession() {
            // Re-checks every feature in the session at the end, so the map shows the current
            // state rather than the answers given during the session.
            Map<Feature, PermissionResult> results = new HashMap<>();
            for (Feature feature : features) {
                results.put(feature, checkFeaturePermission(activity, feature));
            }

            callback.onSessionCompleted(results);
            cleanup();
        }

        /**
         * Reads and increments the outer counter.
         */
        private int generateRequestCode() {
            return nextRequestCode++;
        }

        /**
         * Removes only this session's map entry and leaves its fields as they are.
         */
        private void cleanup() {
            activeSessions.remove(sessionId);
        }
    }

    /**
     * Immutable result record. canProceed says whether the feature may run at all, and isLimited
     * says whether it runs in reduced form.
     */
    public static class PermissionResult {
        public final PermissionResultType type;
        public final Feature feature;
        public final String message;
        public final boolean canProceed;
        public final boolean isLimited;

        public PermissionResult(PermissionResultType type, Feature feature,
                                String message, boolean canProceed, boolean isLimited) {
            this.type = type;
            this.feature = feature;
            this.message = message;
            this.canProceed = canProceed;
            this.isLimited = isLimited;
        }
    }

    public enum PermissionResultType {
        GRANTED,
        DENIED_TEMPORARY,
        /**
         * In this class, produced only by checkFeaturePermission when a feature has no rule.
         */
        DENIED_PERMANENT,
        OPTIONAL_DENIED,
        /**
         * Produced only by checkFeaturePermission once an optional feature's retries are used up.
         */
        OPTIONAL_SKIPPED
    }

    /**
     * For each feature, onProgress comes before onPermissionResult. Either onSessionCompleted is
     * called once at the end, or onError is called when the activity is no longer active.
     */
    public interface PermissionCallback {
        void onPermissionResult(PermissionResult result);
        void onProgress(Feature currentFeature, int currentIndex, int total);
        void onSessionCompleted(Map<Feature, PermissionResult> allResults);
        void onError(String error);
    }
}
