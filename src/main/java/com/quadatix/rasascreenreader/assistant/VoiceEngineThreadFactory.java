/*
 * Hands each Runnable that an executor submits to VoiceEngine.newDaemonRecognizerThread and
 * returns the thread that call builds.
 */
package com.quadatix.rasascreenreader.assistant;

import java.util.concurrent.ThreadFactory;

public final class VoiceEngineThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        return VoiceEngine.newDaemonRecognizerThread(runnable);
    }
}
