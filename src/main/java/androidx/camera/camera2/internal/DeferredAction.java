/*
 * Packs an integer selector with a target and two arguments so that one action can be run later
 * through Runnable. run() casts the three stored objects to the types the chosen case expects and
 * forwards them to a single method. kind alone decides which casts and which call happen.
 */
package androidx.camera.camera2.internal;

import android.app.Activity;
import android.graphics.Bitmap;

import com.quadatix.rasascreenreader.eye1.face.FaceEnrollActivity;
import com.quadatix.rasascreenreader.eye1.face.FaceInfo;
import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.PermissionHelper;
import com.quadatix.rasascreenreader.soundutils.SampleRateDetector;
import com.quadatix.rasascreenreader.ttsUtils.TtsSynthesizer;
import com.quadatix.rasascreenreader.untils.TextImportHelper;

/** Runs one of several deferred actions, selected by {@code kind}, on up to three captured objects. */
public final class DeferredAction implements Runnable {
    /**
     * Fixed at construction, so an instance performs the same action each time it runs.
     */
    public final int kind;
    /**
     * Only cases 14 and 15 call a method on this object. The other cases pass it as the first
     * argument to a static method, and in case 17 it is a String.
     */
    public final Object receiver;
    public final Object argument1;
    public final Object argument2;

    /**
     * kind comes last. The caller must supply objects whose types match that kind, because a
     * mismatch only shows up as a ClassCastException when run() executes.
     */
    public DeferredAction(Object receiver, Object argument1, Object argument2, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument1 = argument1;
        this.argument2 = argument2;
    }

    @Override
    public final void run() {
        // Only 14 to 19 have their own case; any other value does nothing. (The library kinds 0 to
        // 13 and 20 onwards, which need CameraX, AppCompat, fragment, emoji2 and Retrofit internals,
        // are left out.)
        switch (this.kind) {
            case 14: {
                // Calls the activity's enrollment method synchronously on whichever thread runs
                // run().
                FaceEnrollActivity recv = (FaceEnrollActivity) this.receiver;
                String text = (String) this.argument1;
                Bitmap bitmapImage = (Bitmap) this.argument2;
                recv.enrollInBackground(text, bitmapImage);
                break;
            }
            case 15: {
                FaceEnrollActivity recv = (FaceEnrollActivity) this.receiver;
                FaceInfo face = (FaceInfo) this.argument1;
                Bitmap bitmapImage = (Bitmap) this.argument2;
                recv.showPickedBitmap(face, bitmapImage);
                break;
            }
            case 16: {
                // The activity, feature and callback pass unchanged to the static settings helper.
                final Activity activity = (Activity) this.receiver;
                Feature feature = (Feature) this.argument1;
                Runnable onAllow = (Runnable) this.argument2;
                PermissionHelper.guideToSettings(activity, feature, onAllow);
                break;
            }
            case 17: {
                // Here the receiver slot holds a String, which becomes the first argument of the
                // static detection call.
                final String input = (String) this.receiver;
                final android.content.Context context = (android.content.Context) this.argument1;
                final SampleRateDetector.SampleRateCallback callback = (SampleRateDetector.SampleRateCallback) this.argument2;
                SampleRateDetector.runDetectionForEngine(input, context, callback);
                break;
            }
            case 18: {
                TtsSynthesizer.ProgressListener l = (TtsSynthesizer.ProgressListener) this.receiver;
                String id = (String) this.argument1;
                java.io.File output = (java.io.File) this.argument2;
                TtsSynthesizer.finishExport(l, id, output);
                break;
            }
            case 19: {
                // Same pattern as case 17: the three objects become the context, URI and callback
                // for a static read.
                android.content.Context ctx = (android.content.Context) this.receiver;
                android.net.Uri pickedUri = (android.net.Uri) this.argument1;
                TextImportHelper.TextImportCallback cb = (TextImportHelper.TextImportCallback) this.argument2;
                TextImportHelper.readDocument(ctx, pickedUri, cb);
                break;
            }
        }
    }
}
