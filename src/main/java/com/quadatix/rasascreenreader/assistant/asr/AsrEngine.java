package com.quadatix.rasascreenreader.assistant.asr;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;

public interface AsrEngine {

    // Initialize model + recognizer
    void initialize() throws IOException;

    // Perform recognition on decoded PCM short[]
    RecognitionResult recognize(short[] samples);

    // Release resources
    void release();

    /**
     * Implementations may hand the reload to the given executor instead of running it on the
     * caller.
     */
    void reloadGrammar(ScheduledExecutorService mEventLoop);

    String getName();

    AsrEngineType getAsrEngineType();
}
