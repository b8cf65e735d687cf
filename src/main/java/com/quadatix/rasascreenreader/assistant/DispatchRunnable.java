package com.quadatix.rasascreenreader.assistant;

/**
 * The target's type depends on kind: 0 and 1 expect a VoiceEngine$2, any other kind a
 * LauncherActivity. A mismatched target throws ClassCastException in run.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                VoiceEngine$2.notifySpeechEndedStatus((VoiceEngine$2) obj);
                return;
            case 1:
                VoiceEngine$2.notifySpeechStartedStatus((VoiceEngine$2) obj);
                return;
            default:
                ((LauncherActivity) obj).finish();
                return;
        }
    }
}
