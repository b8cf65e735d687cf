/*
 * Java entry point to a native resampler that loads the GataResample library on class
 * initialization. resample validates the buffer, both rates and the quality level before passing
 * them to ResampleNative with the channel count fixed at 1.
 */
package com.quadatix.gataresample;

public abstract class CGataResample {
    static {
        System.loadLibrary("GataResample");
    }

    private static native byte[] ResampleNative(byte[] input, int inputSampleRate, int outputSampleRate, int channels, int quality);

    public static byte[] resample(byte[] input, int inpSampleRate, int outSampleRate, int quality) {
        // A null array throws NullPointerException here on length, before this check can run.
        if (input.length == 0) {
            throw new IllegalArgumentException("Input array is null or empty");
        }

        if (inpSampleRate <= 0 || outSampleRate <= 0) {
            throw new IllegalArgumentException("Invalid sample rates: " + inpSampleRate + ", " + outSampleRate);
        }

        if (quality < 0 || quality > 10) {
            throw new IllegalArgumentException("Invalid quality: " + quality + " (must be 0-10)");
        }

        return ResampleNative(input, inpSampleRate, outSampleRate,1,quality);
    }
}
