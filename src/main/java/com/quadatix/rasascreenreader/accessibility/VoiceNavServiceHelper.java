/*
 * Static entry points for driving VoiceNavigationAccessibilityService: forwarding a text command,
 * checking whether the service is enabled in the system, starting or stopping it, and showing or
 * hiding its overlay. Commands and starts pass permission checks first. When access is missing,
 * the user is sent to the system accessibility settings, or, when starting, to the permission
 * orchestrator if the settings activity instance exists. Overlay calls go through the service's
 * static instance and do nothing while getInstance returns null.
 */
package com.quadatix.rasascreenreader.accessibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.PermissionChecker;
import com.quadatix.rasascreenreader.permission.PermissionHelperNew;
import com.quadatix.rasascreenreader.permission.PermissionOrchestrator;

import java.util.List;
import java.util.Map;

/**
 * Helper class for easy service management
 */
public final class VoiceNavServiceHelper {

  private VoiceNavServiceHelper() {
    // Private constructor
  }

  /**
   * Sends a voice command to the accessibility service
   */
  public static boolean sendCommand(Context context, String command) {
    // Null or empty text returns false before any other check.
    if (TextUtils.isEmpty(command)) {
      return false;
    }

    // Text the service does not recognize as a command is rejected without opening settings.
    if (!VoiceNavigationAccessibilityService.isVoiceCommand(command)) {
      return false;
    }

    // Service not enabled and no permission: send the user to the settings page
    if (!isServiceEnabled(context)) {
      // Settings open only when the service is off and the permission check also fails, and true
      // is still returned though no command is sent. If the service is off but the permission
      // check passes, the command is sent anyway.
      if (!PermissionChecker.hasPermission(context,
          PublicVals.getString(R.string.permission_accessibility))) {
        openAccessibilitySettings(context);
        return true;
      }
    }

    // Send command
    Intent intent = new Intent(context, VoiceNavigationAccessibilityService.class);
    // Uses the same extra key as VoiceNavCommand's builder, so both paths deliver the raw text the
    // same way.
    intent.putExtra(VoiceNavCommand.EXTRA_COMMAND, command);
    context.startService(intent);
    return true;
  }

  /**
   * Checks if the accessibility service is enabled
   */
  public static boolean isServiceEnabled(Context context) {
    AccessibilityManager accessibilityManager =
        (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

    // A missing manager, or accessibility switched off globally, counts as not enabled.
    if (accessibilityManager == null || !accessibilityManager.isEnabled()) {
      return false;
    }

    List<AccessibilityServiceInfo> enabledServices =
        accessibilityManager.getEnabledAccessibilityServiceList(
            AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

    // Matches by substring: an enabled service id must contain both this app's package name and
    // the service class name. No match among any enabled services gives false.
    for (AccessibilityServiceInfo service : enabledServices) {
      String serviceId = service.getId();
      if (serviceId.contains(context.getPackageName()) &&
              serviceId.contains("VoiceNavigationAccessibilityService")) {
        return true;
      }
    }

    return false;
  }

  /**
   * Opens the accessibility settings page
   */
  public static void openAccessibilitySettings(Context context) {
    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    // NEW_TASK lets this start from a non-activity context such as a service.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Requests accessibility permission with new orchestrator
   */
  private static void requestAccessibilityPermission(Context context) {
    // The orchestrator needs an activity and takes it from the settings screen's static instance.
    // Without one, the settings page is opened instead.
    TtsSettingsActivity activity = TtsSettingsActivity.getInstance();

    if (activity != null) {
      PermissionOrchestrator orchestrator = PermissionOrchestrator.getInstance();

      orchestrator.requestSingle(activity,
          Feature.ACCESSIBILITY_SERVICE,
          new PermissionOrchestrator.PermissionCallback() {
            @Override
            public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
              // A granted result starts the service and a limited one only shows the overlay. Any
              // other result does nothing.
              if (result.canProceed) {
                Intent intent = new Intent(context, VoiceNavigationAccessibilityService.class);
                context.startService(intent);
              } else if (result.isLimited) {
                showOverlay();
              }
            }

            // The session, progress and error callbacks take no action.
            @Override
            public void onSessionCompleted(
                Map<Feature, PermissionOrchestrator.PermissionResult> results) {
            }

            @Override
            public void onProgress(Feature feature, int current, int total) {
            }

            @Override
            public void onError(String error) {
            }
          });
    } else {
      // Fallback if no activity
      openAccessibilitySettings(context);
    }
  }

  /**
   * Shows the global overlay
   */
  public static void showOverlay() {
    // With no service instance yet, for example before the first start, this does nothing.
    if (VoiceNavigationAccessibilityService.getInstance() != null) {
      VoiceNavigationAccessibilityService.getInstance().showOverlay();
    }
  }

  /**
   * Hides the global overlay
   */
  public static void hideOverlay() {
    if (VoiceNavigationAccessibilityService.getInstance() != null) {
      VoiceNavigationAccessibilityService.getInstance().hideOverlay();
    }
  }

  /**
   * Starts the service with permission check
   */
  public static boolean startService(Context context) {
    // There are two gates in order: feature availability, then the accessibility permission.
    // Either failure returns false without starting the service here, though the orchestrator
    // callback may start it later.
    if (!PermissionHelperNew.isFeatureAvailable(context, Feature.ACCESSIBILITY_SERVICE)) {
      requestAccessibilityPermission(context);
      return false;
    }

    if (!PermissionChecker.hasPermission(context,
        PublicVals.getString(R.string.permission_accessibility))) {
      openAccessibilitySettings(context);
      return false;
    }

    // The overlay is shown before the start request, so it appears only if a service instance
    // already exists.
    showOverlay();
    context.startService(new Intent(context, VoiceNavigationAccessibilityService.class));
    return true;
  }

  /**
   * Stops the service
   */
  public static void stopService(Context context) {
    // The stop request comes before hiding the overlay, with no permission checks.
    context.stopService(new Intent(context, VoiceNavigationAccessibilityService.class));
    hideOverlay();
  }
}
