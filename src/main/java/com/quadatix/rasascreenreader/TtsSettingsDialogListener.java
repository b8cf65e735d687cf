/*
 * Handles a dialog button press for the settings screen. Index 0 passes the press and its button
 * to the reset confirmation. Index 1 opens the payment plan dialog and any other value opens the
 * variant for others; both then dismiss the pressed dialog.
 */
package com.quadatix.rasascreenreader;

import android.content.DialogInterface;

import com.quadatix.rasascreenreader.network.ApiWrapper;

public final class TtsSettingsDialogListener implements DialogInterface.OnClickListener {
  public final TtsSettingsActivity activity;
  public final int caseIndex;

  public TtsSettingsDialogListener(TtsSettingsActivity activity, int caseIndex) {
    this.caseIndex = caseIndex;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (caseIndex) {
      case 0:
        activity.onResetConfirmed(dialog, which);
        break;
      case 1:
        ApiWrapper.ShowPeymentPalneDialog(activity);
        dialog.dismiss();
        break;
      default:
        ApiWrapper.ShowPeymentPalneDialogForOther(activity);
        dialog.dismiss();
        break;
    }
  }
}
