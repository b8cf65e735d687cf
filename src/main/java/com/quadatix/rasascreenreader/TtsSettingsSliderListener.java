package com.quadatix.rasascreenreader;

import com.google.android.material.slider.Slider;

public final class TtsSettingsSliderListener implements Slider.OnChangeListener {
  public final TtsSettingsActivity activity;
  public final int caseIndex;

  public TtsSettingsSliderListener(TtsSettingsActivity activity, int caseIndex) {
    this.caseIndex = caseIndex;
    this.activity = activity;
  }

  @Override
  public final void onValueChange(Slider slider, float value, boolean fromUser) {
    // Indices 0 to 3 select speed, volume, silence and repeat count. 4 and any other value update
    // the repeat interval. value and fromUser are passed through unchanged.
    switch (caseIndex) {
      case 0:
        TtsSettingsActivity.onSpeedSliderChanged(activity, slider, value, fromUser);
        break;
      case 1:
        TtsSettingsActivity.onVolumeSliderChanged(activity, slider, value, fromUser);
        break;
      case 2:
        TtsSettingsActivity.onSilentSliderChanged(activity, slider, value, fromUser);
        break;
      case 3:
        TtsSettingsActivity.onRepeatCountSliderChanged(activity, slider, value, fromUser);
        break;
      default:
        TtsSettingsActivity.onRepeatIntervalSliderChanged(activity, slider, value, fromUser);
        break;
    }
  }
}
