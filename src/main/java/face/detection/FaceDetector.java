/*
 * Runs face detection under the instance lock and logs every attempt that succeeds or fails with a
 * DetectionException. j() loads the pipeline and keeps whether it reported the thick model, and
 * every later log uses that to choose its model type. l() releases the pipeline, sets the static
 * first-detection flag back to true and logs a close event. n() tracks the image, runs the
 * pipeline to get two optional face lists and merges them. It then passes counts, start time and
 * error code to logDetection, which sends a deferred DetectionLog, submits an aggregated event for
 * execution and records a timing entry.
 */
package face.detection;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Pair;
import android.util.SparseArray;

import androidx.appcompat.widget.c0_2;
import androidx.camera.camera2.internal.p1_2;

import com.google.android.gms.internal.mlkit_vision_face.zzkr;
import com.google.android.gms.internal.mlkit_vision_face.zzks;
import com.google.android.gms.internal.mlkit_vision_face.zzkt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.lifecycle.AggregatedLogTask;
import app.lifecycle.AggregatedMetricsEvent;
import app.lifecycle.MetricsLogger;
import app.lifecycle.TimingLogger;
import callbacks.DetectorCallback;
import codes.CodeEntry;
import errors.DetectionException;
import faces.DetectedFace;
import faces.FaceDetectorOptions;
import faces.FaceLandmark;
import tracking.FaceTracker;
import vision.InputImage;

public final class FaceDetector extends com.google.mlkit.common.sdkinternal.e_2 {

    /**
     * DetectionLog.get dereferences this before it reads the image format.
     */
    public static final CodeEntry logOptions = CodeEntry.INSTANCE;

    /**
     * Static, so it is shared by every detector: it is true at class load and after each l(), and
     * false after each successful n(). Both log paths read it.
     */
    public static final AtomicBoolean isFirstDetection = new AtomicBoolean(true);

    public final FaceTracker faceTracker;

    public final DetectorPipeline pipeline;

    public final FaceDetectorOptions options;

    public final MetricsLogger metricsLogger;

    public final TimingLogger timingLogger;

    /**
     * Stays false, so logs report the thin model, until j() stores what pipeline.load() returns.
     */
    public boolean thickModel;

    public FaceDetector(MetricsLogger metricsLogger, FaceDetectorOptions options, DetectorPipeline pipeline) {
        this.faceTracker = new FaceTracker();
        this.options = options;
        this.metricsLogger = metricsLogger;
        this.pipeline = pipeline;
        Context context = com.google.mlkit.common.sdkinternal.g_2.c().b();
        this.timingLogger = new TimingLogger(context, 0);
    }

    /**
     * Sets the tracking id of each face in the list to -1 in place; an empty list changes nothing.
     */
    public static void resetTrackingIds(ArrayList faces) {
        Iterator iter = faces.iterator();
        while (iter.hasNext()) {
            ((DetectedFace) iter.next()).trackingId = -1;
        }
    }

    @Override
    public final synchronized void j() throws DetectionException {
        DetectorPipeline pipeline = this.pipeline;
        this.thickModel = pipeline.load();
    }

    @Override
    public final synchronized void l() {
        DetectorPipeline pipeline = this.pipeline;
        pipeline.release();
        isFirstDetection.set(true);
        MetricsLogger metricsLogger = this.metricsLogger;
        c0_2 streamMeta = new c0_2(6, 0);
        streamMeta.d = this.thickModel ? zzkr.TYPE_THICK : zzkr.TYPE_THIN;
        metricsLogger.log(new p1_2(streamMeta, 0), zzkt.ON_DEVICE_FACE_CLOSE, metricsLogger.eventContext());
    }

    @Override
    public final List n(InputImage image) throws DetectionException {
        List detected;
        List contoursResult;
        List landmarksResult;
        synchronized (this) {
            // The start time is taken before tracking, so the logged duration covers tracking and
            // the pipeline.
            long time = SystemClock.elapsedRealtime();
            this.faceTracker.track(image);
            try {
                Pair results = this.pipeline.detect(image);
                landmarksResult = (List) results.first;
                contoursResult = (List) results.second;
                // When both lists are null, the throw below with code 13 is caught by this
                // method's own catch, logged as UNKNOWN_ERROR and rethrown.
                if (landmarksResult != null || contoursResult != null) {
                    if (landmarksResult == null) {
                        com.google.android.gms.internal.mlkit_common.x_2.m(contoursResult);
                        detected = contoursResult;
                    } else if (contoursResult == null) {
                        detected = landmarksResult;
                    } else {
                        // Every face of landmarksResult is kept; a face of contoursResult is kept only if it
                        // overlaps none of them (IoU > 0.6), else its landmarks are copied to the overlapping face.
                        HashSet<DetectedFace> mergedContours = new HashSet<DetectedFace>();
                        // A contour face is checked against every landmark face, so it can copy
                        // its landmarks into more than one face if it overlaps several.
                        for (DetectedFace contourFace : (List<DetectedFace>) contoursResult) {
                            boolean merged = false;
                            Iterator landmarkIter = landmarksResult.iterator();
                            while (landmarkIter.hasNext()) {
                                DetectedFace landmarkFace = (DetectedFace) landmarkIter.next();
                                Rect contourRect = contourFace.boundingBox;
                                if (contourRect != null && landmarkFace.boundingBox != null && Rect.intersects(contourRect, landmarkFace.boundingBox)) {
                                    int intersectWidth = Math.min(contourRect.right, landmarkFace.boundingBox.right) - Math.max(contourRect.left, landmarkFace.boundingBox.left);
                                    double intersection = (Math.min(contourRect.bottom, landmarkFace.boundingBox.bottom) - Math.max(contourRect.top, landmarkFace.boundingBox.top)) * intersectWidth;
                                    double areaA = (contourRect.right - contourRect.left) * (contourRect.bottom - contourRect.top);
                                    double areaB = (landmarkFace.boundingBox.right - landmarkFace.boundingBox.left) * (landmarkFace.boundingBox.bottom - landmarkFace.boundingBox.top);
                                    // Intersection over union. Example: two 10x10 boxes offset by
                                    // 1 px give 90 / (200 - 90) = 0.82, so they merge; an offset
                                    // of 3 px gives 70 / 130 = 0.54, so both faces stay.
                                    if (intersection / ((areaB + areaA) - intersection) > 0.6) {
                                        SparseArray landmarks = contourFace.landmarks;
                                        SparseArray target = landmarkFace.landmarks;
                                        // Clearing first means the landmark face's own landmarks
                                        // are fully replaced, not mixed with the contour face's.
                                        target.clear();
                                        for (int i = 0; i < landmarks.size(); i++) {
                                            target.put(landmarks.keyAt(i), (FaceLandmark) landmarks.valueAt(i));
                                        }
                                        merged = true;
                                    }
                                }
                            }
                            if (!merged) {
                                mergedContours.add(contourFace);
                            }
                        }
                        mergedContours.addAll(landmarksResult);
                        // The result follows HashSet iteration order, not the order of either
                        // input list.
                        detected = new ArrayList(mergedContours);
                    }
                    zzks errorCode = zzks.NO_ERROR;
                    // Counts come from the raw lists, not the merged result: two contour faces
                    // that each merge into one of two landmark faces give 2 faces returned but log
                    // 2 and 2.
                    int contourCount = contoursResult == null ? 0 : contoursResult.size();
                    int landmarkCount = landmarksResult == null ? 0 : landmarksResult.size();
                    logDetection(contourCount, landmarkCount, time, errorCode, image);
                    // Cleared only after logDetection, so the first successful run logs the flag
                    // as true.
                    isFirstDetection.set(false);
                    return detected;
                }
                throw new DetectionException("No detector is enabled", 13);
            } catch (DetectionException err) {
                // Only code 14 maps to MODEL_NOT_DOWNLOADED. Exceptions other than
                // DetectionException leave this method without being logged.
                zzks errorCode = err.errorCode == 14 ? zzks.MODEL_NOT_DOWNLOADED : zzks.UNKNOWN_ERROR;
                logDetection(0, 0, time, errorCode, image);
                throw err;
            }
        }
    }

    public final synchronized void logDetection(int roiCount, int landmarkCount, long startTime, zzks errorCode, InputImage image) {
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        // The log keeps a reference to this detector, so its options and thickModel are read when
        // the log's get() runs.
        DetectionLog log = new DetectionLog(this, elapsed, errorCode, roiCount, landmarkCount, image);
        MetricsLogger metricsLogger = this.metricsLogger;
        metricsLogger.logDeferred(log, zzkt.ON_DEVICE_FACE_DETECT);
        androidx.camera.core.impl.g_2 fields = new androidx.camera.core.impl.g_2();
        fields.c = errorCode;
        fields.O = isFirstDetection.get();
        fields.H = (Integer.valueOf(roiCount)).intValue() & 2147483647;
        fields.I = (Integer.valueOf(landmarkCount)).intValue() & 2147483647;
        fields.h = FaceUtils.buildOptions(this.options);
        AggregatedMetricsEvent aggregated = new AggregatedMetricsEvent(fields);
        FaceDetector detector = this;
        DetectorCallback logger = new DetectorCallback(25, detector);
        MetricsLogger logSink = this.metricsLogger;
        zzkt eventType = zzkt.AGGREGATED_ON_DEVICE_FACE_DETECTION;
        // The aggregated event gets the same elapsed time and error code as the deferred log, and
        // is passed to execute() instead of being logged inline.
        com.google.mlkit.common.sdkinternal.f_2.c().execute(new AggregatedLogTask(logSink, eventType, aggregated, elapsed, logger));
        long currentTime = System.currentTimeMillis();
        boolean isThick = this.thickModel;
        int entryId = isThick ? 24304 : 24303;
        int errValue = errorCode.zza();
        // The start is rebuilt on the wall clock by subtracting the elapsed time; for example,
        // elapsed 40 at currentTime 1000040 gives 1000000, because startTime came from the
        // elapsedRealtime clock.
        this.timingLogger.logTiming(entryId, errValue, currentTime - elapsed, currentTime);
    }
}
