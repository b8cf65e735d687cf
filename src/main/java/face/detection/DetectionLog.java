/*
 * Holds one of two unrelated kinds of data in the same fields, and the kind decides which casts
 * are valid. Kind 0 keeps the inputs of one face detection run and turns them into a nested
 * metrics event only when get() is called. At that point it reads the detector's options and model
 * flag and the shared first-detection flag. Kind 1 keeps an id-to-value map; rebuildIndex must run
 * after the map is filled and before getAllIds can answer, because getAllIds reads only the array
 * and the shared-value lists that rebuildIndex leaves behind.
 */
package face.detection;

import android.graphics.Bitmap;

import androidx.appcompat.widget.c0_2;
import androidx.camera.camera2.internal.p1_2;
import androidx.camera.core.impl.g_2;

import com.google.android.gms.internal.mlkit_common.x_2;
import com.google.android.gms.internal.mlkit_vision_face.zzkf;
import com.google.android.gms.internal.mlkit_vision_face.zzkr;
import com.google.android.gms.internal.mlkit_vision_face.zzks;

import java.io.Serializable;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.lifecycle.FrameInfoHolder;
import app.lifecycle.MetricsEvent;
import app.lifecycle.ModelTypeKey;
import app.lifecycle.ResultSupplier;
import mapping.Loggable;
import vision.InputImage;

/**
 * Kind 0 supplies the log event of one face detection run.
 * Kind 1 maps ids to values and keeps a reverse index from values to ids.
 */
public final class DetectionLog implements ResultSupplier, Loggable {

    /**
     * 0 for a detection log, 1 for an id map; the casts in each method assume the matching kind,
     * and toString switches on it.
     */
    public final int kind;

    /** Kind 0: the detector. Kind 1: the value-to-id index built by {@link #rebuildIndex}. */
    public Object detector;

    /**
     * Kind 0: the milliseconds the run took, as FaceDetector.logDetection measures them with
     * SystemClock.elapsedRealtime.
     */
    public long time;

    /** Kind 0: the error code. Kind 1: the ids of each value that several ids share. */
    public final Serializable errorCode;

    /**
     * Kind 0: the size of the landmark list that FaceDetector.n passes, or 0 when detection
     * failed.
     */
    public int otherCount;

    /** Kind 0: the input image. Kind 1: the id-to-value map. */
    public Object image;

    /**
     * Kind 0: the size of the contour list that FaceDetector.n passes, or 0 when detection failed.
     */
    public int faceCount;

    /**
     * Stores the run's inputs and builds nothing; the event is assembled only when get() is
     * called.
     */
    public DetectionLog(FaceDetector detector, long time, zzks errorCode, int faceCount, int otherCount, InputImage image) {
        this.kind = 0;
        this.detector = detector;
        this.time = time;
        this.errorCode = errorCode;
        this.faceCount = faceCount;
        this.otherCount = otherCount;
        this.image = image;
    }

    /**
     * Returns n slots, each set to -1, the index's marker for a value with no id; n of 0 gives an
     * empty array, and a negative n throws NegativeArraySizeException.
     */
    public static int[] filledArray(int n) {
        int[] arr = new int[n];
        Arrays.fill(arr, -1);
        return arr;
    }

    /**
     * Starts with empty maps and no index, so getAllIds returns null for every value until
     * rebuildIndex runs.
     */
    public DetectionLog() {
        this.kind = 1;
        this.errorCode = new HashMap();
        this.image = new HashMap();
    }

    @Override
    public final int getValue(int key) {
        // A missing id and an id mapped to 0 both give 0.
        Integer value = (Integer) ((Map) this.image).get(key);
        return value == null ? 0 : value;
    }

    @Override
    public final java.util.ArrayList getAllIds(int index) {
        // The argument is a value, not an id; a negative or too large value, or a missing index,
        // counts as no id.
        int id = (index < 0 || this.detector == null || index >= ((int[]) this.detector).length) ? -1 : ((int[]) this.detector)[index];
        if (id == -1) {
            return null;
        }
        // Integer.MIN_VALUE marks a value that several ids share; their list is kept in the
        // errorCode map under that value.
        if (id != Integer.MIN_VALUE) {
            ArrayList list = new ArrayList(1);
            list.add(Integer.valueOf(id));
            return list;
        }
        List ids = (List) ((Map) this.errorCode).get(index);
        // Sorting a copy leaves the stored list as it is and gives callers ascending ids, whatever
        // order the HashMap yielded them in.
        ArrayList sorted = ids == null ? null : new ArrayList(ids);
        if (sorted != null) {
            Collections.sort(sorted);
        }
        return sorted;
    }

    /**
     * Every value in the map must lie in 0..maxId, or the array write throws. Example: with the
     * map {5 to 2, 7 to 2, 9 to 3} and maxId 3, the array starts as [-1,-1,-1,-1]. Id 5 sets slot
     * 2 to 5. Id 7 finds slot 2 taken, so a list [5] is made, slot 2 becomes MIN_VALUE and 7 is
     * appended, giving [5, 7]. Id 9 sets slot 3. getAllIds(2) then gives [5, 7], and getAllIds(0)
     * gives null.
     */
    public final void rebuildIndex(int maxId) {
        this.detector = filledArray(maxId + 1);
        for (Map.Entry entry : (Set<Map.Entry>) ((Map) this.image).entrySet()) {
            if (((int[]) this.detector)[((Integer) entry.getValue()).intValue()] == -1) {
                ((int[]) this.detector)[((Integer) entry.getValue()).intValue()] = (Integer) entry.getKey();
            } else {
                List keys = (List) ((Map) this.errorCode).get(entry.getValue());
                // Only the second id for a value creates the list, moving the id already in the
                // array into it; a third or later id is simply appended.
                if (keys == null) {
                    ArrayList list = new ArrayList();
                    ((Map) this.errorCode).put(entry.getValue(), list);
                    keys = list;
                    list.add(Integer.valueOf(((int[]) this.detector)[((Integer) entry.getValue()).intValue()]));
                    ((int[]) this.detector)[((Integer) entry.getValue()).intValue()] = Integer.MIN_VALUE;
                }
                keys.add(entry.getKey());
            }
        }
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 0:
                return super.toString();
            case 1:
                return ai.onnxruntime.SharedHelpers.appendAndGet(new StringBuilder("{").append(this.faceCount).append(" "), this.otherCount, "}");
            default:
                return super.toString();
        }
    }

    @Override
    public final p1_2 get() {
        // The fields are cast back to their kind 0 types; on a kind 1 instance, errorCode holds a
        // HashMap, so this throws ClassCastException.
        FaceDetector detector = (FaceDetector) this.detector;
        long time = this.time;
        zzks errorCode = (zzks) this.errorCode;
        int faceCount = this.faceCount;
        int otherCount = this.otherCount;
        InputImage image = (InputImage) this.image;
        // Dereferences the detector, so a null detector fails here, before any part of the event
        // is built.
        detector.getClass();
        g_2 fields = new g_2();
        g_2 frame = new g_2();
        // Masking clears the sign bit: a non-negative time passes unchanged, while -1 would become
        // Long.MAX_VALUE.
        frame.c = (Long.valueOf(time)).longValue() & 0x7fffffffffffffffL;
        frame.h = errorCode;
        // The shared flag is read when get() runs, not when this log was created.
        frame.O = FaceDetector.isFirstDetection.get();
        frame.I = Boolean.TRUE;
        frame.H = Boolean.TRUE;
        fields.c = new FrameInfoHolder(frame);
        fields.H = FaceUtils.buildOptions(detector.options);
        // Counts are masked the same way: 3 stays 3, while -5 would become 2147483643.
        fields.I = (Integer.valueOf(faceCount)).intValue() & 2147483647;
        fields.O = (Integer.valueOf(otherCount)).intValue() & 2147483647;
        FaceDetector.logOptions.getClass();
        int nativeFormat = image.format;
        int byteLength = 0;
        // Only bitmap, NV21 and YV12 inputs report a byte length; NV16, YUV_420_888 and unknown formats log 0.
        if (nativeFormat == -1) {
            Bitmap bitmap = image.bitmap;
            x_2.m(bitmap);
            byteLength = bitmap.getAllocationByteCount();
        } else if (nativeFormat == 17 || nativeFormat == 842094169) {
            Buffer buffer = image.buffer;
            x_2.m(buffer);
            byteLength = buffer.limit();
        } else if (nativeFormat == 35) {
            byteLength = 0;
        }
        com.google.android.gms.internal.location.l_2 imageType = new com.google.android.gms.internal.location.l_2(2, null);
        zzkf format;
        // The format codes here match those in the length branch above, so a new format needs both
        // places changed.
        switch (nativeFormat) {
            case -1:
                format = zzkf.BITMAP;
                break;
            case 16:
                format = zzkf.NV16;
                break;
            case 17:
                format = zzkf.NV21;
                break;
            case 35:
                format = zzkf.YUV_420_888;
                break;
            case 842094169:
                format = zzkf.YV12;
                break;
            default:
                format = zzkf.UNKNOWN_FORMAT;
                break;
        }
        imageType.h = format;
        imageType.H = (byteLength & 2147483647);
        com.google.android.gms.internal.location.l_2 image2 = imageType;
        fields.h = new ModelTypeKey(image2);
        MetricsEvent metricsEvent = new MetricsEvent(fields);
        c0_2 streamMeta = new c0_2(6, 0);
        // The model type comes from the detector's thickModel flag as it stands when get() runs.
        streamMeta.d = detector.thickModel ? zzkr.TYPE_THICK : zzkr.TYPE_THIN;
        streamMeta.e = metricsEvent;
        return new p1_2(streamMeta, 0);
    }
}
