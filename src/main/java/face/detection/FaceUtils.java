/*
 * Helpers for the detector: buildOptions turns the integer modes of FaceDetectorOptions into
 * logging enums for each metrics event, and isDynamiteAvailable checks once whether the face
 * dynamite module reports a positive version, then caches the answer for the whole process.
 */
package face.detection;

import androidx.appcompat.widget.c0_2;

import com.google.android.gms.internal.mlkit_vision_face.zzjy;
import com.google.android.gms.internal.mlkit_vision_face.zzjz;
import com.google.android.gms.internal.mlkit_vision_face.zzka;
import com.google.android.gms.internal.mlkit_vision_face.zzkb;

import java.util.concurrent.atomic.AtomicReference;

import app.lifecycle.DetectorOptionsProto;
import faces.FaceDetectorOptions;
import modules.DynamiteModuleChecker;

public abstract class FaceUtils {

    /**
     * Null until the first check; it then holds the Boolean result.
     */
    public static final AtomicReference dynamiteAvailable = new AtomicReference();

    /**
     * Each mode maps 1 to the NO_ or FAST constant and 2 to the ALL_ or ACCURATE constant; any
     * other value, such as 3, maps to the matching UNKNOWN constant.
     */
    public static DetectorOptionsProto buildOptions(FaceDetectorOptions options) {
        c0_2 builder = new c0_2(5, 0);
        int landmarkMode = options.landmarkMode;
        builder.b = landmarkMode != 1 ? (landmarkMode != 2 ? zzka.UNKNOWN_LANDMARKS : zzka.ALL_LANDMARKS) : zzka.NO_LANDMARKS;
        int classificationMode = options.classificationMode;
        builder.c = classificationMode != 1 ? (classificationMode != 2 ? zzjy.UNKNOWN_CLASSIFICATIONS : zzjy.ALL_CLASSIFICATIONS) : zzjy.NO_CLASSIFICATIONS;
        int performanceMode = options.performanceMode;
        builder.d = performanceMode != 1 ? (performanceMode != 2 ? zzkb.UNKNOWN_PERFORMANCE : zzkb.ACCURATE) : zzkb.FAST;
        int contourMode = options.contourMode;
        builder.e = contourMode != 1 ? (contourMode != 2 ? zzjz.UNKNOWN_CONTOURS : zzjz.ALL_CONTOURS) : zzjz.NO_CONTOURS;
        builder.f_3 = Boolean.FALSE;
        builder.g = options.minFaceSize;
        return new DetectorOptionsProto(builder);
    }

    public static boolean isDynamiteAvailable() {
        AtomicReference cache = dynamiteAvailable;
        // Once the cache is set, later calls skip the module lookup.
        if (cache.get() != null) {
            return ((Boolean) cache.get()).booleanValue();
        }
        boolean ok = DynamiteModuleChecker.moduleVersion(com.google.mlkit.common.sdkinternal.g_2.c().b(), "com.google.mlkit.dynamite.face") > 0;
        cache.set(ok);
        return ok;
    }
}
