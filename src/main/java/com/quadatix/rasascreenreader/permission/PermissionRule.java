/*
 * Plain holder for one feature's permission needs, with public mutable fields set by the
 * constructors.
 */
package com.quadatix.rasascreenreader.permission;

public class PermissionRule {

    public Feature feature;
    /**
     * Empty for the settings-only features in PermissionRegistry, which are granted in system
     * Settings rather than by a runtime prompt.
     */
    public String[] runtimePermissions;
    public PermissionType type;
    public String title;
    public String description;
    public String ttsMessage;

    // ✅ هل الصلاحية اختيارية؟
    public boolean isOptional;

    // ✅ وصف الوظائف المحدودة
    public String limitedFunctionalityMessage;

    /**
     * PermissionRegistry fills this from each feature's summary string, passed as the last
     * constructor argument.
     */
    public String degradedFeatureMessage;

    // ✅ عدد مرات إعادة المحاولة
    public int retryCount;
    public PermissionRule(
            Feature feature,
            String[] runtimePermissions,
            PermissionType type,
            String title,
            String description,
            String ttsMessage
    ) {
        // Defaults are not optional, empty limited and degraded messages, and a retry count of 3.
        // For example, new PermissionRule(f, perms, RUNTIME, t, d, s) equals the long form with
        // false, "", 3, "".
        this(feature, runtimePermissions, type, title, description, ttsMessage, false, "", 3, "");
    }

    public PermissionRule(
            Feature feature,
            String[] runtimePermissions,
            PermissionType type,
            String title,
            String description,
            String ttsMessage,
            boolean isOptional,
            String limitedFunctionalityMessage,
            int retryCount,
            String degradedFeatureMessage
    ) {
        this.feature = feature;
        this.runtimePermissions = runtimePermissions;
        this.type = type;
        this.title = title;
        this.description = description;
        this.ttsMessage = ttsMessage;
        this.isOptional = isOptional;
        this.limitedFunctionalityMessage = limitedFunctionalityMessage;
        this.retryCount = retryCount;
        this.degradedFeatureMessage = degradedFeatureMessage;
    }
}
