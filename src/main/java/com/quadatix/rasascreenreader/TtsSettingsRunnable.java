/*
 * Runs deferred settings-screen work chosen by caseIndex. Index 0 starts the core service. Any
 * other value runs a notification check and then the activity's notification checking, the same
 * steps as the startup timer in TtsSettingsCallbacks but without the welcome speech.
 */
package com.quadatix.rasascreenreader;

import com.quadatix.rasascreenreader.network.ApiWrapper;

public final class TtsSettingsRunnable implements Runnable {
  public final TtsSettingsActivity activity;
  public final int caseIndex;

  public TtsSettingsRunnable(TtsSettingsActivity activity, int caseIndex) {
    this.caseIndex = caseIndex;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (caseIndex) {
      case 0:
        activity.startCoreService();
        break;
      default:
        ApiWrapper.CheckNotification(PublicVals.getContext());
        activity.startNotificationChecking();
        break;
    }
  }
}
