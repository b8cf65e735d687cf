/*
 * Rates a bitmap's quality from a downscaled grayscale copy, taking mean luma as brightness, its
 * standard deviation as contrast and the variance of a 4-neighbour Laplacian as sharpness. It then
 * reports the first failing check in the order dark, bright, low contrast, blurry. A null bitmap
 * yields the default OK result with all scores 0.
 */
package com.quadatix.rasascreenreader.untils;

import android.graphics.Bitmap;

public class ImageQualityEstimator {

	public enum Quality {
		OK,
		BLURRY,
		TOO_DARK,
		TOO_BRIGHT,
		LOW_CONTRAST
	}

	public static class Result {
		public Quality quality = Quality.OK;
		public float blurScore = 0;
		public float brightness = 0;
		public float contrast = 0;

		@Override
		public String toString() {
			return "Quality=" + quality + ", blur=" + blurScore + ", bright=" + brightness + ", contrast=" + contrast;
		}
	}

	private static final float BLUR_THRESHOLD = 100f;
	private static final float BRIGHT_THRESHOLD = 210f;
	private static final float DARK_THRESHOLD = 50f;
	private static final float CONTRAST_THRESHOLD = 28f;

	public static Result estimate(Bitmap bitmap) {
		Result result = new Result();
		if (bitmap == null) return result;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// Caps the longer side at 320 px without upscaling: 4000x3000 gives scale 0.08 and
		// 320x240.
		float scale = Math.min(1f, 320f / Math.max(w, h));
		int sw = Math.max(1, (int) (w * scale));
		int sh = Math.max(1, (int) (h * scale));
		Bitmap small = Bitmap.createScaledBitmap(bitmap, sw, sh, true);

		int[] pixels = new int[sw * sh];
		small.getPixels(pixels, 0, sw, 0, 0, sw, sh);
		// createScaledBitmap can return the source itself when no scaling is needed, and that
		// bitmap must not be recycled here.
		if (small != bitmap && !small.isRecycled()) {
			small.recycle();
		}

		int[] gray = new int[pixels.length];
		long sum = 0;
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = (p >> 16) & 0xFF;
			int g = (p >> 8) & 0xFF;
			int b = p & 0xFF;
			// Integer luma weights sum to 256, so white 255,255,255 gives exactly 255.
			int y = (r * 77 + g * 150 + b * 29) >> 8;
			gray[i] = y;
			sum += y;
		}
		float mean = (float) sum / gray.length;
		result.brightness = mean;

		double variance = 0;
		for (int y : gray) {
			double d = y - mean;
			variance += d * d;
		}
		variance /= gray.length;
		result.contrast = (float) Math.sqrt(variance);

		double lapSum = 0, lapSqSum = 0;
		int count = 0;
		// Only interior pixels have four neighbours; with fewer than 3 pixels on a side, count
		// stays 0, blurScore stays 0, and an image passing the other checks is rated BLURRY.
		for (int yy = 1; yy < sh - 1; yy++) {
			int row = yy * sw;
			for (int xx = 1; xx < sw - 1; xx++) {
				int i = row + xx;
				int lap = -4 * gray[i] + gray[i - sw] + gray[i + sw] + gray[i - 1] + gray[i + 1];
				lapSum += lap;
				lapSqSum += lap * lap;
				count++;
			}
		}
		if (count > 0) {
			double lapMean = lapSum / count;
			double lapVar = (lapSqSum / count) - (lapMean * lapMean);
			result.blurScore = (float) lapVar;
		}

		if (result.brightness < DARK_THRESHOLD) {
			result.quality = Quality.TOO_DARK;
		} else if (result.brightness > BRIGHT_THRESHOLD) {
			result.quality = Quality.TOO_BRIGHT;
		} else if (result.contrast < CONTRAST_THRESHOLD) {
			result.quality = Quality.LOW_CONTRAST;
		} else if (result.blurScore < BLUR_THRESHOLD) {
			result.quality = Quality.BLURRY;
		} else {
			result.quality = Quality.OK;
		}
		return result;
	}
}
