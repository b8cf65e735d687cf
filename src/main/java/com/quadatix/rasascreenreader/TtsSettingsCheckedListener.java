/*
 * Applies a settings-screen switch change, picked by caseIndex, either by writing a flag to the
 * activity's setting object or by passing the change to an activity method. Several branches check
 * TtsSettingsActivity.gThis_Is_Ready first and leave early, resetting the switch in some cases, so
 * nothing is saved before the screen is ready. The camera, SMS and notification switches request
 * or check access before anything is stored when they are turned on. The charge and internet
 * switches also notify CoreService after saving.
 */
package com.quadatix.rasascreenreader;

import android.view.View;
import android.widget.CompoundButton;

import com.quadatix.rasascreenreader.permission.NotificationPermissionUtils;
import com.quadatix.rasascreenreader.services.CoreService;
import com.quadatix.rasascreenreader.untils.AccessibilityUtils;

public final class TtsSettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {
  public final TtsSettingsActivity activity;
  public final int caseIndex;

  public TtsSettingsCheckedListener(TtsSettingsActivity activity, int caseIndex) {
    this.caseIndex = caseIndex;
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch (caseIndex) {
      case 0:
        activity.setting.setNotSpeakInSilentMode(isChecked);
        break;
      case 1:
        activity.setting.setWelcomeMessage(isChecked);
        break;
      case 2:
        activity.setting.setSpeakOnlyWithHeadphone(isChecked);
        break;
      case 3:
        activity.onVoiceAssistantCheckedChanged(buttonView, isChecked);
        break;
      case 4:
        activity.setting.setChSayPasokh(isChecked);
        // The option's extra settings view is shown only while the switch is on.
        activity.chSayPasokh_settings.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        break;
      case 5:
        activity.onSayHelpCheckedChanged(buttonView, isChecked);
        break;
      case 6:
        activity.setting.setChSayTime(isChecked);
        break;
      case 7:
        activity.setting.setChSayDate(isChecked);
        break;
      case 8:
        activity.setting.setChSaySharj(isChecked);
        break;
      case 9:
        activity.onSayLocationCheckedChanged(buttonView, isChecked);
        break;
      case 10:
        if (!TtsSettingsActivity.gThis_Is_Ready) {
          // Flipping the switch back calls this listener again with the opposite value. That call
          // also hits this early return, so nothing is saved.
          buttonView.setChecked(!isChecked);
          return;
        }
        if (isChecked) {
          // Turning the switch on only requests camera access and does not store the flag here.
          // Only turning it off writes false.
          activity.requestCameraPermission();
        } else {
          activity.setting.setChSayPhoto(false);
        }
        break;
      case 11:
        activity.onVoiceCommandCheckedChanged(buttonView, isChecked);
        break;
      case 12:
        if (!TtsSettingsActivity.gThis_Is_Ready) {
          // Forcing the switch off re-enters this case, which meets the same early return.
          activity.chVibrator.setChecked(false);
          return;
        }
        boolean enabled = isChecked;
        // Vibration stays on only while the voice-assistant setting is on. Example: isChecked true
        // with the assistant off hides the panel and unchecks the switch. That re-entry, with
        // isChecked false, saves false, and this outer call then saves false again.
        if (enabled && PublicVals.getSettings().getVoiceAssistant()) {
          activity.llVibratorSettings.setVisibility(View.VISIBLE);
        } else {
          activity.llVibratorSettings.setVisibility(View.GONE);
          if (enabled) activity.chVibrator.setChecked(false);
          enabled = false;
        }
        // Saved through PublicVals.getSettings() rather than activity.setting, as in the other
        // branches.
        PublicVals.getSettings().setchVibrator(enabled);
        break;
      case 13:
        activity.setting.setSayEmoji(isChecked);
        break;
      case 14:
        if (!TtsSettingsActivity.gThis_Is_Ready) {
          // Before the screen is ready the switch is cleared and the SMS settings button is
          // hidden.
          buttonView.setChecked(false);
          activity.btnRead_incoming_SMS_Setting.setVisibility(View.GONE);
          return;
        }
        if (isChecked) {
          activity.requestSmsPermission();
          // The settings button appears as soon as access is requested, before any grant. The read
          // flag is not saved here.
          activity.btnRead_incoming_SMS_Setting.setVisibility(View.VISIBLE);
        } else {
          activity.setting.setReadIncomingSMS(false);
          activity.btnRead_incoming_SMS_Setting.setVisibility(View.GONE);
          AccessibilityUtils.announce(buttonView, PublicVals.getString(R.string.TtsSettingsActivity_sms_disabled));
        }
        break;
      case 15:
        activity.setting.setReadChargeState(isChecked);
        // The service is notified only after the new flag is stored.
        CoreService.notifySettingsChanged(activity);
        break;
      case 16:
        activity.setting.setReadInternetState(isChecked);
        CoreService.notifySettingsChanged(activity);
        break;
      case 17:
        // Unlike the other ready checks, this one leaves the switch as the user set it.
        if (!TtsSettingsActivity.gThis_Is_Ready) {
          return;
        }
        if (isChecked) {
          // Without notification access, the switch and the setting are reset to off, the reason
          // is announced and the enable dialog is shown. The setChecked(false) call re-enters this
          // case and saves false once more.
          if (!NotificationPermissionUtils.isGranted(activity)) {
            activity.chReadNotifications.setChecked(false);
            activity.setting.setReadNotifications(false);
            AccessibilityUtils.announce(buttonView,
                    PublicVals.getString(R.string.TtsSettingsActivity_notification_required));
            NotificationPermissionUtils.showEnableDialog(activity);
            return;
          }
          activity.setting.setReadNotifications(true);
        } else {
          activity.setting.setReadNotifications(false);
        }
        break;
      case 18:
        activity.onReadIncomingCallCheckedChanged(buttonView, isChecked);
        break;
      default:
        // Index 19 and any other unlisted value reach the call-duration handler.
        activity.onAnnounceCallDurationCheckedChanged(buttonView, isChecked);
        break;
    }
  }
}
