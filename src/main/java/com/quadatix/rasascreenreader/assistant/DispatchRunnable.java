package com.quadatix.rasascreenreader.assistant;

/**
 * The target's type depends on kind: 0 and 1 expect a VoiceEngineVadListener, any other kind a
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
                ((VoiceEngineVadListener) obj).reportSpeechEnded();
                return;
            case 1:
                ((VoiceEngineVadListener) obj).reportSpeechStarted();
                return;
            default:
                ((LauncherActivity) obj).finish();
                return;
        }
    }
}
