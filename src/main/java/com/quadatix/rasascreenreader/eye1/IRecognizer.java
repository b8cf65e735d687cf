/*
 * Contract for recognizing text from a bitmap, with readiness check and cleanup.
 */
package com.quadatix.rasascreenreader.eye1;

import android.graphics.Bitmap;

public interface IRecognizer {
    boolean isReady();
    String recognize(Bitmap bmp);
    void close();
}
