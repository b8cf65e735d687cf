package com.quadatix.rasascreenreader;

import android.widget.CompoundButton;

/**
 * Routes each settings switch to its handler by caseIndex. The index is fixed at construction, so
 * a button must always be wired with the same number.
 */
public final class TtsSettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {
  public final TtsSettingsActivity activity;
  public final int caseIndex;

  public TtsSettingsCheckedListener(TtsSettingsActivity activity, int caseIndex) {
    this.caseIndex = caseIndex;
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Indices 0 to 18 each map to one toggle. 19 and any other value, negatives included, reach
    // the announce-duration handler. A new toggle therefore needs its own case before default, or
    // it is silently taken by that handler.
    switch (caseIndex) {
      case 0:
        TtsSettingsActivity.onSilentModeToggled(activity, buttonView, isChecked);
        break;
      case 1:
        TtsSettingsActivity.onWelcomeMessageToggled(activity, buttonView, isChecked);
        break;
      case 2:
        TtsSettingsActivity.onHeadphoneOnlyToggled(activity, buttonView, isChecked);
        break;
      case 3:
        TtsSettingsActivity.onVoiceAssistantToggled(activity, buttonView, isChecked);
        break;
      case 4:
        TtsSettingsActivity.onSayPasokhToggled(activity, buttonView, isChecked);
        break;
      case 5:
        TtsSettingsActivity.onSayHelpToggled(activity, buttonView, isChecked);
        break;
      case 6:
        TtsSettingsActivity.onSayTimeToggled(activity, buttonView, isChecked);
        break;
      case 7:
        TtsSettingsActivity.onSayDateToggled(activity, buttonView, isChecked);
        break;
      case 8:
        TtsSettingsActivity.onSaySharjToggled(activity, buttonView, isChecked);
        break;
      case 9:
        TtsSettingsActivity.onSayLocationToggled(activity, buttonView, isChecked);
        break;
      case 10:
        TtsSettingsActivity.onSayPhotoToggled(activity, buttonView, isChecked);
        break;
      case 11:
        TtsSettingsActivity.onVoiceCommandToggled(activity, buttonView, isChecked);
        break;
      case 12:
        TtsSettingsActivity.onVibratorToggled(activity, buttonView, isChecked);
        break;
      case 13:
        TtsSettingsActivity.onSpeakEmojiToggled(activity, buttonView, isChecked);
        break;
      case 14:
        TtsSettingsActivity.onOptionToggled(activity, buttonView, isChecked);
        break;
      case 15:
        TtsSettingsActivity.onChargeStateToggled(activity, buttonView, isChecked);
        break;
      case 16:
        TtsSettingsActivity.onInternetStateToggled(activity, buttonView, isChecked);
        break;
      case 17:
        TtsSettingsActivity.onReadNotificationsToggled(activity, buttonView, isChecked);
        break;
      case 18:
        TtsSettingsActivity.onIncomingCallToggled(activity, buttonView, isChecked);
        break;
      default:
        TtsSettingsActivity.onAnnounceDurationToggled(activity, buttonView, isChecked);
        break;
    }
  }
}
