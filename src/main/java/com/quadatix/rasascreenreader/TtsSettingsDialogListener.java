package com.quadatix.rasascreenreader;

import android.content.DialogInterface;

public final class TtsSettingsDialogListener implements DialogInterface.OnClickListener {
  public final TtsSettingsActivity activity;
  public final int caseIndex;

  public TtsSettingsDialogListener(TtsSettingsActivity activity, int caseIndex) {
    this.caseIndex = caseIndex;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // which is passed through unchanged, so each handler decides which dialog button it reacts to.
    // Index 2 and any other value reach the buy-for-others handler.
    switch (caseIndex) {
      case 0:
        TtsSettingsActivity.onResetConfirmed(activity, dialog, which);
        break;
      case 1:
        TtsSettingsActivity.onBuyClicked(activity, dialog, which);
        break;
      default:
        TtsSettingsActivity.onBuyForOthersDialogClicked(activity, dialog, which);
        break;
    }
  }
}
