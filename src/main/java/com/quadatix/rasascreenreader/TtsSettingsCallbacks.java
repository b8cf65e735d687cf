/*
 * Carries timer ticks, dialog selections and activity results back into the settings activity.
 * Each state callback first stores the chosen value and then refreshes the matching label, using
 * the activity's tv fields and item arrays. The number-reading and punctuation callbacks also copy
 * the value into PublicVals. The held activity supplies every setting and view touched here, so it
 * must be fully set up before any of these callbacks fire.
 */
package com.quadatix.rasascreenreader;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.quadatix.rasascreenreader.dialogs.NumberReadingDialogFragment;
import com.quadatix.rasascreenreader.dialogs.PunctuationDialogFragment;
import com.quadatix.rasascreenreader.dialogs.ShakeSettingsDialogFragment;
import com.quadatix.rasascreenreader.network.ApiWrapper;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.quadatix.rasascreenreader.untils.TTimer;

/**
 * One class serves several listener interfaces. caseIndex picks the branch only in onTimer and
 * onActivityResult, and its meaning differs between them. The shake, number-reading and punctuation
 * callbacks ignore it.
 */
public final class TtsSettingsCallbacks implements TTimer.OnTimerListener,
        ShakeSettingsDialogFragment.OnShakeStateChangeListener,
        NumberReadingDialogFragment.OnNumberReadingStateChangeListener,
        ActivityResultCallback<ActivityResult>,
        PunctuationDialogFragment.OnPunctuationStateChangeListener {
  /**
   * Held as a strong reference, so a registered callback keeps the activity reachable as long as
   * the registration lives.
   */
  public final TtsSettingsActivity activity;
  public final int caseIndex;

  public TtsSettingsCallbacks(TtsSettingsActivity activity, int caseIndex) {
    this.caseIndex = caseIndex;
    this.activity = activity;
  }

  @Override
  public final void onTimer() {
    // Index 0 runs the startup sequence: an optional welcome phrase, then a notification check,
    // then the activity's notification checking. Every other index runs only the license check.
    switch (caseIndex) {
      case 0:
        // The phrase is spoken only when the welcome-message setting is on. The notification steps
        // below run either way.
        if (PublicVals.getSettings().getWelcomeMessage()) {
          CGataTextToSpeech.SaySilentMode(activity, PublicVals.getString(R.string.TtsSettingsActivity_rasa_vision));
        }
        // Uses the application-wide context from PublicVals rather than the activity.
        ApiWrapper.CheckNotification(PublicVals.getContext());
        activity.startNotificationChecking();
        break;
      default:
        activity.LisenceChecker();
        break;
    }
  }

  @Override
  public final void onShakeStateChanged(int selectedFlag) {
    // The stored flag, the label text and the announcement all use selectedFlag unchanged, so they
    // cannot disagree.
    activity.setting.setReadShakeState(selectedFlag);
    ShakeSettingsDialogFragment.updateShakeStateText(activity.tvCurrentShakeState, activity.shakeStateItems, selectedFlag);
    ShakeSettingsDialogFragment.announceSelectionChange(activity.tvCurrentShakeState, activity.shakeStateItems, selectedFlag);
  }

  @Override
  public final void onNumberReadingStateChanged(LanguageUtils.ReadNumber readFlag) {
    // Stored both in the settings object and in PublicVals, so code that reads either one sees the
    // new mode.
    activity.setting.setReadNumberState(readFlag);
    PublicVals.setReadNumber(readFlag);
    NumberReadingDialogFragment.updateNumberReadingStateText(activity.tvCurrentNumberReadingState, readFlag);
  }

  @Override
  public final void onActivityResult(ActivityResult result) {
    // Any index other than 4 or 5 lands on the MP3 branch.
    switch (caseIndex) {
      case 4:
        activity.onTextFilePicked(result);
        break;
      case 5:
        activity.onSaveFilePicked(result);
        break;
      default:
        activity.onMp3Picked(result);
        break;
    }
  }

  @Override
  public final void onPunctuationStateChanged(int punctuation) {
    // Follows the same order as number reading: settings object, then the PublicVals copy, then
    // the label.
    activity.setting.setPunctuationState(punctuation);
    PublicVals.setPunctuationState(punctuation);
    PunctuationDialogFragment.updatePunctuationStateText(activity.tvCurrentPunctuationState, punctuation);
  }

}
