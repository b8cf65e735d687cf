/*
 * Base class for the app's activities. Before AppCompat setup it applies the UI language stored in
 * the "gata_rasa_setting" preferences, logs the resulting locale and layout direction, and takes a
 * PermissionOrchestrator from getInstance(). Lifecycle callbacks pass this activity to that
 * orchestrator: on resume for a return from settings, and on destroy for cleanup. The public
 * permission methods wrap its checks and requests. Permission results go to the orchestrator, then
 * to PermissionHelper, and are then scanned for permanent denials, which raise a blocking dialog
 * with spoken feedback. Subclasses must call super.onCreate, because the orchestrator field is
 * only set there and later callbacks dereference it.
 */
package com.quadatix.rasascreenreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.os.LocaleListCompat;

import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.PermissionHelper;
import com.quadatix.rasascreenreader.permission.PermissionOrchestrator;
import com.quadatix.rasascreenreader.permission.SettingsNavigator;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.Logger;

public class BaseActivity extends AppCompatActivity {

    private PermissionOrchestrator permissionOrchestrator; // Centralized permission management

    /**
     * Reads the "locale" preference and hands it to AppCompat as the app-wide locale list. A
     * missing, null or blank value such as "  " falls back to "fa".
     */
    private void applySavedLocale() {

        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(
                        "gata_rasa_setting",
                        Context.MODE_PRIVATE
                );

        String lang = prefs.getString("locale", "fa");

        if (lang == null || lang.trim().isEmpty()) {
            lang = "fa";
        }

        AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(lang)
        );
    }

    /**
     * Variant of the locale step that also trims the stored tag and logs it. It catches any
     * exception, so a bad value only produces an error log.
     */
    private void applySavedLocale1() {

        try {

            SharedPreferences prefs =
                    getApplicationContext()
                            .getSharedPreferences(
                                    "gata_rasa_setting",
                                    Context.MODE_PRIVATE
                            );

            String savedLocale =
                    prefs.getString(
                            "locale",
                            "fa"
                    );

            if (savedLocale == null || savedLocale.trim().isEmpty()) {
                savedLocale = "fa";
            }

            savedLocale = savedLocale.trim();

            com.quadatix.rasascreenreader.untils.Logger.i(
                    "BaseActivity",
                    "Applying saved UI locale = [" + savedLocale + "]"
            );

            AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags(savedLocale)
            );

        } catch (Exception e) {

            com.quadatix.rasascreenreader.untils.Logger.e(
                    "BaseActivity",
                    "Error applying locale: " + e.getMessage(),
                    e
            );
        }
    }

    @Override
	public void onCreate(Bundle savedInstance) {
		// Runs before super.onCreate, so the stored locale is already set when AppCompat
		// initialises this activity and its resources.
		applySavedLocale();
		super.onCreate(savedInstance);
		// The logging below records the locale and layout direction seen by the configuration, the
		// window, AppCompat, and the activity and application resources, so you can check that the
		// applied locale reached each of them.
		Configuration config = getResources().getConfiguration();

		Logger.i(
		        "DIR_TEST",
		        "Locale = [" + config.getLocales().toLanguageTags() + "]"
		);

		Logger.i(
		        "DIR_TEST",
		        "LayoutDirection = " + config.getLayoutDirection()
		);
		Logger.i(
		        "DIR_TEST",
		        "Window layoutDirection = " + getWindow().getDecorView().getLayoutDirection()
		);
		Logger.i(
	     "LOCALE_TEST",
	     "AppCompat = [" + AppCompatDelegate.getApplicationLocales().toLanguageTags() + "]"
		);

		Logger.i(
		     "LOCALE_TEST",
		     "Resources = [" + getResources()
		             .getConfiguration()
		             .getLocales()
		             .toLanguageTags() + "]"
		);
		Logger.i(
		        "LOCALE_TEST",
		        "APP NAME = [" + getString(R.string.strAPP_Name) + "]"
		);
		Logger.i(
		        "LOCALE_TEST",
		        "strAPP_Name = [" + getString(R.string.strAPP_Name) + "]"
		);
		Logger.i(
		        "LOCALE_TEST",
		        "strAPP_NameEN = [" + getString(R.string.strAPP_NameEN) + "]"
		);
		Logger.i(
		        "LOCALE_TEST",
		        "ACTIVITY strAPP_Name = [" +
		                getResources().getString(R.string.strAPP_Name) + "]"
		);

		Logger.i(
		        "LOCALE_TEST",
		        "ACTIVITY strAPP_NameEN = [" +
		                getResources().getString(R.string.strAPP_NameEN) + "]"
		);

		Logger.i(
		        "LOCALE_TEST",
		        "APPLICATION strAPP_Name = [" +
		                getApplicationContext().getResources()
		                        .getString(R.string.strAPP_Name) + "]"
		);
        // Initialize permission orchestrator
        permissionOrchestrator = PermissionOrchestrator.getInstance();
    }

    @Override
    public void onResume() {
        // Each resume lets the orchestrator handle a possible return from the system settings
        // page, including the one opened by the denial dialog.
        super.onResume();

        // Handle return from permission settings using orchestrator
        permissionOrchestrator.handleReturnFromSettings(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleanup permission resources
        permissionOrchestrator.cleanup(this);
    }

    // ==================== PERMISSION SYSTEM ====================

    /**
     * Main permission request method for activities
     * Uses the centralized PermissionOrchestrator
     */
    public void requestPermissionsWithOrchestrator(Feature[] features, PermissionOrchestrator.PermissionCallback callback) {
        // Forwards the features and callback unchanged. The outcome arrives through the callback,
        // not as a return value.
        permissionOrchestrator.requestPermissions(this, features, callback);
    }

    /**
     * Check if a single feature can proceed
     */
    public boolean checkFeaturePermission(Feature feature) {
        // A feature in the limited state counts as blocked here unless the orchestrator also marks
        // it canProceed. checkAllFeaturePermissions is the more lenient check.
        PermissionOrchestrator.PermissionResult result = permissionOrchestrator.checkFeaturePermission(this, feature);
        return result.canProceed;
    }

    /**
     * Check if all required features can proceed (considering limited state)
     */
    public boolean checkAllFeaturePermissions(Feature[] features) {
        // Stops at the first feature that can neither proceed nor is limited, and an empty array
        // returns true. Example: [A canProceed, B isLimited] passes, but adding C with both flags
        // false returns false at C.
        for (Feature feature : features) {
            PermissionOrchestrator.PermissionResult result = permissionOrchestrator.checkFeaturePermission(this, feature);
            if (!result.canProceed && !result.isLimited) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get current permission session status (always reports no active session)
     */
    public boolean isPermissionSessionActive() {
        return false;
    }

    /**
     * Cancel any ongoing permission session
     */
    public void cancelPermissionSession() {
        permissionOrchestrator.cancelSession(this);
    }

    // ==================== PERMISSION RESULT HANDLING ====================

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Delegate to orchestrator
        permissionOrchestrator.handlePermissionResult(this, requestCode, grantResults);

        // Also let PermissionHelper handle the result
        PermissionHelper.handlePermissionsResult(this, requestCode, grantResults);

        // Handle "never ask again" detection
        if (permissions.length == 0) return;

        // An empty permissions array, as for an interrupted request, has already returned before
        // this scan.
        boolean allGranted = true;
        boolean shouldShowDialog = false;

        // A denied permission for which shouldShowRequestPermissionRationale is false is treated
        // as "don't ask again" and flags the dialog. Example: after the user ticks "don't ask
        // again" the call returns false, so the dialog opens; on a plain first denial it returns
        // true and nothing is shown.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    shouldShowDialog = true;
                }
            }
        }

        if (!allGranted && shouldShowDialog) {
            showNeverAskAgainDialog();
        }
    }

    private void showNeverAskAgainDialog() {
        // The dialog cannot be cancelled, so the user must pick settings or later. The settings
        // button opens the app's system settings page, and coming back leads to onResume and
        // handleReturnFromSettings. The same message is also queued as speech.
        new AlertDialog.Builder(this)
                .setTitle(PublicVals.getString(R.string.BaseActivity_permission_denied_title))
                .setMessage(PublicVals.getString(R.string.BaseActivity_permission_denied_message))
                .setCancelable(false)
                .setPositiveButton(PublicVals.getString(R.string.BaseActivity_open_app_settings), (dialog, which) -> {
                    SettingsNavigator.openAppSettings(this);
                })
                .setNegativeButton(PublicVals.getString(R.string.BaseActivity_later), null)
                .show();

        // Voice feedback
        CGataTextToSpeech.SayToQueue(this, PublicVals.getString(R.string.BaseActivity_permission_denied_voice));
    }

    // ==================== PUBLIC GETTERS ====================

    /**
     * Get the permission orchestrator instance
     */
    public PermissionOrchestrator getPermissionOrchestrator() {
        // Returns the instance set in onCreate, so it is null before onCreate has run.
        return permissionOrchestrator;
    }
}
