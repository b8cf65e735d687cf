/*
 * Detects the largest face in a bitmap with ML Kit and fills a FaceInfo with its box and, when
 * settings allow, smile, open-eye and head-pose flags. It then crops that face and runs up to
 * three optional TensorFlow Lite models on the crop. The constructor builds the detector, loads
 * the models from the app files directory and reads each model's tensor shapes into the size
 * fields that toBuffer and the output arrays use later. analyzeBitmap is the core path: the
 * analyzePerson variants crop a person box and hand it over, and enroll reuses it to store an
 * embedding in the shared recognizer. Gender and age run only for faces the recognizer did not
 * identify.
 */
package com.quadatix.rasascreenreader.eye1.face;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.eye1.settings.EyeSettings;
import com.quadatix.rasascreenreader.untils.Logger;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.tensorflow.lite.Interpreter;

public class FaceAnalyzer {

    private static final String TAG = "FaceAnalyzer";
    /**
     * Model file names resolved by tryLoad under bin/eye/ in the files directory; a missing file
     * leaves that model's interpreter null and its step skipped.
     */
    private static final String GENDER_MODEL = "124E9.GTA";
    private static final String AGE_MODEL    = "7DA6B.GTA";
    private static final String EMBED_MODEL  = "DC84B.GTA";
    /**
     * The smile probability must be strictly above this, so 0.62 counts as smiling and 0.5 does
     * not.
     */
    private static final float SMILE_THRESHOLD = 0.5f;
    /**
     * Fallback age output length; bucket index i is read as age i, so 101 buckets span ages 0 to
     * 100.
     */
    private static final int AGE_BUCKETS      = 101;
    /**
     * Fallback square side in pixels for the gender and age inputs when the model's input shape
     * cannot be read.
     */
    private static final int ATTR_INPUT_SIZE  = 128;
    private static final int EMBEDDING_SIZE   = 192;
    /**
     * Fallback square side for the embedding model input, used the same way as ATTR_INPUT_SIZE.
     */
    private static final int EMBED_INPUT_SIZE = 112;

    /**
     * Set FALSE if the model's output index 0 = male, index 1 = female.
     */
    private static final boolean GENDER_INDEX0_IS_FEMALE = false;
    /**
     * Upper bound on waiting for the detector; on expiry Tasks.await throws, and analyzeBitmap's
     * catch turns that into a null result.
     */
    private static final long MLKIT_TIMEOUT_MS = 900;

    /** Skip recognition and gender/age on very tiny crops. */
    private static final int MIN_FACE_PX = 48;


    /**
     * Built in the constructor and set to null only by close.
     */
    private FaceDetector detector;
    /**
     * Each interpreter stays null when its model file is missing or fails to load, and every use
     * checks for that first.
     */
    private Interpreter genderInterpreter;
    private Interpreter ageInterpreter;
    private Interpreter embedInterpreter;

    // Calculated at runtime from actual model input shapes — not hardcoded
    private int genderInputSize      = ATTR_INPUT_SIZE;
    /**
     * These sizes are overwritten in the constructor from the loaded models' tensor shapes, so the
     * initial values only matter when no model is loaded.
     */
    private int ageInputSize         = ATTR_INPUT_SIZE;
    private int embedInputSize       = EMBED_INPUT_SIZE;
    /**
     * Output lengths size the float arrays handed to run, so they must match each model's output
     * tensor.
     */
    private int genderOutputSize      =   2;
    private int ageOutputSize         = AGE_BUCKETS;
    private int embedOutputSize       = EMBEDDING_SIZE;
    /**
     * True only when the ML Kit detector was built; model load failures do not change it. Every
     * analysis entry point returns null while it is false.
     */
    private boolean ready = false;
    /**
     * One recognizer per analyzer: enroll adds embeddings to it and analyzeBitmap queries it.
     */
    private final FaceRecognizer recognizer = new FaceRecognizer();

    public FaceAnalyzer() {
        // ── ML Kit detector ───────────────────────────────────────────────
        try {
            // Landmarks and contours are off. Classification is on, so smile and eye-open
            // probabilities can be filled. Faces narrower than 15% of the image width are not
            // reported.
            FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setMinFaceSize(0.15f)
                    .build();
            detector = FaceDetection.getClient(options);

            ready = true;
            Logger.d(TAG, "✅ ML Kit face detector ready");
        } catch (Exception e) {
            // On failure ready stays false, so every analysis returns null. The models below still
            // load.
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("ML Kit init failed: "), TAG);
            ready = false;
        }

        // ── TFLite models (optional — app still runs without them) ────────
        genderInterpreter = tryLoad(GENDER_MODEL);
        ageInterpreter    = tryLoad(AGE_MODEL);
        embedInterpreter  = tryLoad(EMBED_MODEL);

        // ── Read actual input sizes from model metadata (not hardcoded) ───
        genderInputSize = detectInputSize(genderInterpreter, ATTR_INPUT_SIZE, "gender");
        ageInputSize    = detectInputSize(ageInterpreter,    ATTR_INPUT_SIZE, "age");
        embedInputSize  = detectInputSize(embedInterpreter,  EMBED_INPUT_SIZE, "embedding");
        // Output sizes follow the same rule, and a model with an unexpected output rank keeps its
        // default length.
        genderOutputSize = detectOutputSize(genderInterpreter, 2,   "gender");
        ageOutputSize    = detectOutputSize(ageInterpreter,    AGE_BUCKETS, "age");
        embedOutputSize  = detectOutputSize(embedInterpreter,  EMBEDDING_SIZE, "embedding");
    }


    // ─────────────────────────────────────────────────────────────────────
    // PUBLIC API
    // ─────────────────────────────────────────────────────────────────────


    public FaceInfo analyzeBitmap(Bitmap bitmap) {
        // Rotation 0 means the bitmap is taken as already upright.
        return analyzeBitmap(bitmap, 0);
    }

    /**
     * Returns null when not ready, on a null bitmap, when no face is found, on timeout or on any
     * exception. Otherwise it returns a FaceInfo that has at least its box set.
     */
    public FaceInfo analyzeBitmap(Bitmap bitmap, int imageRotation) {
        if (!ready || bitmap == null) return null;

        // Portrait bitmaps are treated as already upright
        int effectiveRotation = imageRotation;
        // A square bitmap also counts as portrait. For example, 480x640 with rotation 90 is
        // analyzed at 0, while 640x480 with rotation 90 keeps 90.
        if (bitmap.getHeight() >= bitmap.getWidth()) {
            effectiveRotation = 0;
        }
        Logger.d(TAG, "analyzeBitmap: bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                + ", inputRotation=" + imageRotation
                + ", effectiveRotation=" + effectiveRotation);

        try {
            // ML Kit applies the rotation itself, so the face boxes are in rotated coordinates.
            // That is why the crop below is taken from a rotated copy and not from the bitmap
            // itself.
            InputImage image = InputImage.fromBitmap(bitmap, effectiveRotation);

            // Block until the detection task finishes
            List<Face> results =
                    Tasks.await(detector.process(image), MLKIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);

            if (results == null || results.isEmpty()) {
                Logger.d(TAG, "No faces detected");
                return null;
            }

            Logger.d(TAG, "Face Count faces: " + results.size());
            Face largestFace = null;
            int maxArea = 0;
            // Keeps the face with the largest box area; on a tie the earlier face wins. Area must
            // exceed 0, so only zero-area boxes leave largestFace null.
            for (Face faceMl : results) {
                int area = faceMl.getBoundingBox().width() * faceMl.getBoundingBox().height();
                if (area > maxArea) {
                    maxArea = area;
                    largestFace = faceMl;
                }
            }
            if (largestFace == null) return null;

            var face = largestFace;

            FaceInfo info = new FaceInfo();
            // Copies the detector's integer box into a float rectangle, in upright-image
            // coordinates.
            info.box = new RectF(face.getBoundingBox());

            // With this setting off, smiling, eyesOpen and lookingAtCamera keep their FaceInfo
            // defaults.
            if (EyeSettings.isSmileAndGazeEnabled()) {
                // A probability that was not computed is null. The matching FaceInfo flag then
                // keeps its default instead of being set false.
                Float smile = face.getSmilingProbability();   // smile probability

                Float leftOpen = face.getLeftEyeOpenProbability();
                Float rightOpen = face.getRightEyeOpenProbability();

                // Euler Y = yaw, Euler X = pitch
                float faceYaw   = face.getHeadEulerAngleY();
                float facePitch = face.getHeadEulerAngleX();

                Logger.d(TAG, "ML Kit raw -> smileProb=" + smile
                        + ", leftEyeOpen=" + leftOpen
                        + ", rightEyeOpen=" + rightOpen
                        + ", yaw=" + faceYaw
                        + ", pitch=" + facePitch);

                if (smile != null) {
                    info.smiling = smile > SMILE_THRESHOLD;
                }

                if (leftOpen != null && rightOpen != null) {
                    // Both eyes must be above 0.5: left 0.8 and right 0.4 gives false.
                    info.eyesOpen = leftOpen > 0.5f && rightOpen > 0.5f;
                }

                // Euler angles are primitives and always present, so this is set whenever the
                // setting is on. Yaw 20 or pitch -19 gives false.
                info.lookingAtCamera = Math.abs(faceYaw) < 18f
                        && Math.abs(facePitch) < 18f;
            }

            // ── Crop the face from the upright image ──
            Bitmap upright = (effectiveRotation == 0) ? bitmap : rotateBitmap(bitmap, effectiveRotation);
            // The box grows by a quarter of its size on each side: a 100x100 box at (50,50)
            // becomes 25..175 on both axes, clamped to the image.
            Bitmap face1 = cropRect(upright, new RectF(face.getBoundingBox()), 0.25f);
            // An empty crop still returns the box and any flags already set.
            if (face1 == null) {
                if (face1 != null && !face1.isRecycled()) face1.recycle();
                // Only the rotated copy is released; the caller's bitmap is left alone.
                if (upright != bitmap && upright != null && !upright.isRecycled()) upright.recycle();
                return info;
            }
            // The finally block releases the crop and any rotated copy on every exit, including
            // the early return for small faces.
            try {

                // ── Skip recognition and gender/age if the face crop is too small ────
                if (face1.getWidth() < MIN_FACE_PX || face1.getHeight() < MIN_FACE_PX) {
                    // The check applies to the margin-grown crop, not the raw box.
                    Logger.d(TAG, "Face too small");
                    return info;   // still return bounding box + smile/eyes info
                }


                // Embedding needs both the setting and a loaded model. identify also receives
                // info, and a null embedding leaves knownName unset.
                if (EyeSettings.isFaceRecognitionEnabled() && embedInterpreter != null) {
                    info.embedding = computeEmbedding(face1);
                    if (info.embedding != null) {
                        info.knownName = recognizer.identify(info.embedding, info);
                    }
                }
                // Runs only when isKnown() returns false, so a face with an identified name gets
                // no gender or age.
                if (EyeSettings.isGenderAgeEnabled() && !info.isKnown()) {
                    applyGenderAndAge(face1, info);
                }


            } finally {
                if (!face1.isRecycled()) face1.recycle();
                if (upright != bitmap && upright != null && !upright.isRecycled()) {
                    upright.recycle();
                }
            }
            return info;
        }catch (Exception e) {
            // Any failure, including the detector timeout, ends as null.
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("analyzeBitmap failed: "), TAG);
            return null;
        }
    }

    /**
     * Crops the person box with a 15% margin in frame coordinates and passes the rotation on.
     * analyzeBitmap then rotates the crop only if it is landscape. Returns null when face
     * detection is switched off.
     */
    public FaceInfo analyzePerson(Bitmap frame, RectF box, int rotation) {
        if (!ready || frame == null || box == null) return null;
        if (!EyeSettings.isFaceDetectionEnabled()) return null;
        Bitmap crop = null;
        try {
            crop = cropRect(frame, box, 0.15f);
            if (crop == null) return null;
            return analyzeBitmap(crop, rotation);
        } catch (Exception e) {
            Logger.e(TAG, "analyzePerson failed: " + e.getMessage());
            return null;
        }finally {
            if (crop != null && !crop.isRecycled()) {
                crop.recycle();
            }
        }

    }
    /**
     * Rotates the crop upright itself with cropUpright, then analyzes it at rotation 0, so a
     * portrait crop still gets rotated.
     */
    public FaceInfo analyzePerson1(Bitmap frame, RectF box, int rotation) {
        if (!ready || frame == null || box == null) return null;
        if (!EyeSettings.isFaceDetectionEnabled()) return null;
        Bitmap crop = null;
        try {
            crop = cropUpright(frame, box, rotation, 0.15f);
            if (crop == null) return null;
            return analyzeBitmap(crop);
        } catch (Exception e) {
            Logger.e(TAG, "analyzePerson failed: " + e.getMessage());
            return null;
        }finally {
            if (crop != null && !crop.isRecycled()) {
                crop.recycle();
            }
        }

    }
    /**
     * Follows the same steps as analyzePerson.
     */
    public FaceInfo analyzePerson2(Bitmap frame, RectF box, int rotation) {
        if (!ready || frame == null || box == null) return null;
        if (!EyeSettings.isFaceDetectionEnabled()) return null;
        Bitmap crop = null;
        try {
            crop = cropRect(frame, box, 0.15f);
            if (crop == null) return null;
            return analyzeBitmap(crop, rotation);
        } catch (Exception e) {
            Logger.e(TAG, "analyzePerson failed: " + e.getMessage());
            return null;
        }finally {
            if (crop != null && !crop.isRecycled()) {
                crop.recycle();
            }
        }

    }

    /**
     * Feeds the bitmap to the embedding model with (pixel - 127.5) / 128 scaling and returns a
     * unit-length vector. Returns null when the model or bitmap is missing or inference throws.
     */
    public float[] computeEmbedding(Bitmap bitmap) {
        if (embedInterpreter == null || bitmap == null) return null;
        try {
            ByteBuffer buf = toBuffer(bitmap, embedInputSize, true);
            float[][] out  = new float[1][embedOutputSize];
            embedInterpreter.run(buf, out);
            return l2Normalize(out[0]);
        } catch (Exception e) {
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Embedding failed: "), TAG);
            return null;
        }
    }

    /**
     * analyzeBitmap is called with rotation 0 here, so info.box is in the bitmap's own coordinates
     * and can be cropped directly. Returns true only after an embedding is stored.
     */
    public boolean enroll(String name, Bitmap bitmap) {
        if (embedInterpreter == null) {
            Logger.e(TAG, "Cannot enroll: embedding model missing");
            return false;
        }
        FaceInfo info = analyzeBitmap(bitmap);
        if (info != null && info.box != null) {
            float[] embedding = info.embedding;
            // The embedding is null when recognition is switched off or the crop was under
            // MIN_FACE_PX; the crop uses the same 0.25 margin as analysis.
            if (embedding == null) {
                // Recognition was skipped during analysis — compute it from the face crop
                Bitmap crop = cropRect(bitmap, info.box, 0.25f);
                if (crop == null) return false;
                embedding = computeEmbedding(crop);
                crop.recycle();
            }
            if (embedding == null) return false;
            // Stores the embedding under the given name in the shared recognizer.
            recognizer.addEmbedding(name, embedding);
            return true;
        }
        Logger.w(TAG, "Enroll: no face found");
        return false;
    }



    public boolean isReady() { return ready; }

    /**
     * Each released resource is set to null. ready is cleared even if a close call throws.
     */
    public void close() {
        try {
            if (detector          != null) { detector.close();         detector          = null; }
            if (genderInterpreter != null) { genderInterpreter.close(); genderInterpreter = null; }
            if (ageInterpreter    != null) { ageInterpreter.close();    ageInterpreter    = null; }
            if (embedInterpreter  != null) { embedInterpreter.close();  embedInterpreter  = null; }
        } catch (Exception ignored) { }
        ready = false;
        Logger.d(TAG, "FaceAnalyzer closed");
    }

    // ─────────────────────────────────────────────────────────────────────
    // INTERNAL
    // ─────────────────────────────────────────────────────────────────────


    private void applyGenderAndAge(Bitmap faceBitmap, FaceInfo info) {
        // Gender: index 0 = male, index 1 = female
        if (genderInterpreter != null) {
            // The crop is scaled to genderInputSize with plain 0–1 channel values.
            try {
                ByteBuffer buf = toBuffer(faceBitmap, genderInputSize,false);
                float[][] out  = new float[1][genderOutputSize];
                genderInterpreter.run(buf, out);
                float rawIdx0 = out[0][0];
                // A model with a single output reads index 0 for both values.
                float rawIdx1 = out[0][(genderOutputSize > 1) ? 1 : 0];

                float maleConf;
                float femaleConf;
                float conf;
                boolean looksLikeProbabilities = (rawIdx0 + rawIdx1) > 0f
                        && Math.abs((rawIdx0 + rawIdx1) - 1f) > 0.01f;
                if (looksLikeProbabilities) {
                    float sum = rawIdx0 + rawIdx1;
                    maleConf  = rawIdx0 / sum;
                    femaleConf = rawIdx1  / sum;
                    conf      = Math.max(maleConf, femaleConf);
                } else {
                    maleConf  = rawIdx0;
                    femaleConf = rawIdx1;
                    conf      = Math.max(maleConf, femaleConf);
                }

                // Confidence is recorded whether or not a gender is assigned below.
                info.genderConfidence = conf;

                if (conf * 5f >= EyeSettings.getGenderMinConfidence()) {
                    // Equal scores resolve to male.
                    info.gender = (femaleConf > maleConf) ? "female" : "male";
                } else {
                    // Below the threshold, gender is cleared but genderConfidence keeps the value
                    // set above.
                    info.gender = null;
                }
                Logger.d(TAG, "Gender -> rawIndex0=" + rawIdx0
                        + ", rawIndex1=" + rawIdx1
                        + " | assigned male=" + maleConf
                        + ", female=" + femaleConf
                        + ", used=" + info.gender
                        + " (GENDER_INDEX0_IS_FEMALE=" + GENDER_INDEX0_IS_FEMALE + ")");
            } catch (Exception e) {
                Logger.e(TAG, "Gender failed (input size used: " + genderInputSize + "x" + genderInputSize + "): " + e.getMessage());
                info.gender = null;
            }
        }

        // Age: weighted expected value over the output buckets
        if (ageInterpreter != null) {
            try {
                ByteBuffer buf = toBuffer(faceBitmap, ageInputSize,false);
                float[][] out  = new float[1][ageOutputSize];
                ageInterpreter.run(buf, out);
                float age;
                // A one-value output is read as a direct age: 0.34 becomes 34, and values above
                // 1.5 are used unchanged.
                if (ageOutputSize == 1) {
                    // Regression model — single age value, possibly normalized
                    age = out[0][0];
                    if (age <= 1.5f) age *= 100f; // If model outputs 0-1, scale to 0-100
                } else {
                    // Classification model — normalize by dividing by the sum
                    float sum = 0f;
                    float weighted = 0f;
                    // Expected index over the buckets. For example, scores of 0.5 at bucket 30 and
                    // 0.5 at bucket 40 give weighted 35 and sum 1, so age 35.
                    for (int i = 0; i < ageOutputSize; i++) {
                        float score = out[0][i];
                        weighted += i * score;
                        sum += score;
                    }
                    // Weighted average of the bucket indices
                    age = (sum > 0f) ? (weighted / sum) : weighted;
                }
                info.age = Math.round(age);
                Logger.d(TAG, "Age -> " + info.age);
            } catch (Exception e) {
                Logger.e(TAG, "Age failed (input size used: " + ageInputSize + "x" + ageInputSize + "): " + e.getMessage());
                // -1 marks a failed age estimate.
                info.age = -1;
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────────────

    private static Bitmap cropRect(Bitmap src, RectF box, float margin) {
        // The margin is a fraction of the box size added on each side, and the result is clamped
        // to the image. The int casts truncate toward zero.
        if (src == null || box == null) return null;
        float mx = box.width()  * margin;
        float my = box.height() * margin;
        int l = (int) Math.max(0,           box.left   - mx);
        int t = (int) Math.max(0,           box.top    - my);
        int r = (int) Math.min(src.getWidth(),  box.right  + mx);
        int b = (int) Math.min(src.getHeight(), box.bottom + my);
        // An empty or out-of-image box gives null. For example, a 200-wide image and a box from
        // 250 to 300 with margin 0.25 gives l=237 and r=200.
        if (r - l <= 0 || b - t <= 0) return null;
        return Bitmap.createBitmap(src, l, t, r - l, b - t);
    }

    /**
     * Crop a person box and rotate that small crop upright.
     */
    private static Bitmap cropUpright(Bitmap frame, RectF box, int imageRotation, float margin) {
        // Cropping before rotating keeps the rotated bitmap small.
        Bitmap crop = cropRect(frame, box, margin);
        if (crop == null) return null;
        if (imageRotation == 0) return crop;
        Matrix m = new Matrix();
        m.postRotate(imageRotation);
        Bitmap rotated = Bitmap.createBitmap(
                crop, 0, 0, crop.getWidth(), crop.getHeight(), m, true);
        // The unrotated crop is released once rotation has produced a separate bitmap.
        if (rotated != crop && !crop.isRecycled()) {
            crop.recycle();
        }
        return rotated;
    }

    /**
     * Reads the actual spatial input size from a model's metadata.
     * Falls back to the provided default if the model isn't loaded or shape is unexpected.
     * Expected input shape: 4 dimensions with equal height and width.
     */
    private int detectInputSize(Interpreter interpreter, int fallback, String name) {
        if (interpreter == null) return fallback;
        try {
            // Expects a layout like [1, H, W, C] with H equal to W. [1,112,112,3] gives 112, while
            // channels-first [1,3,112,112] fails the check and falls back.
            int[] shape = interpreter.getInputTensor(0).shape();
            if (shape.length == 4 && shape[1] == shape[2]) {
                // shape[1] = H, shape[2] = W — for square crops they should be equal
                Logger.d(TAG, "📐 " + name + " model input size detected: "
                        + shape[1] + "x" + shape[1]
                        + " (shape=" + Arrays.toString(shape) + ")");
                return shape[1];
            }
            Logger.w(TAG, "⚠️ Unexpected " + name + " input shape "
                    + Arrays.toString(shape) + ", using fallback " + fallback);
        } catch (Exception e) {
            Logger.w(TAG, "⚠️ Could not read " + name + " input shape, using fallback "
                    + fallback + ": " + e.getMessage());
        }
        return fallback;
    }

    /**
     * Reads the actual output size from a model's metadata.
     * Falls back to the provided default if the model isn't loaded or shape is unexpected.
     * Expected output shape: [batch, N]
     */
    private int detectOutputSize(Interpreter interpreter, int fallback, String name) {
        if (interpreter == null) return fallback;
        try {
            int[] shape = interpreter.getOutputTensor(0).shape();
            // Only rank-2 outputs are accepted: [1,192] gives 192, but [1,1,192] falls back.
            if (shape.length == 2) {
                int n = shape[1];
                Logger.d(TAG, "📐 " + name + " model output size detected: "
                        + n + " (shape=" + Arrays.toString(shape) + ")");
                return n;
            }
            Logger.w(TAG, "⚠️ Unexpected " + name + " output shape "
                    + Arrays.toString(shape) + ", using fallback " + fallback);
        } catch (Exception e) {
            Logger.w(TAG, "⚠️ Could not read " + name + " output shape, using fallback "
                    + fallback + ": " + e.getMessage());
        }
        return fallback;
    }

    private static float[] l2Normalize(float[] vector) {
        double sum = 0.0;
        // Each square is computed in float and summed in double.
        for (float v : vector) sum += v * v;
        double norm = Math.sqrt(sum);
        // A near-zero vector is returned as the same array to avoid dividing by zero. [3,4] has
        // norm 5 and becomes [0.6,0.8].
        if (norm < 1e-6) return vector;
        float[] out = new float[vector.length];
        for (int i = 0; i < vector.length; i++) {
            out[i] = (float) (vector[i] / norm);
        }
        return out;
    }



    public FaceRecognizer getRecognizer() { return recognizer; }


    private static Bitmap rotateBitmap(Bitmap src, int degrees) {
        // For 0 degrees it returns the same object, which analyzeBitmap's upright != bitmap checks
        // depend on.
        if (degrees == 0 || src == null) return src;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }


    private static ByteBuffer toBuffer(Bitmap bitmap, int sizePx,boolean normalizeFaceNet) {
        // Scales to a square without keeping the aspect ratio.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true);

        // 4 bytes per float, 3 channels per pixel: a 112 side gives 150,528 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(1 * sizePx * sizePx * 3 * 4);
        // TensorFlow Lite reads direct buffers in native byte order.
        buf.order(ByteOrder.nativeOrder());

        int[] px = new int[sizePx * sizePx];
        scaled.getPixels(px, 0, sizePx, 0, 0, sizePx, sizePx);

        // Writes RGB per pixel in row-major order and drops alpha.
        for (int color : px) {
            int r = (color >> 16) & 0xFF;
            int g = (color >>  8) & 0xFF;
            int b =  color        & 0xFF;

            if (normalizeFaceNet) {
                // FaceNet normalization: (pixel - 127.5) / 128.0
                buf.putFloat((r - 127.5f) / 128.0f);
                buf.putFloat((g - 127.5f) / 128.0f);
                buf.putFloat((b - 127.5f) / 128.0f);
            } else {
                // Standard 0–1 normalization
                buf.putFloat(r / 255.0f);
                buf.putFloat(g / 255.0f);
                buf.putFloat(b / 255.0f);
            }
        }

        // Rewinds so the interpreter reads from position 0.
        buf.rewind();
        // The check keeps the caller's bitmap from being recycled if the scale call returned it
        // unchanged.
        if (scaled != bitmap && !scaled.isRecycled()) {
            scaled.recycle();
        }
        return buf;
    }

    private Interpreter tryLoad(String name) {
        try {
            String modelPath = PublicVals.getFilesDir() + "bin/eye/" + name;
            File file = new File(modelPath);

            // A missing file is logged as a warning, not as an error.
            if (!file.exists()) {
                Logger.w(TAG, "⚠️ Optional model missing: " + name);
                return null;
            }

            try (FileInputStream is = new FileInputStream(file)) {
                // Memory-maps the whole file read-only; the mapping stays valid after the stream
                // is closed.
                MappedByteBuffer buf = is.getChannel()
                        .map(FileChannel.MapMode.READ_ONLY, 0, file.length());

                Interpreter.Options opts =
                        new Interpreter.Options();

                // Two CPU threads, with the Android Neural Networks API requested.
                opts.setNumThreads(2);
                opts.setUseNNAPI(true);

                Logger.d(TAG, "✅ Loaded model: " + name);
                return new Interpreter(buf, opts);
            }

        } catch (Exception e) {
            // Any load failure yields null, and the rest of the analyzer works without that model.
            ai.onnxruntime.SharedHelpers.logError(e, ai.onnxruntime.SharedHelpers.builder("Failed to load ", name, ": "), TAG);
            return null;
        }
    }


}
