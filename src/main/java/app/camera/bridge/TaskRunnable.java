/*
 * Packs many unrelated one-shot jobs into one Runnable type. The constructor stores a task number
 * with a receiver and an argument, and run casts both to the types that number expects and
 * performs a single step. A mismatched pairing therefore fails with ClassCastException only when
 * run executes. The jobs include back-dispatcher registration, removal of camera callbacks and
 * observers, releasing or terminating surfaces, and wiring input and output surfaces into GL
 * renderers. No state is kept between runs, and any locking comes from the objects being touched.
 */
package app.camera.bridge;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;
import android.view.Surface;

import androidx.camera.camera2.internal.b2_2;
import androidx.camera.camera2.internal.o0;
import androidx.camera.camera2.internal.v1_2;
import androidx.camera.camera2.internal.w0_2;
import androidx.camera.core.d1_2;
import androidx.camera.core.g1_2;
import androidx.camera.core.h1_2;
import androidx.camera.core.i1_2;
import androidx.camera.core.impl.SessionConfig$SessionError;
import androidx.camera.core.impl.a1_2;
import androidx.camera.core.impl.m0_2;
import androidx.camera.core.impl.u1_2;
import androidx.camera.core.impl.x1_2;
import androidx.camera.core.impl.z0_2;
import androidx.camera.core.n1_2;
import androidx.camera.core.p1_2;
import androidx.camera.core.s1_2;
import androidx.camera.core.z1_2;

import com.google.android.gms.internal.mlkit_vision_face_bundled.xf;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import app.callbacks.SurfaceCloseCallback;
import app.consumers.ValueConsumer;
import app.diagnostics.FutureForwarding;
import app.effects.EffectSurfaceRenderer;
import app.futures.ResultHolder;
import app.gl.GlChecks;
import app.observers.LiveDataHolder;
import app.render.GlFrameRenderer;
import app.render.GlRenderer;
import app.render.InputSurfaceReleaser;
import app.render.ManagedOutputSurface;
import app.render.PendingRequest;
import app.state.ListenerRegistry;

/** Runs one of several small tasks, selected by {@code kind}, on a receiver and an argument. */
public final class TaskRunnable implements Runnable {

    /**
     * Selects the case in run and so fixes which types receiver and argument must have; a number
     * with no case of its own falls to the default branch.
     */
    public final int kind;

    public final Object receiver;

    public final Object argument;

    public TaskRunnable(int kind, Object receiver, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int taskKind = this.kind;
        Object argument = this.argument;
        Object receiver = this.receiver;
        switch (taskKind) {
            case 0:
                BackInvokerOwner backOwner = (BackInvokerOwner) receiver;
                BackDispatcher dispatcher = (BackDispatcher) argument;
                xf.e("this$0", backOwner);
                xf.e("$dispatcher", dispatcher);
                BackInvokerOwner._access$addObserverForBackInvoker(backOwner, dispatcher);
                return;
            case 1:
                androidx.appcompat.app.c0_2 taskExecutor = (androidx.appcompat.app.c0_2) receiver;
                Runnable runnable = (Runnable) argument;
                taskExecutor.getClass();
                // The finally block calls taskExecutor.a() after the runnable whether it returns
                // or throws; an exception from the runnable still propagates out of run.
                try {
                    runnable.run();
                    return;
                } finally {
                    taskExecutor.a();
                }
            case 2:
                androidx.camera.camera2.internal.n_2 cameraControl = (androidx.camera.camera2.internal.n_2) receiver;
                androidx.camera.core.impl.k_2 sessionCallback = (androidx.camera.core.impl.k_2) argument;
                // The callback is removed from both the set in x.b and the map in x.c; removing
                // one that was never added leaves either collection unchanged.
                androidx.camera.camera2.internal.l_2 callbacks = cameraControl.x;
                ((Set) callbacks.b).remove(sessionCallback);
                ((Map) callbacks.c).remove(sessionCallback);
                return;
            case 3:
                androidx.camera.camera2.internal.n_2 control = (androidx.camera.camera2.internal.n_2) receiver;
                ResultHolder completer = (ResultHolder) argument;
                // control.s() is read once here, before the resolver is built. That value and the
                // control go into the resolver, whose future is handed with the completer to
                // FutureForwarding.forward.
                long sessionValue = control.s();
                FutureForwarding.forward(com.google.crypto.tink.internal.x_2.g(
                        new androidx.camera.camera2.internal.SessionUpdateIdResolver(control, sessionValue)), completer);
                return;
            case 4:
                w0_2 captureCallback = (w0_2) receiver;
                TotalCaptureResult result = (TotalCaptureResult) argument;
                int captureConstant = w0_2.d;
                captureCallback.getClass();
                // Listeners whose a(result) returns true are gathered in a separate set and
                // removed after the loop. Removing them from pendingListeners while iterating it
                // would throw ConcurrentModificationException for the standard Set
                // implementations.
                HashSet completedListeners = new HashSet<>();
                Set pendingListeners = (Set) captureCallback.b;
                for (androidx.camera.camera2.internal.m_2 listener : (Set<androidx.camera.camera2.internal.m_2>) pendingListeners) {
                    if (listener.a(result)) {
                        completedListeners.add(listener);
                    }
                }
                if (!completedListeners.isEmpty()) {
                    pendingListeners.removeAll(completedListeners);
                }
                return;
            case 5:
                androidx.camera.camera2.internal.f0_2 camera = (androidx.camera.camera2.internal.f0_2) receiver;
                ResultHolder availability = (ResultHolder) argument;
                b2_2 session = camera.s0;
                // Without a session the answer is FALSE and camera.c is not consulted; otherwise
                // the holder gets whatever c.f returns for y(session).
                if (session == null) {
                    availability.set(Boolean.FALSE);
                    return;
                } else {
                    availability.set(camera.c.f(androidx.camera.camera2.internal.f0_2.y(session)));
                    return;
                }
            case 6:
                androidx.camera.camera2.internal.f0_2 cameraImpl = (androidx.camera.camera2.internal.f0_2) receiver;
                String useCaseId = (String) argument;
                cameraImpl.getClass();
                // The use case is logged before c.g is given its id, and N() runs only after that
                // call.
                cameraImpl.u("Use case " + useCaseId + " INACTIVE", null);
                cameraImpl.c.g(useCaseId);
                cameraImpl.N();
                return;
            case 7:
                ((u1_2) receiver).a((x1_2) argument, SessionConfig$SessionError.SESSION_ERROR_SURFACE_NEEDS_RESET);
                return;
            case 8:
                Surface surface = (Surface) receiver;
                SurfaceTexture surfaceTexture = (SurfaceTexture) argument;
                // Both objects passed together are released here, the Surface before the
                // SurfaceTexture.
                surface.release();
                surfaceTexture.release();
                return;
            case 9:
                androidx.camera.camera2.internal.n_2 observedControl = (androidx.camera.camera2.internal.n_2) receiver;
                o0 observer = (o0) argument;
                ((Set) observedControl.b.b).remove(observer);
                return;
            case 10:
                ((v1_2) receiver).b((ResultHolder) argument);
                return;
            case 12:
                androidx.camera.core.d_2.a((androidx.camera.core.d_2) receiver, (androidx.camera.core.impl.w0_2) argument);
                return;
            case 13:
                n1_2 first = (n1_2) receiver;
                n1_2 second = (n1_2) argument;
                androidx.camera.core.g0_2 coreDefaults = androidx.camera.core.i0_2.u;
                first.a();
                // first is always called; second is optional and skipped when null.
                if (second != null) {
                    second.a();
                }
                return;
            case 14:
                d1_2.b((d1_2) receiver, (androidx.camera.core.impl.w0_2) argument);
                return;
            case 16:
                h1_2 surfaceProvider = (h1_2) receiver;
                z1_2 providedRequest = (z1_2) argument;
                g1_2 previewDefaults = i1_2.v;
                surfaceProvider.a(providedRequest);
                return;
            case 17:
                ai.onnxruntime.SharedHelpers.failCastUnlessNull(receiver);
                throw null;
            case 20:
                ai.onnxruntime.SharedHelpers.failCastUnlessNull(receiver);
                throw null;
            case 21:
                ListenerRegistry registry = (ListenerRegistry) receiver;
                ai.onnxruntime.SharedHelpers.failCastUnlessNull(argument);
                registry.listeners.remove((Object) null);
                return;
            case 22:
                m0_2 deferrableSurface = (m0_2) receiver;
                String stackTrace = (String) argument;
                Size defaultSize = m0_2.k;
                deferrableSurface.getClass();
                try {
                    // If e.get() returns normally, the static counter n is decremented, and its
                    // new value is passed to f along with m.get() and the termination message.
                    deferrableSurface.e.get();
                    deferrableSurface.f(m0_2.n.decrementAndGet(), m0_2.m.get(), "Surface terminated");
                    return;
                } catch (Exception e) {
                    // On any exception, the surface and the stack trace passed in as the argument
                    // are logged. An IllegalArgumentException wrapping the cause is then built
                    // while holding the surface's lock a, so the closed flag c and use count b in
                    // its message are read together.
                    com.google.crypto.tink.internal.x_2.d("DeferrableSurface", "Unexpected surface termination for " + deferrableSurface + "\nStack Trace:\n" + stackTrace);
                    synchronized (deferrableSurface.a) {
                        throw new IllegalArgumentException(String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", new Object[]{deferrableSurface, Boolean.valueOf(deferrableSurface.c), Integer.valueOf(deferrableSurface.b)}), e);
                    }
                }
            case 23:
                ((androidx.lifecycle.b0_2) ((LiveDataHolder) receiver).liveData).g((z0_2) argument);
                return;
            case 24:
                z0_2 observable = (z0_2) receiver;
                a1_2 observerWrapper = (a1_2) argument;
                // Only when the observable's c flag is set is the wrapper's observer a passed to
                // h.b; otherwise the task does nothing.
                if (observable.c.get()) {
                    observerWrapper.getClass();
                    observable.h.b(observerWrapper.a);
                }
                return;
            case 25:
                GlFrameRenderer frameRenderer = (GlFrameRenderer) receiver;
                p1_2 surfaceOutput = (p1_2) argument;
                androidx.camera.core.impl.utils.executor.d_2 executor = frameRenderer.executor;
                SurfaceCloseCallback closeCallback = new SurfaceCloseCallback(1, frameRenderer, surfaceOutput);
                ManagedOutputSurface outputSurface = (ManagedOutputSurface) surfaceOutput;
                boolean closeRequested;
                // The executor and listener are installed and closeRequested is read in one block
                // under the surface lock. This means no other code holding that lock can set the
                // flag between the read and the install.
                synchronized (outputSurface.lock) {
                    outputSurface.closeExecutor = executor;
                    outputSurface.closeListener = closeCallback;
                    closeRequested = outputSurface.closeRequested;
                }
                // A close that was requested before the listener was set is delivered now.
                if (closeRequested) {
                    outputSurface.dispatchClose();
                }
                Surface outSurface = outputSurface.surface;
                // The raw surface is registered with the GL renderer, then stored in
                // outputSurfaces under its managed wrapper; a repeated wrapper replaces its
                // earlier entry.
                frameRenderer.renderer.registerOutputSurface(outSurface);
                frameRenderer.outputSurfaces.put(outputSurface, outSurface);
                return;
            case 26:
                GlFrameRenderer inputRenderer = (GlFrameRenderer) receiver;
                z1_2 surfaceRequest = (z1_2) argument;
                // The input surface count rises first, before the GlChecks calls on the renderer's
                // initialized flag and GL thread and before any texture is created.
                inputRenderer.inputSurfaceCount++;
                GlRenderer glRenderer = inputRenderer.renderer;
                GlChecks.checkFlag(glRenderer.initialized, true);
                GlChecks.checkThread(glRenderer.glThread);
                int textureId = glRenderer.externalTextureId;
                // The texture is built on the renderer's external texture id. Its default buffer
                // size comes from surfaceRequest.b, so a producer that sets no size gets buffers
                // of those dimensions.
                SurfaceTexture inputTexture = new SurfaceTexture(textureId);
                inputTexture.setDefaultBufferSize(surfaceRequest.b.getWidth(), surfaceRequest.b.getHeight());
                Surface inputSurface = new Surface(inputTexture);
                androidx.camera.core.impl.utils.executor.d_2 inputExecutor = inputRenderer.executor;
                androidx.camera.camera2.internal.t_2 transformationListener = new androidx.camera.camera2.internal.t_2(5, inputRenderer, surfaceRequest);
                androidx.camera.core.l_2 transformationInfo;
                // Under surfaceRequest.a, the listener and executor are stored and any
                // transformation info already in l is read. If some was there, it is delivered
                // right away on the same executor, since it arrived before a listener existed.
                synchronized (surfaceRequest.a) {
                    surfaceRequest.m = transformationListener;
                    surfaceRequest.n = inputExecutor;
                    transformationInfo = surfaceRequest.l;
                }
                if (transformationInfo != null) {
                    inputExecutor.execute(new s1_2(transformationListener, transformationInfo, 1));
                }
                // The request receives the new input surface along with a releaser holding
                // renderer, request, texture and surface. The frame-available listener is attached
                // afterwards, with its callbacks posted to frameHandler's thread.
                surfaceRequest.a(inputSurface, inputExecutor, new InputSurfaceReleaser(inputRenderer, surfaceRequest, inputTexture, inputSurface));
                inputTexture.setOnFrameAvailableListener(inputRenderer, inputRenderer.frameHandler);
                return;
            case 27:
                ((GlFrameRenderer) receiver).pendingRequests.add((PendingRequest) argument);
                return;
            case 28:
                ManagedOutputSurface closingSurface = (ManagedOutputSurface) receiver;
                AtomicReference consumerReference = (AtomicReference) argument;
                closingSurface.getClass();
                ((ValueConsumer) consumerReference.get()).accept(new androidx.camera.core.j_2(closingSurface));
                return;
            default:
                // Same wiring as task 25, but for an EffectSurfaceRenderer and with close callback
                // kind 2 instead of 1. Task numbers 11, 15, 18 and 19, negative numbers and
                // anything above 28 also land here, and then need receiver and argument of these
                // types.
                EffectSurfaceRenderer effectRenderer = (EffectSurfaceRenderer) receiver;
                p1_2 effectOutput = (p1_2) argument;
                androidx.camera.core.impl.utils.executor.d_2 effectExecutor = effectRenderer.executor;
                SurfaceCloseCallback effectCloseCallback = new SurfaceCloseCallback(2, effectRenderer, effectOutput);
                ManagedOutputSurface effectSurface = (ManagedOutputSurface) effectOutput;
                boolean effectCloseRequested;
                synchronized (effectSurface.lock) {
                    effectSurface.closeExecutor = effectExecutor;
                    effectSurface.closeListener = effectCloseCallback;
                    effectCloseRequested = effectSurface.closeRequested;
                }
                if (effectCloseRequested) {
                    effectSurface.dispatchClose();
                }
                Surface effectOutSurface = effectSurface.surface;
                effectRenderer.renderer.registerOutputSurface(effectOutSurface);
                effectRenderer.outputSurfaces.put(effectSurface, effectOutSurface);
                return;
        }
    }
}
