/*
 * Handles the time announcement alarm broadcast. It speaks the announcement text unless
 * announcements are disabled, the current hour is silent, or the text is blank. Rescheduling sits
 * in a finally block, so every broadcast with the matching action books the next alarm, whichever
 * early return or exception ends the speaking path.
 */
package com.quadatix.rasascreenreader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadatix.rasascreenreader.autoannouncement.AutoAnnouncementManager;
import com.quadatix.rasascreenreader.autoannouncement.TimeAnnouncementScheduler;
import com.quadatix.rasascreenreader.dialogs.TtsSilentHoursManager;
import com.quadatix.rasascreenreader.untils.Logger;

/**
 * Woken by the time announcement alarm; speaks the auto announcement text and schedules the next alarm.
 */
public class TimeAnnouncementReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
        // A null intent or a different action returns here, before the try block, so no next alarm
        // is scheduled on these paths.
        if (i == null)
            return;

        if (!"com.quadatix.rasascreenreader.ACTION_TIME_ANNOUNCEMENT".equals(i.getAction()))
            return;

        Logger.d("TimeReceiver", "Alarm received");

        try {
            if (!AutoAnnouncementManager.isEnabled()) {
                return;
            }

            // --- Silent hours ---
            if (TtsSilentHoursManager.isCurrentHourSilent()) {
                Logger.d("TimeReceiver", "Skipped because of silent hours");
                return;
            }

            // --- Time text ---
            String msg = AutoAnnouncementManager.buildAnnouncementText();
            // Null or whitespace-only text is not spoken, and the finally block still reschedules.
            if (msg == null || msg.trim().isEmpty()) {
                return;
            }

            // --- Speak ---
            CGataTextToSpeech.Say(context, msg);
        } finally {
            // --- Reschedule ---
            TimeAnnouncementScheduler.schedule(context);
        }
    }
}
