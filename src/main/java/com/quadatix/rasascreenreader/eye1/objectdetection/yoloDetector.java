/*
 * Runs a TensorFlow Lite object-detection model on a camera bitmap and turns the results into one
 * spoken description string. The constructor memory-maps the model, reads labels from a
 * string-array resource and builds the interpreter. Each detect call scales the frame to 640x640,
 * packs it into a reused float buffer and runs inference. postprocess decodes and de-duplicates
 * the rows, simplifyForSpeech keeps one object per class, analyzeFaces optionally adds face and
 * clothing details, and buildSpeechDescription composes the sentences passed to the callback. The
 * input buffer, pixel cache, frame counter and face cache persist between calls, and close
 * releases the native resources.
 */
package com.quadatix.rasascreenreader.eye1.objectdetection;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.eye1.face.FaceAnalyzer;
import com.quadatix.rasascreenreader.eye1.face.FaceInfo;
import com.quadatix.rasascreenreader.eye1.face.PersianNumber;
import com.quadatix.rasascreenreader.eye1.scene.SceneAnalyzer;
import com.quadatix.rasascreenreader.eye1.settings.EyeSettings;
import com.quadatix.rasascreenreader.untils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.nnapi.NnApiDelegate;

/**
 * One instance owns mutable per-frame state: the input buffer, the pixel cache, the frame counter
 * and the face cache. detect drops a frame instead of queuing it while another frame is still
 * being processed.
 */
public class yoloDetector {
    private static final String TAG = "YOLODetector";

    /**
     * The model takes a square 640x640 RGB input, so the input buffer is 4 * 640 * 640 * 3 =
     * 4,915,200 bytes of floats.
     */
    private static final int INPUT_SIZE = 640;
    /**
     * Each output row is read as x1, y1, x2, y2, confidence and class id, in that order.
     */
    private static final int MODEL_OUTPUT_SIZE = 6;
    /**
     * Rows whose confidence is below 0.35 are skipped before any box math.
     */
    private static final float CONFIDENCE_THRESHOLD = 0.35f;
    /**
     * The output tensor has a fixed 300 rows, and postprocess scans every one of them.
     */
    private static final int MAX_DETECTIONS = 300;
    /**
     * A lower-confidence box of the same class whose IoU with a kept box is above 0.45 is
     * discarded.
     */
    private static final float NMS_THRESHOLD = 0.45f;
    /**
     * Class id 0 is treated as a person by the counting, speech and face code.
     */
    private static final int CLASS_PERSON = 0;

    // performance
    private NnApiDelegate nnApiDelegate;

    // State
    private Interpreter interpreter;
    /**
     * Indexed by class id, so postprocess rejects ids that fall outside this list's size.
     */
    private List<String> labels;

    /**
     * Set true only at the end of a fully successful constructor run and reset by close. While
     * false, detect reports an error instead of running.
     */
    private boolean isInitialized = false;
    /**
     * Volatile so a frame arriving on another thread sees that one is in flight and returns at
     * once.
     */
    private volatile boolean isProcessing = false;
    /**
     * Direct buffer written by preprocessBitmap and read by the interpreter. It is allocated once
     * and rewound on every frame.
     */
    private ByteBuffer inputBuffer;

    /**
     * Holds one packed ARGB int per pixel of the 640x640 input and is reused on every frame.
     */
    private int[] pixelCache;

    // Face analysis
    private FaceAnalyzer faceAnalyzer;
    /**
     * Caps how many of the largest person boxes are passed to the face analyzer on a frame.
     */
    private static final int MAX_FACES_PER_FRAME = 2;
    private static final int FACE_ANALYSIS_INTERVAL = 5; // Analyze faces every Nth frame
    /**
     * Cached faces older than 2.5 s force a fresh analysis even between interval frames.
     */
    private static final long FACE_CACHE_TTL_MS = 2500;
    /**
     * Incremented once for each frame that passes the busy check. analyzeFaces uses it to throttle
     * face work.
     */
    private int frameCounter = 0;
    private List<FaceInfo> cachedFaces = new ArrayList<>();
    /**
     * Zero at start, so the first face check always finds the cache stale.
     */
    private long cachedFacesTime = 0;
    // Clothing colors keyed by FaceInfo identity. analyzeFaces clears and repopulates this
    // map every time it actually runs, and describeSingleFace looks up into it to pair the
    // color with the face.
    private final Map<FaceInfo, String> clothingColors = new HashMap<>();


    /**
     * Builds a detector with no face analyzer. analyzeFaces then returns an empty list until
     * setFaceAnalyzer is called.
     */
    public yoloDetector(String modelPath, String labelsPath) {
        this(modelPath, labelsPath, null);
    }

    /**
     * Resolves both file names under the app files directory plus "bin/eye/". A missing file or
     * any exception leaves the detector uninitialized and only logs the cause. The labels file
     * must exist, but the labels actually used come from the Yololabels resource array.
     */
    public yoloDetector(String modelPath, String labelsPath, FaceAnalyzer faceAnalyzer) {

        this.faceAnalyzer = faceAnalyzer;

        try {
            String modelDir = PublicVals.getFilesDir() + "bin/eye/";
            String modelFullPath = modelDir + modelPath;
            File modelFile = new File(modelFullPath);

            Logger.d(TAG, "📁 Model path: " + modelFullPath);
            Logger.d(TAG, "📁 Model exists: " + modelFile.exists());

            if (!modelFile.exists()) {
                Logger.e(TAG, "❌ Model file NOT FOUND");
                isInitialized = false;
                return;
            }

            String labelsFullPath = modelDir + labelsPath;
            File labelsFile = new File(labelsFullPath);
            if (!labelsFile.exists()) {
                Logger.e(TAG, "❌ Labels file NOT FOUND");
                isInitialized = false;
                return;
            }

            // Load model from file
            ByteBuffer modelBuffer = loadModelFile(modelFullPath);

            // Create interpreter
            interpreter = createInterpreter(modelBuffer);

            // Load labels from R.array.Yololabels
            String[] yoloLabelsArray = PublicVals.getContext().getResources().getStringArray(R.array.Yololabels);
            // Arrays.asList gives a fixed-size list backed by the resource array.
            labels = Arrays.asList(yoloLabelsArray);

            // Pre-allocate buffers
            inputBuffer = ByteBuffer.allocateDirect(4 * INPUT_SIZE * INPUT_SIZE * 3);
            // The interpreter reads floats in native byte order from a direct buffer.
            inputBuffer.order(ByteOrder.nativeOrder());
            pixelCache = new int[INPUT_SIZE * INPUT_SIZE];

            isInitialized = true;
            Logger.d(TAG, "✅ Detector initialized (" + labels.size() + " labels)");

        } catch (Exception e) {
            Logger.e(TAG, "Detector initialization failed: " + e.getMessage());
            isInitialized = false;
        }
    }

    /**
     * Caps the thread count at 4, so 8 cores gives 4 threads and 2 cores gives 2. Creating the
     * NNAPI delegate is attempted inside a Throwable catch, so a missing native library falls back
     * to a null delegate and the interpreter is still built. The delegate is kept in a field so
     * close can release it.
     */
    private Interpreter createInterpreter(ByteBuffer modelBuffer) {
        Interpreter.Options options = new Interpreter.Options();

        options.setUseNNAPI(true);
        int numThreads = Math.min(Runtime.getRuntime().availableProcessors(), 4);
        options.setNumThreads(numThreads);
        Logger.d(TAG, "✅ Using " + numThreads + " threads");

        // NNAPI delegate
        try {
            nnApiDelegate = new NnApiDelegate();
            options.addDelegate(nnApiDelegate);
            Logger.d(TAG, "✅ NNAPI delegate enabled");
        } catch (Throwable t) {
            Logger.w(TAG, "⚠️ NNAPI not available");
            nnApiDelegate = null;
        }
        return new Interpreter(modelBuffer, options);
    }

    /**
     * Maps the whole file read-only. The mapping stays valid after try-with-resources closes the
     * stream and channel.
     */
    private ByteBuffer loadModelFile(String modelPath) throws IOException {
        File modelFile = new File(modelPath);

        try (FileInputStream inputStream = new FileInputStream(modelFile)) {
            FileChannel fileChannel = inputStream.getChannel();
            MappedByteBuffer buffer = fileChannel.map(
                    FileChannel.MapMode.READ_ONLY, 0, modelFile.length());

            Logger.d(TAG, "📥 Model loaded: " + modelFile.length() + " bytes");
            return buffer;
        }
    }

    /**
     * Expects a JSON object whose "names" array lists class names by index. On any read or parse
     * error it logs and returns whatever was collected, possibly an empty list, without throwing.
     */
    private List<String> loadLabels(String labelsPath) {
        List<String> labelsList = new ArrayList<>();

        try (InputStream is = new FileInputStream(labelsPath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {

            StringBuilder jsonBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }

            JSONObject jsonObject = new JSONObject(jsonBuilder.toString());
            JSONArray namesArray = jsonObject.getJSONArray("names");

            for (int i = 0; i < namesArray.length(); i++) {
                labelsList.add(namesArray.getString(i));
            }

            Logger.d(TAG, "✅ Loaded " + labelsList.size() + " labels");

        } catch (Exception e) {
            Logger.e(TAG, "⚠️ Error loading labels: " + e.getMessage());
        }

        return labelsList;
    }

    /**
     * onError covers the uninitialized, bad-bitmap and inference-failure cases. A frame dropped
     * while busy triggers neither method.
     */
    public interface DetectionCallback {
        void onSuccess(List<DetectedObject> objects, String speechText);
        void onError(Exception e);
    }

    public void detect(Bitmap bitmap, int rotation, DetectionCallback callback) {
        if (!isInitialized) {
            callback.onError(new Exception("Detector not initialized"));
            return;
        }

        if (bitmap == null || bitmap.isRecycled()) {
            callback.onError(new Exception("Bitmap is null"));
            return;
        }

        // A frame that arrives while another is in progress returns without calling the callback.
        if (isProcessing) return;
        isProcessing = true;

        try {
            // Counted before the face throttle check in analyzeFaces reads it.
            frameCounter++;

            // Resize
            Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true);

            // Preprocess
            preprocessBitmap(inputBitmap);
            // createScaledBitmap can return the source bitmap itself when it is already 640x640.
            // Only a separate copy is recycled, so the caller's bitmap stays usable for
            // postprocess and face analysis.
            if (inputBitmap != bitmap) inputBitmap.recycle();

            // Prepare output
            int[] outputShape = {1, MAX_DETECTIONS, MODEL_OUTPUT_SIZE};
            // Shape [1][300][6], matching the constants that postprocess indexes.
            float[][][] output = new float[outputShape[0]][outputShape[1]][outputShape[2]];

            // Run inference
            long startTime = System.currentTimeMillis();
            // preprocessBitmap left inputBuffer rewound to position 0, so the interpreter reads
            // the whole image.
            interpreter.run(inputBuffer, output);
            long elapsed = System.currentTimeMillis() - startTime;

            // Only inferences slower than 100 ms are logged, to keep the log quiet on normal
            // frames.
            if (elapsed > 100) {
                Logger.d(TAG, "⏱️ Inference: " + elapsed + "ms");
            }

            // Postprocess
            List<Detection> detections = postprocess(output, bitmap, rotation);
            // People are counted on the full NMS output, before simplifyForSpeech collapses each
            // class to one entry, so several people give a count above one.
            int personCount = 0;
            for (Detection detection : detections) {
                if (detection.object.getClassId() == CLASS_PERSON) {
                    personCount++;
                }
            }
            // Holds at most one detection per class, ordered by speaking priority.
            List<Detection> speechDetectionsall = simplifyForSpeech(detections);

            // Use the rotation-aware frame size because RectF boxes have already been
            // mapped to display orientation.
            int displayWidth, displayHeight;
            // For example, a 1280x720 frame at rotation 90 gives a display size of 720x1280.
            if (rotation == 90 || rotation == 270) {
                displayWidth = bitmap.getHeight();
                displayHeight = bitmap.getWidth();
            } else {
                displayWidth = bitmap.getWidth();
                displayHeight = bitmap.getHeight();
            }
            // Gets the full NMS list rather than the simplified one, so it can choose up to two
            // people.
            List<FaceInfo> faces = analyzeFaces(bitmap, detections, rotation);
            String speechText = buildSpeechDescription(
                    bitmap,
                    speechDetectionsall,
                    personCount,
                    faces,
                    displayWidth,
                    displayHeight);

            Logger.d(TAG, "🗣️ Speech: " + speechText);

            List<DetectedObject> objects = new ArrayList<>();
            for (Detection d : speechDetectionsall) {
                objects.add(d.object);
            }

            // The callback receives only the per-class detections, not every box that survived
            // NMS.
            callback.onSuccess(objects, speechText);

        } catch (Exception e) {
            Logger.e(TAG, "Detection error: " + e.getMessage());
            callback.onError(e);
        } finally {
            // Cleared in finally so an exception cannot leave the detector stuck as busy.
            isProcessing = false;
        }
    }

    /**
     * Each ARGB pixel becomes three floats in R, G, B order, scaled by 1/255 into [0, 1], with
     * alpha dropped. For example, 0xFF8040C0 becomes R 128 → 0.502, G 64 → 0.251 and B 192 →
     * 0.753. Pixels are written row by row.
     */
    private void preprocessBitmap(Bitmap bitmap) {
        // The first rewind makes the puts start at 0. The final rewind lets the interpreter read
        // from the start.
        inputBuffer.rewind();
        bitmap.getPixels(pixelCache, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE);

        for (int i = 0; i < pixelCache.length; i++) {
            int pixel = pixelCache[i];
            inputBuffer.putFloat(((pixel >> 16) & 0xFF) * 0.00392156862745098f);
            inputBuffer.putFloat(((pixel >> 8) & 0xFF) * 0.00392156862745098f);
            inputBuffer.putFloat((pixel & 0xFF) * 0.00392156862745098f);
        }

        inputBuffer.rewind();
    }

    /**
     * Turns raw rows into detections whose boxes are in source-bitmap pixels. rawBox is kept
     * unrotated, while the object's box is remapped for display rotation.
     */
    private List<Detection> postprocess(float[][][] output, Bitmap bitmap, int rotation) {
        List<Detection> detections = new ArrayList<>();
        float[][] rows = output[0];
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        for (int i = 0; i < MAX_DETECTIONS; i++) {
            float[] row = rows[i];
            float confidence = row[4];
            if (confidence < CONFIDENCE_THRESHOLD) continue;

            // The class id arrives as a float and the cast truncates it.
            int classId = (int) row[5];
            if (classId < 0 || classId >= labels.size()) continue;

            float x1 = row[0];
            float y1 = row[1];
            float x2 = row[2];
            float y2 = row[3];

            // Coordinates given in input pixels instead of normalized units
            if (Math.max(Math.max(x1, y1), Math.max(x2, y2)) > 1.5f) {
                x1 /= INPUT_SIZE;
                y1 /= INPUT_SIZE;
                x2 /= INPUT_SIZE;
                y2 /= INPUT_SIZE;
            }

            // Coordinates are clamped to [0, 1] and then scaled to the source bitmap, not the 640
            // input. For example, 0.5 on a 1280-wide frame gives 640.
            float left = clamp01(x1) * width;
            float top = clamp01(y1) * height;
            float right = clamp01(x2) * width;
            float bottom = clamp01(y2) * height;
            // Drops inverted boxes and boxes that clamping flattened to zero width or height.
            if (right <= left || bottom <= top) continue;

            // rawBox stays in source pixels for face cropping and area sorting.
            RectF rawBox = new RectF(left, top, right, bottom);
            RectF box = applyRotation(left, top, right, bottom, rotation, width, height);
            String label = labels.get(classId);
            if (label == null || label.trim().isEmpty()) continue;

            detections.add(new Detection(new DetectedObject(label, confidence, box, classId), rawBox));
        }

        // NMS runs on the rotated boxes. IoU is unchanged by these rotations, so the result is the
        // same as on raw boxes.
        return applyNMS(detections);
    }

    /**
     * Example: two cups at 0.6 and 0.8 and a person at 0.5 collapse to the 0.8 cup and the person,
     * and the person is spoken first because class 0 is first in the priority list.
     */
    private List<Detection> simplifyForSpeech(List<Detection> detections) {
        // Keep one high-confidence object per class, then sort classes by priority.
        Map<Integer, Detection> bestByClass = new HashMap<>();
        for (Detection d : detections) {
            Detection existing = bestByClass.get(
                    d.object.getClassId());
            if (existing == null || d.object.getConfidence() >
                    existing.object.getConfidence()) {
                bestByClass.put(d.object.getClassId(), d);
            }
        }
        List<Detection> filtered = new ArrayList<>(
                bestByClass.values()
        );
        // Class ids in speaking order (lower index = higher priority)
        int[] classPriority = {0, 2, 1, 3, 56, 67, 39, 63};

        filtered.sort((a, b) -> {
            int pa = getPriority(a.object.getClassId(), classPriority);
            int pb = getPriority(b.object.getClassId(), classPriority);
            if (pa != pb) return Integer.compare(pa, pb);
            // If same priority, higher confidence wins
            return Float.compare(b.object.getConfidence(), a.object.getConfidence());
        });
        return filtered;
    }

    /**
     * Returns the index of the class in the list, so earlier ids sort first. Classes that are not
     * listed get 999 and are then ordered by confidence.
     */
    private int getPriority(int classId, int[] priorityList) {
        for (int i = 0; i < priorityList.length; i++) {
            if (priorityList[i] == classId) return i;
        }
        return 999; // unknown objects get lowest
    }

    /**
     * The plural branch speaks the count, direction, proximity and an optional closest-face
     * phrase. The single branch speaks the face subject or a generic one-person word, then
     * proximity, direction and optional smile or gaze notes.
     */
    private String describePeople(Detection person, int personCount,
                                   List<FaceInfo> faces,
                                   int displayWidth, int displayHeight) {
        String direction = getHorizontalPosition(person.object.getBox(), displayWidth);
        String proximity = getDistance(person.object.getBox(), displayWidth, displayHeight);

        StringBuilder description = new StringBuilder();

        // With the count setting off, several people still take the single-person branch.
        if (EyeSettings.isPeopleCountEnabled() && personCount > 1) {
            // Several people: announce the count, then describe the closest one
            description.append(PersianNumber.toPersian(personCount))
                    .append(PublicVals.getString(R.string.Str_YoloDetector_Person)).append(direction);
            if (!proximity.isEmpty()) {
                description.append("، ").append(proximity);
            }

            // A null fallback means no closest-person phrase is added when no face was analyzed.
            String closestFaceDescription = describeSingleFace(faces, null);
            if (closestFaceDescription != null) {
                description.append(PublicVals.getString(R.string.Str_YoloDetector_ClosestPerson))
                        .append(closestFaceDescription);
            }
            return description.toString();
        } else {
            // Falls back to the generic "one person" subject when no face was described
            String subject = describeSingleFace(faces, PublicVals.getString(R.string.Str_YoloDetector_OnePerson));
            description.append(subject != null ? subject : PublicVals.getString(R.string.Str_YoloDetector_OnePerson))
                    .append(!proximity.isEmpty() ? " " + proximity : "");
            description.append(" ").append(direction);

            // faces come in descending person-box area, skipping people with no face found, so
            // this is the largest person whose face was detected.
            FaceInfo firstFace = (faces != null && !faces.isEmpty()) ? faces.get(0) : null;
            if (firstFace != null && EyeSettings.isSmileAndGazeEnabled()) {
                List<String> expressionParts = new ArrayList<>();
                // smiling is a boxed Boolean, and Boolean.TRUE.equals treats null as not smiling.
                if (Boolean.TRUE.equals(firstFace.smiling)) {
                    expressionParts.add(PublicVals.getString(R.string.Str_YoloDetector_Smiling));
                }
                if (firstFace.lookingAtCamera) {
                    expressionParts.add(PublicVals.getString(R.string.Str_YoloDetector_FacingYou));
                }
                for (String part : expressionParts) {
                    description.append("، ").append(part);
                }
            }
            return description.toString();
        }
    }

    /**
     * Returns the fallback for a null or empty list. Otherwise it describes only the first face
     * and appends its clothing color when one was stored and the clothing setting is enabled.
     */
    private String describeSingleFace(List<FaceInfo> faces, String fallback) {
        if (faces == null || faces.isEmpty()) {
            return fallback;
        }
        FaceInfo primaryFace = faces.get(0);
        String faceDescription = primaryFace.toPersianSubject(EyeSettings.isGenderAgeEnabled());
        String clothingColor = clothingColors.get(primaryFace);
        if (clothingColor != null && EyeSettings.isClothingColorEnabled()) {
            faceDescription = faceDescription
                    + PublicVals.getString(R.string.Str_YoloDetector_WithClothing)
                    + clothingColor;
        }
        return faceDescription;
    }

    /**
     * Sentence order is the brightness warning, one people sentence, then each non-person object
     * in priority order. Each sentence gets a closing period unless it already ends with one,
     * sentences are joined by newlines, and the trailing newline is trimmed. With no sentences,
     * the nothing-detected string is returned.
     */
    private String buildSpeechDescription(Bitmap sourceBitmap, List<Detection> detections, int personCount, List<FaceInfo> faces, int displayWidth,
                                          int displayHeight) {
        List<String> sentences = new ArrayList<>();
        String brightnessWarning = SceneAnalyzer.brightnessWarningFa(sourceBitmap);
        if (brightnessWarning != null) {
            sentences.add(brightnessWarning);
        }

        // Because simplifyForSpeech keeps one entry per class, this is the single
        // highest-confidence person.
        Detection primaryPerson = null;
        for (Detection detection : detections) {
            if (detection.object.getClassId() == CLASS_PERSON) {
                primaryPerson = detection;
                break;
            }
        }

        if (primaryPerson != null && personCount > 0) {
            sentences.add(describePeople(primaryPerson, personCount, faces, displayWidth, displayHeight));
        }

        for (Detection obj : detections) {
            if (obj.object.getClassId() == CLASS_PERSON) continue;
            if (obj.object.getBox() == null) continue;

            String label = obj.object.getLabel();
            if (label == null || label.trim().isEmpty()) continue;

            String position = getHorizontalPosition(obj.object.getBox(), displayWidth);
            String proximity = getDistance(obj.object.getBox(), displayWidth, displayHeight);
            StringBuilder line = new StringBuilder();
            line.append(PublicVals.getString(R.string.Str_YoloDetector_One))
                    .append(CocoLabelsFa.fa(label));
            if (!proximity.isEmpty()) {
                line.append(" ").append(proximity);
            }
            line.append(" ").append(position);
            sentences.add(line.toString());
        }

        if (sentences.isEmpty()) {
            return PublicVals.getString(R.string.Str_YoloDetector_NothingDetected);
        }

        StringBuilder speech = new StringBuilder();
        for (String sentence : sentences) {
            speech.append(sentence);
            // Checked so that a sentence which already ends in a period is not given a second one.
            if (!sentence.endsWith(".")) {
                speech.append(".");
            }
            speech.append("\n");
        }

        return speech.toString().trim();
    }

    /**
     * Returns an empty list when the analyzer is missing, not ready, or turned off in settings.
     * Otherwise it either returns the cached faces or analyzes up to two of the largest people and
     * refreshes the cache and clothing colors.
     */
    private List<FaceInfo> analyzeFaces(Bitmap bitmap, List<Detection> detections, int displayRotationDegrees) {
        if (faceAnalyzer == null) {
            Logger.w(TAG, "⚠️ faceAnalyzer is NULL — did you construct yoloDetector with the 3-arg constructor (model, labels, faceAnalyzer)? All face features are disabled until this is fixed.");
            return Collections.emptyList();
        }
        if (!faceAnalyzer.isReady()) {
            Logger.w(TAG, "⚠️ faceAnalyzer exists but isReady()=false (ML Kit init failed — check earlier logs for 'ML Kit init failed')");
            return Collections.emptyList();
        }
        if (!EyeSettings.isFaceDetectionEnabled()) {
            Logger.d(TAG, "ℹ️ Face detection disabled in EyeSettings");
            return Collections.emptyList();
        }

        long now = System.currentTimeMillis();
        // For example, on frame 7 with a 1 s old cache the cached faces are returned. Frame 10 is
        // analyzed because 10 % 5 == 0, and any frame with a cache older than 2.5 s is analyzed as
        // well.
        boolean cacheFresh = now - cachedFacesTime < FACE_CACHE_TTL_MS;
        boolean shouldAnalyzeFaces = frameCounter % FACE_ANALYSIS_INTERVAL == 0 || !cacheFresh;
        if (!shouldAnalyzeFaces) {
            return cachedFaces;
        }

        // Prefer larger people when multiple are present: sort person detections by
        // area descending, using the source-pixel rawBox.
        List<Detection> personDetections = new ArrayList<>();
        for (Detection d : detections) {
            if (d.object.getClassId() == CLASS_PERSON) {
                personDetections.add(d);
            }
        }
        // Caching an empty list with a fresh time means later frames within the TTL skip analysis
        // unless they hit the interval.
        if (personDetections.isEmpty()) {
            cachedFaces = Collections.emptyList();
            cachedFacesTime = now;
            return cachedFaces;
        }
        // Sorted largest first so the two-face cap keeps the biggest people.
        personDetections.sort(yoloDetector::compareByArea);

        List<FaceInfo> faces = new ArrayList<>();
        // Cleared only when a new analysis runs, so cached faces keep the colors from the same
        // run.
        clothingColors.clear();
        int faceCount = Math.min(personDetections.size(), MAX_FACES_PER_FRAME);
        for (int i = 0; i < faceCount; i++) {
            Detection person = personDetections.get(i);
            // The analyzer gets the unrotated source-pixel box together with the display rotation.
            FaceInfo face = faceAnalyzer.analyzePerson(bitmap, person.rawBox, displayRotationDegrees);
            if (face != null) {
                // Expose the display-remapped box on FaceInfo, not rawBox
                face.box = person.object.getBox();
                String clothingColor = SceneAnalyzer.dominantClothingColorFa(bitmap, person.rawBox);
                if (clothingColor != null) {
                    clothingColors.put(face, clothingColor);
                }
                faces.add(face);
                Logger.d(TAG, "👤 Face #" + i + " -> known=" + face.isKnown()
                        + ", gender=" + face.gender + " (conf=" + face.genderConfidence + ")"
                        + ", age=" + face.age
                        + ", smiling=" + face.smiling
                        + ", lookingAtCamera=" + face.lookingAtCamera);
            } else {
                Logger.d(TAG, "ℹ️ No face found inside person box #" + i + " (" + person.rawBox + ") — ML Kit found nothing there, or crop was too small");
            }
        }
        // The cache is replaced with this run's faces, which can be empty if no face was found in
        // any person box.
        cachedFaces = faces;
        cachedFacesTime = now;
        return faces;
    }

    /**
     * Orders by confidence, highest first.
     */
    static int compareByConfidence(Detection a, Detection b) {
        return Float.compare(b.object.getConfidence(), a.object.getConfidence());
    }

    // Larger rawBox (source-pixel space) area first
    static int compareByArea(Detection a, Detection b) {
        // Areas are compared in source pixels. The result is reversed so that larger boxes come
        // first.
        float areaA = a.rawBox.width() * a.rawBox.height();
        float areaB = b.rawBox.width() * b.rawBox.height();
        return Float.compare(areaB, areaA);
    }

    /**
     * Greedy NMS. The input is sorted in place by descending confidence, the top detection is
     * kept, and every remaining same-class box overlapping it above 0.45 IoU is dropped. This
     * repeats until nothing remains, and boxes of different classes never suppress each other.
     */
    private List<Detection> applyNMS(List<Detection> detections) {
        if (detections.isEmpty()) return detections;

        detections.sort(yoloDetector::compareByConfidence);

        List<Detection> finalDetections = new ArrayList<>();
        List<Detection> remaining = new ArrayList<>(detections);

        while (!remaining.isEmpty()) {
            Detection current = remaining.remove(0);
            finalDetections.add(current);

            List<Detection> toRemove = new ArrayList<>();
            for (Detection other : remaining) {
                if (current.object.getClassId() == other.object.getClassId()) {
                    float iou = calculateIOU(current.object.getBox(), other.object.getBox());
                    if (iou > NMS_THRESHOLD) {
                        toRemove.add(other);
                    }
                }
            }
            remaining.removeAll(toRemove);
        }

        return finalDetections;
    }

    /**
     * Example: boxes (0,0,10,10) and (5,0,15,10) have an intersection of 50 and a union of 100 +
     * 100 - 50 = 150, so the IoU is 0.333. That is below 0.45, so both would be kept.
     */
    private float calculateIOU(RectF box1, RectF box2) {
        if (box1 == null || box2 == null) return 0;

        float xLeft = Math.max(box1.left, box2.left);
        float yTop = Math.max(box1.top, box2.top);
        float xRight = Math.min(box1.right, box2.right);
        float yBottom = Math.min(box1.bottom, box2.bottom);

        float intersectionArea = Math.max(0, xRight - xLeft) * Math.max(0, yBottom - yTop);
        float area1 = box1.width() * box1.height();
        float area2 = box2.width() * box2.height();
        float unionArea = area1 + area2 - intersectionArea;

        // A zero union, from two zero-area boxes, yields 0 instead of a division by zero.
        return unionArea == 0 ? 0 : intersectionArea / unionArea;
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Remaps a source-pixel box into display orientation. Example at 90 degrees on a 1280x720
     * frame: box (100,50,300,150) becomes (720-150, 100, 720-50, 300) = (570,100,670,300) inside a
     * 720x1280 display. Any rotation other than 90, 180 or 270 returns the box unchanged.
     */
    private RectF applyRotation(float left, float top, float right, float bottom,
                                 int rotation, int orig_width, int orig_height) {
        if (rotation == 90) {
            return new RectF(orig_height - bottom, left, orig_height - top, right);
        } else if (rotation == 180) {
            return new RectF(orig_width - right, orig_height - bottom,
                    orig_width - left, orig_height - top);
        } else if (rotation == 270) {
            return new RectF(top, orig_width - right, bottom, orig_width - left);
        } else {
            return new RectF(left, top, right, bottom);
        }
    }

    /**
     * Uses the share of the display area that the box covers. Above 0.15 is near, 0.05 or less is
     * far, and the middle band returns an empty string so that no proximity word is spoken.
     * Example: a 400x500 box on 720x1280 covers 200000/921600 ≈ 0.217, which is near.
     */
    private String getDistance(RectF box, int imgWidth, int imgHeight) {
        if (box == null || imgWidth <= 0 || imgHeight <= 0) {
            return "";
        }

        float boxWidth = Math.max(0f, box.width());
        float boxHeight = Math.max(0f, box.height());

        float imageArea = (float) imgWidth * imgHeight;
        if (imageArea <= 0f) return "";

        float boxArea = boxWidth * boxHeight;
        float ratio = boxArea / imageArea;

        if (ratio > 0.15f) {
            return PublicVals.getString(R.string.Str_YoloDetector_Near);
        } else if (ratio > 0.05f) {
            return "";
        } else {
            return PublicVals.getString(R.string.Str_YoloDetector_Far);
        }
    }

    /**
     * Splits the display width into five equal bands by box center. Example: a center of 500 on a
     * 720-wide display gives 0.694, which falls in the right band. A null box or zero width is
     * reported as front.
     */
    private String getHorizontalPosition(RectF box, int imgWidth) {
        if (box == null || imgWidth <= 0) {
            return PublicVals.getString(R.string.Str_YoloDetector_Front);
        }

        float x = box.centerX();
        x = Math.max(0f, Math.min(x, imgWidth));

        float relative = x / imgWidth;

        if (relative < 0.2f) {
            return PublicVals.getString(R.string.Str_YoloDetector_FarLeft);
        } else if (relative < 0.4f) {
            return PublicVals.getString(R.string.Str_YoloDetector_Left);
        } else if (relative < 0.6f) {
            return PublicVals.getString(R.string.Str_YoloDetector_Front);
        } else if (relative < 0.8f) {
            return PublicVals.getString(R.string.Str_YoloDetector_Right);
        } else {
            return PublicVals.getString(R.string.Str_YoloDetector_FarRight);
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * After close, detect reports that the detector is not initialized. The interpreter is closed
     * before the delegate it uses.
     */
    public void close() {
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
        if (nnApiDelegate != null) {
            nnApiDelegate.close();
            nnApiDelegate = null;
        }
        // The FaceAnalyzer is not closed here; only this detector's own face state is dropped.
        clothingColors.clear();
        // A fresh mutable list replaces the cache, and cachedFacesTime is left as it is.
        cachedFaces = new ArrayList<>();
        isInitialized = false;
        Logger.d(TAG, "Detector closed");
    }

    /**
     * Lets face features be attached after construction. The face cache and clothing colors are
     * not reset here.
     */
    public void setFaceAnalyzer(FaceAnalyzer faceAnalyzer) {
        this.faceAnalyzer = faceAnalyzer;
    }

    // ==================== Inner Classes ====================

    // Carries both the display-remapped box (rendered/announced) and the original
    // source-pixel box.
    public static class Detection {
        /**
         * Its box is the display-rotated one used for NMS, position and distance.
         */
        final DetectedObject object;
        /**
         * Unrotated source-pixel box, used for face cropping, clothing color and area sorting.
         */
        final RectF rawBox;

        public Detection(DetectedObject object, RectF rawBox) {
            this.object = object;
            this.rawBox=rawBox;
        }
    }
}
