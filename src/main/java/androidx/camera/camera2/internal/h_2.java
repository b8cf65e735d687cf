package androidx.camera.camera2.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.util.Size;
import android.view.View;

import com.quadatix.rasascreenreader.eye1.face.FaceEnrollActivity;
import com.quadatix.rasascreenreader.eye1.face.FaceInfo;
import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.PermissionHelper;
import com.quadatix.rasascreenreader.soundutils.SampleRateDetector;
import com.quadatix.rasascreenreader.ttsUtils.TtsSynthesizer;
import com.quadatix.rasascreenreader.untils.TextImportHelper;
import com.google.android.gms.internal.mlkit_vision_face_bundled.xf;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.diagnostics.a6_2;
import app.diagnostics.b6_2;

/** Runs one of several deferred actions, selected by {@code kind}, on up to three captured objects. */
public final class h_2 implements Runnable {
    public final int kind;
    public final Object receiver;
    public final Object argument1;
    public final Object argument2;

    /**
     * kind comes last and picks the branch in run(); each branch casts the three objects to its
     * own types, so a kind that does not match them fails with ClassCastException.
     */
    public h_2(Object receiver, Object argument1, Object argument2, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument1 = argument1;
        this.argument2 = argument2;
    }

    @Override
    public final void run() {
        // Only 0 to 20 have their own case; any other value goes to default, which casts argument2
        // to Throwable.
        switch (this.kind) {
            case 0: {
                n_2 recv = (n_2) this.receiver;
                Executor executor = (Executor) this.argument1;
                androidx.camera.core.impl.k_2 stateCallback = (androidx.camera.core.impl.k_2) this.argument2;
                // The callback is both added to the set and used as the map key for its executor.
                // Registering it again keeps one set entry and replaces its executor.
                l_2 registry = recv.x;
                ((Set) registry.b).add(stateCallback);
                ((Map) registry.c).put(stateCallback, executor);
                break;
            }
            case 1: {
                q0_2 recv = (q0_2) this.receiver;
                final AtomicReference<androidx.camera.core.t0_2> resultRef = (AtomicReference<androidx.camera.core.t0_2>) this.argument1;
                final int logId = q0_2.a;
                recv.getClass();
                com.google.crypto.tink.internal.x_2.c("Camera2CapturePipeline", "ScreenFlashTask#preCapture: invoking applyScreenFlashUi");
                long startTime = System.currentTimeMillis();
                // 3 seconds, which is 3000 ms.
                final long timeoutMs = TimeUnit.SECONDS.toMillis(3L);
                final androidx.camera.core.t0_2 result = resultRef.get();
                recv.getClass();
                throw null;
            }
            case 2: {
                p.h_2 recv = (p.h_2) this.receiver;
                CameraCaptureSession session = (CameraCaptureSession) this.argument1;
                android.view.Surface surface = (android.view.Surface) this.argument2;
                recv.a.onSurfacePrepared(session, surface);
                break;
            }
            case 3: {
                androidx.appcompat.app.c1_2 recv = (androidx.appcompat.app.c1_2) this.receiver;
                p.f_2 request = (p.f_2) this.argument1;
                w3.a_2 listener = (w3.a_2) this.argument2;
                recv.getClass();
                android.util.Log.d("RequestMonitor", "RequestListener " + request + " done " + recv);
                ((List) recv.h).remove(listener);
                break;
            }
            case 4: {
                x4.a_2 recv = (x4.a_2) this.receiver;
                androidx.camera.core.impl.z0_2 oldInfo = (androidx.camera.core.impl.z0_2) this.argument1;
                androidx.camera.core.impl.z0_2 newInfo = (androidx.camera.core.impl.z0_2) this.argument2;
                // oldInfo is null when there is no earlier value. Only a non-null old value is
                // passed to g, and always before the new one goes to d.
                if (oldInfo != null) {
                    ((androidx.lifecycle.b0_2) recv.h).g(oldInfo);
                }
                ((androidx.lifecycle.b0_2) recv.h).d(newInfo);
                break;
            }
            case 5: {
                c0.h_2 recv = (c0.h_2) this.receiver;
                Runnable callback = (Runnable) this.argument1;
                Runnable onTimeout = (Runnable) this.argument2;
                // Exactly one of the two runnables runs, chosen by j as it stands when this task
                // executes.
                if (recv.j) {
                    callback.run();
                } else {
                    onTimeout.run();
                }
                break;
            }
            case 6:
                ai.onnxruntime.a_2.A(((androidx.appcompat.app.k_2) this.receiver).H);
                throw null;
            case 7:
                ((j.g_2) this.receiver).n((c0.r_2) this.argument1, (Map.Entry) this.argument2);
                break;
            case 8: {
                d0.g_2 recv = (d0.g_2) this.receiver;
                Runnable callback = (Runnable) this.argument1;
                Runnable onTimeout = (Runnable) this.argument2;
                // Same choice as kind 5, here made by f.
                if (recv.f) {
                    callback.run();
                } else {
                    onTimeout.run();
                }
                break;
            }
            case 9: {
                final i0.q_2 recv = (i0.q_2) this.receiver;
                final androidx.camera.core.z1_2 surfaceRequest = (androidx.camera.core.z1_2) this.argument1;
                final c0.d_2 completer = (c0.d_2) this.argument2;
                i0.p_2 surfaceView = recv.f;
                surfaceView.a();
                // When g is set, it is cleared and the request is completed with null rather than
                // stored, so the completer is not kept.
                if (surfaceView.g) {
                    surfaceView.g = false;
                    surfaceRequest.b();
                    surfaceRequest.i.a(null);
                } else {
                    surfaceView.b = surfaceRequest;
                    surfaceView.d = completer;
                    Size size = surfaceRequest.b;
                    surfaceView.a = size;
                    surfaceView.f = false;
                    // If b() returns false, the holder gets the requested size, for example
                    // 1920x1080, so a new Surface of that size is created.
                    if (!surfaceView.b()) {
                        com.google.crypto.tink.internal.x_2.c("SurfaceViewImpl", "Wait for new Surface creation.");
                        surfaceView.h.e.getHolder().setFixedSize(size.getWidth(), size.getHeight());
                    }
                }
                break;
            }
            case 10: {
                final j.a_2 recv = (j.a_2) this.receiver;
                final a6_2 listener = (a6_2) this.argument1;
                final java.util.concurrent.ThreadPoolExecutor threadPool = (java.util.concurrent.ThreadPoolExecutor) this.argument2;
                recv.getClass();
                try {
                    u1.h_2 config = b6_2.a(recv.a);
                    // A null config is turned into an exception so that it takes the same catch
                    // path as any other failure.
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    u1.x_2 inner = (u1.x_2) config.a;
                    // The pool is assigned while holding inner.d's lock.
                    synchronized (inner.d) {
                        inner.f = threadPool;
                    }
                    config.a.a(new u1.o_2(listener, threadPool));
                } catch (Throwable t) {
                    listener.a(t);
                    threadPool.shutdown();
                }
                break;
            }
            case 11: {
                final android.view.ViewGroup container = (android.view.ViewGroup) this.receiver;
                final View view = (View) this.argument1;
                final androidx.fragment.app.f_2 fragmentHost = (androidx.fragment.app.f_2) this.argument2;
                xf.e("$container", container);
                xf.e("this$0", fragmentHost);
                // The view transition ends before fragmentHost is passed on through c.a.
                container.endViewTransition(view);
                fragmentHost.c.a.c(fragmentHost);
                break;
            }
            case 12: {
                final androidx.fragment.app.j2_2 recv = (androidx.fragment.app.j2_2) this.receiver;
                final androidx.fragment.app.j2_2 recv1 = (androidx.fragment.app.j2_2) this.argument1;
                final androidx.fragment.app.q_2 recv2 = (androidx.fragment.app.q_2) this.argument2;
                xf.e("this$0", recv2);
                androidx.fragment.app.k0_2 inFragment = recv.c;
                androidx.fragment.app.k0_2 outFragment = recv1.c;
                boolean isPop = recv2.o;
                n0.f_2 sharedElements = recv2.n;
                androidx.fragment.app.y1_2 fragmentTransitionImpl = androidx.fragment.app.t1_2.a;
                xf.e("inFragment", inFragment);
                xf.e("outFragment", outFragment);
                xf.e("sharedElements", sharedElements);
                // A pop reads the enter callback of the outgoing fragment; any other transaction
                // reads it from the incoming one.
                if (isPop) {
                    outFragment.getEnterTransitionCallback();
                } else {
                    inFragment.getEnterTransitionCallback();
                }
                break;
            }
            case 13: {
                final androidx.fragment.app.a2_2 recv = (androidx.fragment.app.a2_2) this.receiver;
                final View view = (View) this.argument1;
                final Rect lastInEpicenterRect = (Rect) this.argument2;
                xf.e("$impl", recv);
                xf.e("$lastInEpicenterRect", lastInEpicenterRect);
                androidx.fragment.app.a2_2.j(lastInEpicenterRect, view);
                break;
            }
            case 14: {
                FaceEnrollActivity recv = (FaceEnrollActivity) this.receiver;
                String text = (String) this.argument1;
                Bitmap bitmapImage = (Bitmap) this.argument2;
                FaceEnrollActivity.z(recv, text, bitmapImage);
                break;
            }
            case 15: {
                FaceEnrollActivity recv = (FaceEnrollActivity) this.receiver;
                FaceInfo face = (FaceInfo) this.argument1;
                Bitmap bitmapImage = (Bitmap) this.argument2;
                FaceEnrollActivity.m(recv, face, bitmapImage);
                break;
            }
            case 16: {
                final Activity activity = (Activity) this.receiver;
                Feature feature = (Feature) this.argument1;
                Runnable onAllow = (Runnable) this.argument2;
                PermissionHelper.b(activity, feature, onAllow);
                break;
            }
            case 17: {
                final String input = (String) this.receiver;
                final android.content.Context context = (android.content.Context) this.argument1;
                final SampleRateDetector.SampleRateCallback callback = (SampleRateDetector.SampleRateCallback) this.argument2;
                SampleRateDetector.b(input, context, callback);
                break;
            }
            case 18: {
                TtsSynthesizer.ProgressListener l = (TtsSynthesizer.ProgressListener) this.receiver;
                String id = (String) this.argument1;
                java.io.File output = (java.io.File) this.argument2;
                TtsSynthesizer.b(l, id, output);
                break;
            }
            case 19: {
                android.content.Context ctx = (android.content.Context) this.receiver;
                android.net.Uri pickedUri = (android.net.Uri) this.argument1;
                TextImportHelper.TextImportCallback cb = (TextImportHelper.TextImportCallback) this.argument2;
                TextImportHelper.c(ctx, pickedUri, cb);
                break;
            }
            case 20: {
                androidx.camera.core.m0_2 recv = (androidx.camera.core.m0_2) this.receiver;
                v9.h_2 callback = (v9.h_2) this.argument1;
                v9.p0_2 response = (v9.p0_2) this.argument2;
                v9.m_2 call = (v9.m_2) recv.H;
                // When h.F() is true, the callback gets IOException("Canceled") and never sees the
                // response it was handed.
                if (call.h.F()) {
                    callback.onFailure(call, new IOException("Canceled"));
                } else {
                    callback.onResponse(call, response);
                }
                break;
            }
            // Reached for kind 21 and any other unlisted kind; the captured error goes to the
            // callback together with the call taken from recv.H.
            default: {
                androidx.camera.core.m0_2 recv = (androidx.camera.core.m0_2) this.receiver;
                v9.h_2 callback = (v9.h_2) this.argument1;
                Throwable error = (Throwable) this.argument2;
                callback.onFailure((v9.m_2) recv.H, error);
                break;
            }
        }
    }
}
