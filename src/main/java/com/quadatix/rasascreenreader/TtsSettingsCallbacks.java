package com.quadatix.rasascreenreader;

import com.quadatix.rasascreenreader.dialogs.NumberReadingDialogFragment;
import com.quadatix.rasascreenreader.dialogs.PunctuationDialogFragment;
import com.quadatix.rasascreenreader.dialogs.ShakeSettingsDialogFragment;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.quadatix.rasascreenreader.untils.TTimer;

/**
 * One class serves several listener interfaces. caseIndex picks the branch only in onTimer and
 * accept, and its meaning differs between them. The shake, number-reading and punctuation
 * callbacks ignore it.
 */
public final class TtsSettingsCallbacks implements TTimer.OnTimerListener,
        ShakeSettingsDialogFragment.OnShakeStateChangeListener,
        NumberReadingDialogFragment.OnNumberReadingStateChangeListener,
        ActivityResultBridge.ResultCallback,
        PunctuationDialogFragment.OnPunctuationStateChangeListener {
  public final TtsSettingsActivity activity;
  public final int caseIndex;

  public TtsSettingsCallbacks(TtsSettingsActivity activity, int caseIndex) {
    this.caseIndex = caseIndex;
    this.activity = activity;
  }

  @Override
  public final void onTimer() {
    // Index 0 runs the timer tick. Every other value runs the license check, including indices
    // meant for result callbacks.
    switch (caseIndex) {
      case 0:
        TtsSettingsActivity.onTimerTick(activity);
        break;
      default:
        TtsSettingsActivity.checkLicense(activity);
        break;
    }
  }

  @Override
  public final void onShakeStateChanged(int selectedFlag) {
    TtsSettingsActivity.onShakeStateSelected(activity, selectedFlag);
  }

  @Override
  public final void onNumberReadingStateChanged(LanguageUtils.ReadNumber readFlag) {
    TtsSettingsActivity.onNumberReadingSelected(activity, readFlag);
  }

  @Override
  public final void accept(Object result) {
    // Any index other than 4 or 5 lands on the MP3 branch. A result that is not a ResultHolder
    // throws ClassCastException at this cast.
    switch (caseIndex) {
      case 4:
        TtsSettingsActivity.onPdfPicked(activity, (ActivityResultBridge.ResultHolder) result);
        break;
      case 5:
        TtsSettingsActivity.onSaveTextResult(activity, (ActivityResultBridge.ResultHolder) result);
        break;
      default:
        TtsSettingsActivity.onMp3UriPicked(activity, (ActivityResultBridge.ResultHolder) result);
        break;
    }
  }

  @Override
  public final void onPunctuationStateChanged(int punctuation) {
    TtsSettingsActivity.onPunctuationSelected(activity, punctuation);
  }

}
