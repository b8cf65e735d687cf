/*
 * Turns camera bitmaps into short spoken-style hints: a lighting warning from the average sampled
 * luma, and a colour name for the torso area of a detected person. Both methods sample a sparse
 * grid and read one pixel row at a time with getPixels, never the whole image. Each returns null
 * when its EyeSettings switch is off or the input can't be measured. colorIndex maps HSV values to
 * positions in COLOR_NAMES.
 */
package com.quadatix.rasascreenreader.eye1.scene;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.eye1.settings.EyeSettings;

public final class SceneAnalyzer {

    /**
     * Only every 12th row and column is sampled; a 120x120 bitmap yields 10x10 = 100 samples.
     */
    private static final int SAMPLE_STEP = 12;

    /**
     * Resolved once, when the class loads. The order must match the indices returned by
     * colorIndex, from 0 for Black through 11 for Brown.
     */
    private static final String[] COLOR_NAMES = new String[]{
            PublicVals.getString(R.string.Str_SceneAnalyzer_ColorBlack),
            PublicVals.getString(R.string.Str_SceneAnalyzer_ColorWhite),
            PublicVals.getString(R.string.Str_SceneAnalyzer_ColorGray),
            PublicVals.getString(R.string.Str_SceneAnalyzer_ColorRed),
            PublicVals.getString(R.string.Str_SceneAnalyzer_ColorOrange),
            PublicVals.getString(R.string.Str_SceneAnalyzer_ColorYellow),
            PublicVals.getString(R.string.Str_SceneAnalyzer_ColorGreen),
            PublicVals.getString(R.string.Str_SceneAnalyzer_ColorTurquoise),
            PublicVals.getString(R.string.Str_SceneAnalyzer_ColorBlue),
            PublicVals.getString(R.string.Str_SceneAnalyzer_ColorPurple),
            PublicVals.getString(R.string.Str_SceneAnalyzer_ColorPink),
            PublicVals.getString(R.string.Str_SceneAnalyzer_ColorBrown)
    };

    private SceneAnalyzer() {
    }

    /**
     * Returns -1 for a null, recycled or empty bitmap. Callers treat any negative result as "not
     * measurable".
     */
    public static float averageBrightness(Bitmap bitmap) {
        if (bitmap == null) {
            return -1.0f;
        }
        if (bitmap.isRecycled()) {
            return -1.0f;
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        if (width <= 0) {
            return -1.0f;
        }
        if (height <= 0) {
            return -1.0f;
        }
        final int[] row = new int[width];
        long sum = 0L;
        int count = 0;
        for (int y = 0; y < height; y += SAMPLE_STEP) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x += SAMPLE_STEP) {
                final int c = row[x];
                final int r = (c >> 16) & 0xFF;
                final int g = (c >> 8) & 0xFF;
                final int b = c & 0xFF;
                // Rec. 601 luma weights give a value from 0 to 255, and alpha is ignored. Pure red
                // (255,0,0) gives 0.299*255 = 76.
                final int brightness = (int) (0.299f * r + 0.587f * g + 0.114f * b);
                sum += brightness;
                count++;
            }
        }
        if (count == 0) {
            return -1.0f;
        }
        return (float) sum / (float) count;
    }

    /**
     * With a dark threshold of 60, brightness below 30 gets the "very dark" message, 30 up to just
     * under 60 gets the "dark" message, and above 235 gets the "too bright" message. Everything
     * else returns null.
     */
    public static String brightnessWarningFa(Bitmap bitmap) {
        if (!EyeSettings.isLightWarningEnabled()) {
            return null;
        }
        final float brightness = averageBrightness(bitmap);
        if (brightness < 0.0f) {
            return null;
        }
        final float darkThreshold = EyeSettings.getDarkThreshold();
        if (brightness < darkThreshold * 0.5f) {
            return "محیط خیلی تاریک است. تشخیص ممکن نیست.";
        }
        if (brightness < darkThreshold) {
            return "محیط تاریک است. تشخیص ممکن است دقیق نباشد.";
        }
        if (brightness > 235.0f) {
            return "نور خیلی زیاد است. دوربین را کمی جابه\u200cجا کنید.";
        }
        return null;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(v, max));
    }

    /**
     * The order of checks matters. Very dark pixels become black first, then low-saturation pixels
     * become white or gray. Dim pixels with hues from 10 to 45 are taken as brown before the plain
     * hue bands are tested. Example: (30, 0.8, 0.4) gives 11, while (30, 0.8, 0.9) gives 4.
     */
    private static int colorIndex(float[] hsv) {
        final float h = hsv[0];
        final float s = hsv[1];
        final float v = hsv[2];
        if (v < 0.18f) {
            return 0;
        }
        if (s < 0.15f) {
            return v > 0.80f ? 1 : 2;
        }
        if (h >= 10f && h < 45f && v < 0.55f) {
            return 11;
        }
        if (h < 10f || h >= 345f) {
            return 3;
        }
        if (h < 45f) {
            return 4;
        }
        if (h < 70f) {
            return 5;
        }
        if (h < 160f) {
            return 6;
        }
        if (h < 200f) {
            return 7;
        }
        if (h < 255f) {
            return 8;
        }
        if (h < 300f) {
            return 9;
        }
        return 10;
    }

    /**
     * Samples the middle half of the box width and 25%–55% of its height, roughly the torso. For a
     * 100x200 box at the origin, that is x 25..75 and y 50..110.
     */
    public static String dominantClothingColorFa(Bitmap bitmap, RectF personBox) {
        if (!EyeSettings.isClothingColorEnabled()) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        if (bitmap.isRecycled()) {
            return null;
        }
        if (personBox == null) {
            return null;
        }
        final float boxWidth = personBox.width();
        final float boxHeight = personBox.height();
        if (boxWidth < 20f) {
            return null;
        }
        if (boxHeight < 40f) {
            return null;
        }
        final float left = personBox.left + (boxWidth * 0.25f);
        final float top = personBox.top + (boxHeight * 0.25f);
        final float right = personBox.left + (boxWidth * 0.75f);
        final float bottom = personBox.top + (boxHeight * 0.55f);
        // Clamping start to size-1 and end to size keeps getPixels inside the bitmap. A box lying
        // off the image collapses to a width or height of 2 or less and returns null.
        final int startX = clamp((int) left, 0, bitmap.getWidth() - 1);
        final int endX = clamp((int) right, 0, bitmap.getWidth());
        final int startY = clamp((int) top, 0, bitmap.getHeight() - 1);
        final int endY = clamp((int) bottom, 0, bitmap.getHeight());
        final int w = endX - startX;
        final int h = endY - startY;
        if (w <= 2) {
            return null;
        }
        if (h <= 2) {
            return null;
        }
        final int[] counts = new int[COLOR_NAMES.length];
        final int[] row = new int[w];
        // Aims for about 24 samples along the shorter side. For w=50 and h=60, the step is 50/24 =
        // 2.
        final int step = Math.max(1, Math.min(w, h) / 24);
        final float[] hsv = new float[3];
        int samples = 0;
        for (int y = startY; y < endY; y += step) {
            bitmap.getPixels(row, 0, w, startX, y, w, 1);

            for (int x = 0; x < w; x += step) {
                Color.colorToHSV(row[x], hsv);
                counts[colorIndex(hsv)]++;
                samples++;
            }
        }
        if (samples < 12) {
            return null;
        }
        // On a tie, the lower colour index wins.
        int best = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > counts[best]) {
                best = i;
            }
        }
        final float ratio = (float) counts[best] / (float) samples;
        // The winning colour must cover at least 38% of the samples. For example, 40 of 100 passes
        // and 37 of 100 returns null.
        if (ratio < 0.38f) {
            return null;
        }
        return COLOR_NAMES[best];
    }
}
