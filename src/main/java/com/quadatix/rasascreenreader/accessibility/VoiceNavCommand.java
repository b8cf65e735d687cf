package com.quadatix.rasascreenreader.accessibility;

import android.content.Context;
import android.content.Intent;

/**
 * Builds Intents that carry a raw command string to VoiceNavigationAccessibilityService under
 * EXTRA_COMMAND.
 */
public final class VoiceNavCommand {

  /**
   * VoiceNavServiceHelper.sendCommand writes this same key, so renaming it affects both senders.
   */
  public static final String EXTRA_COMMAND = "command";

  private VoiceNavCommand() { }

  /**
   * Fluent builder برای دستور مستقیم.
   *
   * @param rawCommand متن خام دستور
   */
  public static IntentIntentBuilder command(String rawCommand) {
    return new IntentIntentBuilder(rawCommand);
  }

  public static class IntentIntentBuilder {

    private final String raw;

    public IntentIntentBuilder(String raw) {
      this.raw = raw;
    }

    /**
     * ساخت Intent حاوی دستور برای سرویس.
     */
    public Intent build(Context context) {
      // Unlike sendCommand, the builder does not check the command. An empty or null string goes
      // into the Intent as is.
      Intent intent = new Intent(context, VoiceNavigationAccessibilityService.class);
      intent.putExtra(EXTRA_COMMAND, raw);
      return intent;
    }
  }
}
