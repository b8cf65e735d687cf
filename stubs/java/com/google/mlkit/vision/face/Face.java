// Stand-in for ML Kit's Face (com.google.mlkit:face-detection), which is not served here.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * Stand-in for ML Kit's Face (com.google.mlkit:face-detection, not served here): where a face is in
 * the upright image, how it is turned, and the classification probabilities (null when not
 * computed).
 */
public class Face {
    private final Rect boundingBox;
    private final Float smilingProbability;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final float headEulerAngleX;
    private final float headEulerAngleY;

    Face(Rect boundingBox, Float smiling, Float leftEyeOpen, Float rightEyeOpen, float eulerX, float eulerY) {
        this.boundingBox = boundingBox;
        this.smilingProbability = smiling;
        this.leftEyeOpenProbability = leftEyeOpen;
        this.rightEyeOpenProbability = rightEyeOpen;
        this.headEulerAngleX = eulerX;
        this.headEulerAngleY = eulerY;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }

    /** The subject's own left eye, which shows on the image's right. */
    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    /** Pitch: positive when the face looks up. */
    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    /** Yaw: positive when the face turns toward the image's left. */
    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }
}
