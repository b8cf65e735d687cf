/*
 * Lists the features that the permission helpers check and request; PermissionHelper derives
 * request codes from each constant's ordinal.
 */
package com.quadatix.rasascreenreader.permission;

public enum Feature { INCOMING_CALL_READER,SMS_READER,CALL_HELP,BATTERY_STATUS,
    INTERNET_STATUS,NOTIFICATION_READER,POST_NOTIFICATIONS,VOICE_ASSISTANT,LOCATION_ASSISTANT,
    CAMERA_ASSISTANT,ACCESSIBILITY_SERVICE,DRAW_OVER_OTHER_APPS

}
