// Stand-in for ML Kit's face detection (com.google.mlkit:face-detection), which is not served here;
// it finds faces in the real pixels with Debian's OpenCV.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

import java.util.ArrayList;
import java.util.List;

import standin.vision.Sight;

/**
 * Stand-in for ML Kit's FaceDetection (com.google.mlkit:face-detection, not served here). The
 * detector it hands out finds faces in the image's real pixels with OpenCV's Haar cascades
 * (standin.vision.Sight): the frontal-face cascade for the faces, the smile cascade for the smiling
 * probability, the eye cascade for open eyes, and the eyes' place in the face for the head's turn.
 */
public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new Client(options);
    }

    private static final class Client implements FaceDetector {
        private final FaceDetectorOptions options;
        private boolean closed;

        Client(FaceDetectorOptions options) {
            this.options = options;
        }

        @Override
        public Task<List<Face>> process(InputImage image) {
            if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
            try {
                return Tasks.forResult(find(image));
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
        }

        private List<Face> find(InputImage image) {
            Bitmap bitmap = image.getBitmapInternal();
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            for (int turn = image.getRotationDegrees(); turn > 0; turn -= 90) {
                argb = rotate90(argb, w, h);
                int t = w;
                w = h;
                h = t;
            }
            Mat gray = Sight.gray(argb, w, h);
            boolean classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
            List<Face> faces = new ArrayList<>();
            for (Sight.Found f : Sight.faces(gray, Math.round(options.minFaceSize * w))) {
                Rect r = f.box;
                Float smiling = null, leftEye = null, rightEye = null;
                List<Sight.Found> eyes = Sight.eyes(gray, r);
                if (classify) {
                    float smile = 0.1f;
                    for (Sight.Found s : Sight.smiles(gray, r)) smile = Math.max(smile, s.score);
                    smiling = smile;
                    leftEye = 0.1f;
                    rightEye = 0.1f;
                    for (Sight.Found e : eyes) {
                        // The subject's left eye shows on the image's right half.
                        if (e.box.x + e.box.width / 2 > r.width / 2) leftEye = Math.max(leftEye, e.score);
                        else rightEye = Math.max(rightEye, e.score);
                    }
                }
                float yaw = 0f, pitch = 0f;
                if (eyes.size() >= 2) {
                    float mx = 0, my = 0;
                    for (Sight.Found e : eyes.subList(0, 2)) {
                        mx += e.box.x + e.box.width / 2f;
                        my += e.box.y + e.box.height / 2f;
                    }
                    mx /= 2;
                    my /= 2;
                    // Eyes off the middle mean a turned head; eyes above or below their usual
                    // height (about 0.4 of the box) mean a raised or lowered one.
                    yaw = (r.width / 2f - mx) / r.width * 90f;
                    pitch = (0.4f - my / r.height) * 90f;
                }
                faces.add(new Face(new android.graphics.Rect(r.x, r.y, r.x + r.width, r.y + r.height),
                        smiling, leftEye, rightEye, pitch, yaw));
            }
            return faces;
        }

        /** Turns packed pixels a quarter clockwise. */
        private static int[] rotate90(int[] src, int w, int h) {
            int[] dst = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    dst[x * h + (h - 1 - y)] = src[y * w + x];
                }
            }
            return dst;
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
