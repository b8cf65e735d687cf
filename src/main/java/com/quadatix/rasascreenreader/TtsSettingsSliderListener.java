/*
 * Reacts to settings sliders chosen by caseIndex: speed, volume, the UpdateSilentTTS slider, the
 * incoming-call repeat count and the repeat interval. The first four ignore changes not made by
 * the user. Speed and volume are saved, passed to CGataTTS and confirmed in a popup. The repeat
 * count is saved and confirmed, and the last slider is fully delegated.
 */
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
    switch (caseIndex) {
      case 0:
        if (fromUser) {
          // The cast truncates toward zero, so 1.7 becomes 1 and -0.5 becomes 0. For -2.0 the
          // popup holds the negative word, then -2, then x.
          int speed = (int) value;
          String mnfi = speed < 0 ? PublicVals.getString(R.string.TtsSettingsActivity_speed_manfi) : "";
          PublicVals.getSettings().setTTS_Speed(speed);
          CGataTTS.FN_SetSpeed(speed);
          Utils.ShowMessagePopup(activity,
                  PublicVals.getString(R.string.TtsSettingsActivity_speed_changed) + mnfi + speed + "x" + PublicVals.getString(R.string.TtsSettingsActivity_changed), false);
        }
        break;
      case 1:
        if (fromUser) {
          // Volume keeps its float value, so the popup prints it in float form, for example 0.5.
          String mnfi = value < 0.0F ? PublicVals.getString(R.string.TtsSettingsActivity_speed_manfi) : "";
          PublicVals.getSettings().setVolume(value);
          CGataTTS.FN_SetVolume(value);
          Utils.ShowMessagePopup(activity,
                  PublicVals.getString(R.string.TtsSettingsActivity_volume_changed) + mnfi + value + PublicVals.getString(R.string.TtsSettingsActivity_changed), false);
        }
        break;
      case 2:
        if (fromUser) {
          activity.UpdateSilentTTS(slider);
        }
        break;
      case 3:
        if (fromUser) {
          // Stored as a truncated int, but the popup prints the float, so a value of 3 shows as
          // 3.0.
          PublicVals.getSettings().setReadIncomingCallCount((int) value);
          Utils.ShowMessagePopup(activity,
                  PublicVals.getString(R.string.TtsSettingsActivity_repeat_count_changed) + value + PublicVals.getString(R.string.TtsSettingsActivity_changed), false);
        }
        break;
      default:
        // This branch passes fromUser on instead of filtering it, so the handler also sees changes
        // made in code.
        activity.onRepeatIntervalChanged(slider, value, fromUser);
        break;
    }
  }
}
