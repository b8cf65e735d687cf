/*
 * Shows a guide dialog listing system settings pages that the screen reader depends on, each with
 * a title and description, and opens the chosen page when tapped. show builds a list of
 * SettingsItem records, turns them into display strings in the same order, and binds a click
 * listener that maps the tapped position back to the record. handleSettingsItem runs the record's
 * action and speaks a confirmation, or shows a popup if the item is unavailable or the open fails.
 * Each open method tries a specific settings intent and falls back to broader pages.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless holder of static helpers; nothing is kept between calls to show, and each call builds
 * a fresh list and dialog.
 */
public class SettingsGuideDialog {
    /**
     * Used as the package in the "package:" URIs for the app details and overlay pages, so those
     * pages open for this package.
     */
    private static final String PACKAGE_NAME = "com.quadatix.rasascreenreader";

    // Settings item class
    public static class SettingsItem {
        String title;
        String description;
        Runnable action;
        /**
         * Decides two things: whether the "not supported" suffix is added to the label, and
         * whether a tap runs the action or only shows a popup.
         */
        boolean isAvailable;

        public SettingsItem(String title, String description, Runnable action, boolean isAvailable) {
            this.title = title;
            this.description = description;
            this.action = action;
            this.isAvailable = isAvailable;
        }
    }

    /// <summary>
    /// Main method to show the settings guide dialog
    /// </summary>
    /// <param name="context">Context to show the dialog from</param>
    public static void show(Context context) {
        List<SettingsItem> settingsList = new ArrayList<>();

        // Create settings items
        String text = PublicVals.getString(R.string.SettingsGuideDialog_app_info_title);
        String text2 = PublicVals.getString(R.string.SettingsGuideDialog_app_info_desc);
        // Each lambda captures the caller's context and runs only on tap, so the context must
        // still be able to start activities at that point.
        settingsList.add(new SettingsItem(text, text2, () -> openAppSettings(context), true));

        String text3 = PublicVals.getString(R.string.SettingsGuideDialog_battery_title);
        String text4 = PublicVals.getString(R.string.SettingsGuideDialog_battery_desc);
        // Read once here and used only for the restricted-settings item, which is marked available
        // only on API 33 and above.
        int sDK_INT = Build.VERSION.SDK_INT;
        settingsList.add(new SettingsItem(text3, text4, () -> openBatteryOptimizationSettings(context), true));

        settingsList.add(new SettingsItem(PublicVals.getString(R.string.SettingsGuideDialog_accessibility_title), PublicVals.getString(R.string.SettingsGuideDialog_accessibility_desc), () -> openAccessibilitySettings(context), true));

        String text5 = PublicVals.getString(R.string.SettingsGuideDialog_restricted_title);
        String text6 = PublicVals.getString(R.string.SettingsGuideDialog_restricted_desc);
        settingsList.add(new SettingsItem(text5, text6, () -> openRestrictedSettings(context), sDK_INT >= 33));

        settingsList.add(new SettingsItem(PublicVals.getString(R.string.SettingsGuideDialog_notification_title), PublicVals.getString(R.string.SettingsGuideDialog_notification_desc), () -> openNotificationAccessSettings(context), true));

        settingsList.add(new SettingsItem(PublicVals.getString(R.string.SettingsGuideDialog_overlay_title), PublicVals.getString(R.string.SettingsGuideDialog_overlay_desc), () -> openOverlaySettings(context), true));

        settingsList.add(new SettingsItem(PublicVals.getString(R.string.SettingsGuideDialog_tts_title), PublicVals.getString(R.string.SettingsGuideDialog_tts_desc), () -> openTTSSettings(context), true));

        // Create ArrayAdapter for ListView
        ArrayAdapter<String> adapter;
        // Index i here must match index i in settingsList, because handleSettingsItem uses the
        // adapter position to look up the record.
        String[] settingTitles = new String[settingsList.size()];

        // Fill the titles to show disabled items differently
        for (int i = 0; i < settingsList.size(); i++) {
            SettingsItem item = settingsList.get(i);
            if (item.isAvailable) {
                settingTitles[i] = item.title + "\n" + item.description;
            } else {
                // Unavailable items still appear and can be tapped, with the suffix placed between
                // the title and the line break before the description.
                settingTitles[i] = item.title + PublicVals.getString(R.string.SettingsGuideDialog_not_supported) + "\n" + item.description;
            }
        }

        // Create custom title TextView
        TextView titleView = new TextView(context);
        titleView.setText(PublicVals.getString(R.string.SettingsGuideDialog_title));
        titleView.setTextSize(18);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(40, 30, 40, 20);

        // Create and configure the AlertDialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCustomTitle(titleView);
        // The dialog shows both this message and the list view set below.
        dialogBuilder.setMessage(PublicVals.getString(R.string.SettingsGuideDialog_message));

        // Create ListView and add it to the dialog
        final ListView listView = new ListView(context);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, settingTitles) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The framework's simple_list_item_1 row is a single TextView, so the cast holds
                // while that layout is used, and restyling happens on every bind, including
                // recycled rows.
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setPadding(16, 16, 16, 16);
                textView.setTextSize(14);
                return view;
            }
        };

        listView.setAdapter(adapter);
        // The list becomes the dialog's content view, and the dialog's own scrolling is left to
        // the ListView.
        dialogBuilder.setView(listView);

        // Set close button
        dialogBuilder.setPositiveButton(PublicVals.getString(R.string.SettingsGuideDialog_close), null);

        // Show the dialog
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // Set click listener using lambda expression
        listView.setOnItemClickListener((parent, view, position, id) -> handleSettingsItem(settingsList, context, parent, view, position, id));
    }

    /// <summary>
    /// Handles clicks on settings items
    /// </summary>
    static void handleSettingsItem(List<SettingsItem> settingsList, Context context, AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the adapter built in the same order, so it is always a valid
        // index into this list.
        SettingsItem selectedItem = settingsList.get(position);

        if (selectedItem.isAvailable) {
            try {
                // Every open method catches its own exceptions and falls back, so this try mainly
                // covers the spoken feedback and any failure outside those methods.
                selectedItem.action.run();

                // Provide TTS feedback about what's opening
                CGataTextToSpeech.SayToQueue(context,
                        PublicVals.getString(R.string.SettingsGuideDialog_opening) + selectedItem.title);

            } catch (Exception e) {
                // On failure the queued "opening" speech is not reached, and the user sees an
                // error popup instead.
                ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Error opening: "), "SettingsGuide");
                Utils.ShowMessagePopup(PublicVals.getString(R.string.SettingsGuideDialog_open_error), true);
            }
        } else {
            // Show not supported message
            Utils.ShowMessagePopup(PublicVals.getString(R.string.SettingsGuideDialog_not_supported_message), true);
        }
    }

    /// <summary>
    /// Open main app settings page
    /// </summary>
    static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Targets this app's own details page rather than a general list.
            intent.setData(Uri.parse("package:" + PACKAGE_NAME));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // On any failure to start the details page, the general settings screen is tried next.
            openAppSettingsFallback(context);
        }
    }

    /// <summary>
    /// Fallback for app settings
    /// </summary>
    private static void openAppSettingsFallback(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If even the main settings screen cannot start, the failure is dropped and nothing
            // opens.
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /// <summary>
    /// Open battery optimization settings
    /// </summary>
    static void openBatteryOptimizationSettings(Context context) {
        try {
            // Opens the system-wide list of battery-optimization exemptions, not a per-app
            // request; on failure it falls back to the app details page.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            openAppSettings(context);
        }
    }

    /// <summary>
    /// Open accessibility settings
    /// </summary>
    static void openAccessibilitySettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Opens the accessibility services list; if that fails, the app details page is shown.
            context.startActivity(intent);
        } catch (Exception e) {
            openAppSettings(context);
        }
    }

    /// <summary>
    /// Open restricted settings (Android 13+)
    /// </summary>
    static void openRestrictedSettings(Context context) {
        try {
            // On API 33 and above this opens the same app details page as openAppSettings; below
            // that it calls openAppSettings directly, so both branches end on the same page.
            if (Build.VERSION.SDK_INT >= 33) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                openAppSettings(context);
            }
        } catch (Exception e) {
            openAppSettings(context);
        }
    }

    /// <summary>
    /// Open notification access settings
    /// </summary>
    static void openNotificationAccessSettings(Context context) {
        try {
            // Written as a literal action string instead of a Settings constant; on failure the
            // app details page is opened.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            openAppSettings(context);
        }
    }

    /// <summary>
    /// Open overlay permission settings
    /// </summary>
    static void openOverlaySettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The package URI makes the overlay page open for this app.
            intent.setData(Uri.parse("package:" + PACKAGE_NAME));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            openAppSettings(context);
        }
    }

    /// <summary>
    /// Open text-to-speech settings
    /// </summary>
    static void openTTSSettings(Context context) {
        try {
            Intent intent = new Intent();
            // Three-step chain: this TTS action, then general settings, then openAppSettings,
            // which has its own fallback.
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent ttsIntent = new Intent(Settings.ACTION_SETTINGS);
                ttsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(ttsIntent);
            } catch (Exception fallbackError) {
                openAppSettings(context);
            }
        }
    }
}
