package com.quadatix.rasascreenreader.permission;

/**
 * أنواع الصلاحيات - تحدد كيفية معالجة الميزة
 */
public enum PermissionType {

    /**
     * صلاحيات Runtime فقط (تظهر دايالوج Android)
     * مثل: READ_PHONE_STATE, CALL_PHONE
     */
    RUNTIME,

    /**
     * صلاحيات إعدادات فقط
     * مثل: Accessibility Service, Notification Listener
     */
    SETTINGS_ONLY,

    /**
     * صلاحيات تحتاج runtime ثم إعدادات
     * مثل: BACKGROUND_LOCATION
     */
    RUNTIME_AND_SETTINGS
}
