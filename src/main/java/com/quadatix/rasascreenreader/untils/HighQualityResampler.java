/*
 * Resamples 16-bit little-endian PCM from one sample rate to another by linear interpolation
 * between neighbouring input samples, converting bytes to shorts and back around the core loop.
 */
package com.quadatix.rasascreenreader.untils;

public class HighQualityResampler {

	public static byte[] resampleAudio(byte[] input, int origSampleRate, int targetSampleRate) {
		if (input == null || input.length == 0) {
			return new byte[0];
		}

		short[] inputShorts = byteToShortArrayFast(input);

		// Computed in long so the product cannot overflow int: 1000 samples from 16000 to 8000 Hz
		// give 1000 * 8000 / 16000 = 500. A zero origSampleRate throws ArithmeticException.
		long outputLengthLong = (long) inputShorts.length * targetSampleRate / origSampleRate;
		int outputLength = (int) outputLengthLong;

		short[] outputShorts = new short[outputLength];

		resampleLinearInterpolation(inputShorts, outputShorts, origSampleRate, targetSampleRate);

		return shortToByteArrayFast(outputShorts);
	}

	private static void resampleLinearInterpolation(short[] input,
													short[] output,
													int origSampleRate,
													int targetSampleRate) {
		double ratio = (double) origSampleRate / targetSampleRate;
		int inputLength = input.length;
		int outputLength = output.length;

		for (int i = 0; i < outputLength; i++) {
			// With ratio 0.5 (8000 to 16000 Hz), output 3 maps to source 1.5 and averages input[1]
			// and input[2].
			double srcIndex = i * ratio;
			int intIndex = (int) srcIndex;
			double frac = srcIndex - intIndex;

			// The last output samples have no right neighbour and repeat the final input sample.
			if (intIndex >= inputLength - 1) {
				output[i] = input[inputLength - 1];
				continue;
			}

			double s1 = input[intIndex];
			double s2 = input[intIndex + 1];
			double interpolated = s1 + (s2 - s1) * frac;

			output[i] = clampToShort(interpolated);
		}
	}

	private static short clampToShort(double value) {
		if (value > Short.MAX_VALUE) {
			return Short.MAX_VALUE;
		} else if (value < Short.MIN_VALUE) {
			return Short.MIN_VALUE;
		} else {
			return (short) Math.round(value);
		}
	}

	private static byte[] shortToByteArrayFast(short[] shorts) {
		byte[] bytes = new byte[shorts.length * 2];
		for (int i = 0; i < shorts.length; i++) {
			int index = i * 2;
			bytes[index] = (byte) (shorts[i] & 0xFF);
			bytes[index + 1] = (byte) ((shorts[i] >> 8) & 0xFF);
		}
		return bytes;
	}

	public static short[] byteToShortArrayFast(byte[] bytes) {
		// An odd trailing byte is dropped.
		short[] shorts = new short[bytes.length / 2];
		for (int i = 0; i < shorts.length; i++) {
			int index = i * 2;
			shorts[i] = (short) ((bytes[index] & 0xFF) | ((bytes[index + 1] & 0xFF) << 8));
		}
		return shorts;
	}
}
