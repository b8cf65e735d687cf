/*
 * Static helpers for raw audio in byte arrays: reading and blanking the 44-byte WAV header, sizing
 * silent buffers from duration and sample rate, and trimming quiet samples from both ends of
 * 16-bit little-endian PCM. None of them keep state.
 */
package com.quadatix.rasascreenreader.soundutils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SoundUtils {

    public static byte[] RemoveWaveHeader(byte[] wavBytes) {
        int headerSize = getWaveHeaderLength();
        if(wavBytes != null) {
            int size = wavBytes.length;
            if(size >= headerSize) {
                // Zeroes the header in place rather than cutting it off, so the array keeps its
                // length and the caller's array is changed. Arrays shorter than 44 bytes come back
                // untouched.
                Arrays.fill(wavBytes, 0, headerSize, (byte)0);
            }
        }
        return wavBytes;
    }

    public static byte[] generateSilence(int durationMs, int sampleRate, int bitsPerSample) {
        if (durationMs <= 0) {
            return new byte[0];
        }

        int bytesPerSample = bitsPerSample / 8;
        // The long multiply keeps the product from overflowing int before the division. Example:
        // 44100 Hz for 1500 ms gives 66150 samples, times 2 bytes at 16 bits is 132300 zero bytes.
        // bitsPerSample uses integer division, so 12 bits counts as 1 byte.
        int numSamples = (int) ((long) sampleRate * durationMs / 1000L);
        int totalBytes = numSamples * bytesPerSample;

        return new byte[totalBytes];
    }

    public static short[] generateSilenceShort(int durationMs, int sampleRate) {
        if (durationMs <= 0) {
            return new short[0];
        }

        // One zeroed short per sample, for example 16000 Hz for 250 ms gives 4000 shorts.
        int numSamples = (int) ((long) sampleRate * durationMs / 1000L);
        return new short[numSamples];
    }

    public static byte[] trimSilence(byte[] audioBytes, int silenceThreshold) {
        if (audioBytes == null || audioBytes.length < 2) {
            return audioBytes;
        }

        // An odd length cannot be split into 16-bit samples, so the input is returned unchanged.
        if (audioBytes.length % 2 != 0) {
            return audioBytes;
        }

        int sampleCount = audioBytes.length / 2;

        // Decodes the bytes as signed 16-bit little-endian samples.
        ByteBuffer bb = ByteBuffer.wrap(audioBytes).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[sampleCount];
        bb.asShortBuffer().get(samples);

        int start = 0;
        int end = sampleCount - 1;

        // Detect start
        while (start < sampleCount && Math.abs(samples[start]) <= silenceThreshold) {
            start++;
        }

        // Detect end
        while (end > start && Math.abs(samples[end]) <= silenceThreshold) {
            // The end scan stops at start, so at least one sample stays once a loud sample has
            // been found.
            end--;
        }

        // start reaches sampleCount only when every sample is within the threshold.
        if (start == sampleCount) {
            return new byte[0]; // complete silence
        }

        // Example with threshold 10 and samples [0, 5, 300, -400, 2, 0]: start is 2, end is 3, and
        // the result holds 2 samples, or 4 bytes.
        int newSampleCount = end - start + 1;
        byte[] trimmed = new byte[newSampleCount * 2];

        ByteBuffer.wrap(trimmed)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .put(samples, start, newSampleCount);

        return trimmed;
    }

    public static int getSampleRate(byte[] wavBytes) {
        // 44 bytes is the canonical PCM WAV header size. The fixed offset 24 matches the canonical
        // layout, where the fmt chunk directly follows the 12-byte RIFF header.
        if (wavBytes == null || wavBytes.length < 44) {
            return -1;
        }
        // Verify RIFF header
        if (wavBytes[0] != 'R' || wavBytes[1] != 'I' || wavBytes[2] != 'F' || wavBytes[3] != 'F') {
            return -1;
        }
        // Verify WAVE format
        if (wavBytes[8] != 'W' || wavBytes[9] != 'A' || wavBytes[10] != 'V' || wavBytes[11] != 'E') {
            return -1;
        }
        // Sample rate is at bytes 24-27 in little-endian format
        return ((wavBytes[24] & 0xFF)) |
                ((wavBytes[25] & 0xFF) << 8) |
                ((wavBytes[26] & 0xFF) << 16) |
                ((wavBytes[27] & 0xFF) << 24);
    }

    /**
     * The canonical PCM WAV header size, also used by RemoveWaveHeader.
     */
    public static int getWaveHeaderLength() {
        return 44;
    }
}
