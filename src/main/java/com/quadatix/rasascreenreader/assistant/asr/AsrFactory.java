/*
 * Turns an AsrEngineType into a ready-to-initialize AsrEngine, taking the Android context from
 * PublicVals. PublicVals must therefore hold a context before create is called. The returned
 * engine still needs initialize before it can recognize anything.
 */
package com.quadatix.rasascreenreader.assistant.asr;

import com.quadatix.rasascreenreader.PublicVals;

public class AsrFactory {

    /**
     * Both rates are 16000, so each case builds an identical engine, and getAsrEngineType always
     * reports VOSK.
     */
    private static final int VoskSapmleRate = 16000;
    private static final int SherpaSapmleRate = 16000;

    // Every engine type is currently served by Vosk
    public static AsrEngine create(AsrEngineType AsrEngineType) {
        switch (AsrEngineType) {
            case SHERPA:
                return new VoskEngine(PublicVals.getContext(), SherpaSapmleRate);
            case WHISPER:
                 return new VoskEngine(PublicVals.getContext(), VoskSapmleRate);

            case VOSK:
            default:
                return new VoskEngine(PublicVals.getContext(), VoskSapmleRate);
        }
    }
}
