package com.quadatix.rasascreenreader;

import android.speech.tts.SynthesisRequest;

import java.util.function.Supplier;

/**
 * Produces the audio of one chunk on the preload pool. slot 0, 1 and 2 pick the first, second and
 * third preload path of GataTTSService; any other value takes the third.
 */
public final class TtsChunkSupplier implements Supplier<byte[]> {
    public final int slot;
    public final GataTTSService service;
    public final GataTTSService.SpeechChunk chunk;
    public final SynthesisRequest request;
    public final long generation;

    public TtsChunkSupplier(GataTTSService service, GataTTSService.SpeechChunk chunk, SynthesisRequest request, long generation, int slot) {
        this.slot = slot;
        this.service = service;
        this.chunk = chunk;
        this.request = request;
        this.generation = generation;
    }

    @Override
    public final byte[] get() {
        switch (this.slot) {
            case 0:
                return GataTTSService.preloadFirstChunkAudio(service, chunk, request, generation);
            case 1:
                return GataTTSService.preloadSecondChunkAudio(service, chunk, request, generation);
            default:
                return GataTTSService.preloadThirdChunkAudio(service, chunk, request, generation);
        }
    }
}
