/*
 * Defers one VoiceEnrollmentActivity step into a Runnable so it can be posted to another thread or
 * handler. The activity reference is held until the task runs.
 */
package com.quadatix.rasascreenreader.assistant;

/**
 * kind 0 calls finishWithSuccess on the activity. Any other value calls
 * showSpeakerEnrollmentSuccess.
 */
public final class VoiceEnrollmentRunnable implements Runnable {
    public final VoiceEnrollmentActivity activity;
    public final int kind;

    /**
     * The activity is kept as given. A null activity fails with NullPointerException only when run
     * is called.
     */
    public VoiceEnrollmentRunnable(VoiceEnrollmentActivity voiceEnrollmentActivity, int i) {
        this.kind = i;
        this.activity = voiceEnrollmentActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        VoiceEnrollmentActivity voiceEnrollmentActivity = this.activity;
        switch (i) {
            case 0:
                voiceEnrollmentActivity.finishWithSuccess();
                return;
            default:
                voiceEnrollmentActivity.showSpeakerEnrollmentSuccess();
                return;
        }
    }
}
