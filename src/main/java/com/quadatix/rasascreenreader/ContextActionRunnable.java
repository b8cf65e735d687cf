/*
 * Defers a text action on a context, chosen by caseIndex, for any code that takes a Runnable.
 * Index 0 shows a success message, 1 an error message and 2 the shared message helper. Any other
 * value, including a negative one, speaks the text.
 */
package com.quadatix.rasascreenreader;

import android.content.Context;

import com.quadatix.rasascreenreader.services.ReceiveCall;
import com.quadatix.rasascreenreader.untils.TopMessage;

public final class ContextActionRunnable implements Runnable {
  public final String text;
  public final Context context;
  public final int caseIndex;

  public ContextActionRunnable(Context context, int caseIndex, String text) {
    this.caseIndex = caseIndex;
    this.context = context;
    this.text = text;
  }

  @Override
  public final void run() {
    switch (caseIndex) {
      case 0:
        TopMessage.success(context, text);
        break;
      case 1:
        TopMessage.error(context, text);
        break;
      case 2:
        Utils.ShowMessage(context, text);
        break;
      default:
        ReceiveCall.startSpeaking(context, text);
        break;
    }
  }
}
