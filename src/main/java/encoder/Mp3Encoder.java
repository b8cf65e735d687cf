package encoder;

import javax.sound.sampled.AudioFormat;

import audio.LameConfig;
import de.sciss.jump3r.lowlevel.LameEncoder;
import de.sciss.jump3r.mp3.MPEGMode;

/**
 * MP3 encoder used by Wave2MP3: hands the PCM on to de.sciss:jump3r's LameEncoder (a Java port of
 * LAME), with the bit rate chosen by LAME and high quality.
 */
public class Mp3Encoder {
    private final LameEncoder encoder;

    public Mp3Encoder(LameConfig config, MPEGMode mode) {
        AudioFormat format = new AudioFormat(config.sampleRate, config.bitsPerSample, config.channels, true, false);
        int channelMode = mode == MPEGMode.MONO ? LameEncoder.CHANNEL_MODE_MONO
                : mode == MPEGMode.JOINT_STEREO ? LameEncoder.CHANNEL_MODE_JOINT_STEREO
                : mode == MPEGMode.STEREO ? LameEncoder.CHANNEL_MODE_STEREO
                : LameEncoder.CHANNEL_MODE_AUTO;
        encoder = new LameEncoder(format, LameEncoder.BITRATE_AUTO, channelMode, LameEncoder.QUALITY_HIGH, false);
    }

    /**
     * Encodes the first length bytes of pcm into mp3 and returns the number of MP3 bytes written.
     */
    public int encode(int length, byte[] pcm, byte[] mp3) {
        return encoder.encodeBuffer(pcm, 0, length, mp3);
    }

    /**
     * Writes the frames still held by the encoder and returns their byte count.
     */
    public int flush(byte[] mp3) {
        return encoder.encodeFinish(mp3);
    }

    public void close() {
        encoder.close();
    }
}
