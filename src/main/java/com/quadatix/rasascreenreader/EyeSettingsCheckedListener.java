/*
 * Passes a switch's checked change to one settings handler, chosen by the caseIndex fixed at
 * construction.
 */
package com.quadatix.rasascreenreader;

import android.widget.CompoundButton;

import com.quadatix.rasascreenreader.eye1.settings.EyeSettingsDialog;

public final class EyeSettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {
  public final int caseIndex;

  public EyeSettingsCheckedListener(int caseIndex) {
    this.caseIndex = caseIndex;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Index 0 is the settings screen's package-change toggle, saved once that screen is ready.
    // Indices 1 to 5 go to eye-settings handlers, and unknown values fall to clothing color.
    switch (caseIndex) {
      case 0:
        // While the flag is false the switch keeps its new visual state but the setting is not
        // written, so the two can differ until the next change.
        if (TtsSettingsActivity.gThis_Is_Ready) {
          PublicVals.getSettings().setPackageChangeReceiver(isChecked);
        }
        break;
      case 1:
        // Each eye-settings handler receives the button as well as the new state, so it can act on
        // or announce through the view itself.
        EyeSettingsDialog.onFaceRecognitionToggled(buttonView, isChecked);
        break;
      case 2:
        EyeSettingsDialog.onSmileAndGazeToggled(buttonView, isChecked);
        break;
      case 3:
        EyeSettingsDialog.onGenderAgeToggled(buttonView, isChecked);
        break;
      case 4:
        EyeSettingsDialog.onPeopleCountToggled(buttonView, isChecked);
        break;
      case 5:
        EyeSettingsDialog.onLightWarningToggled(buttonView, isChecked);
        break;
      default:
        EyeSettingsDialog.onClothingColorToggled(buttonView, isChecked);
        break;
    }
  }
}
