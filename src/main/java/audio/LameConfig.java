package audio;

/**
 * PCM input format for encoder.Mp3Encoder, which hands on to the LAME port de.sciss:jump3r.
 * Samples are signed and little-endian, as in a WAV file.
 */
public class LameConfig {
    public final int sampleRate;
    public final int bitsPerSample;
    public final int channels;

    public LameConfig(int sampleRate, int bitsPerSample, int channels) {
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
    }
}
