// Part of the stand-in for the phone's cameras (see CameraStandIn): one camera as CameraX sees it.
package standin.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.EncoderProfilesProvider;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.Quirks;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.Timebase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.core.internal.ImmutableZoomState;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Part of the camera stand-in (see CameraStandIn): one camera as CameraX sees it. Camera "0" looks
 * back and has a torch, camera "1" looks front; neither has zoom, focus or exposure controls. The
 * picture reaches ImageAnalysis through StandInImageReader, which offers frames only while a use
 * case taking them through its surface is attached (CameraX detaches them while the screen is
 * stopped); opening and closing only keep the state CameraX asks for.
 */
final class StandInCamera implements CameraInternal {
    static final Size[] SIZES = {new Size(1280, 960), new Size(640, 480)};
    private static final Set<UseCase> attached = Collections.synchronizedSet(new HashSet<>());

    private final String id;
    private final boolean back;
    private final LiveDataObservable<State> state = new LiveDataObservable<>();
    private final Info info = new Info();
    private final Control control = new Control();

    StandInCamera(String id, boolean back) {
        this.id = id;
        this.back = back;
        state.postValue(State.CLOSED);
    }

    /**
     * Opening only posts OPEN to both state holders; unlike CameraX's Camera2 implementation, no
     * device is opened and no capture session is made.
     */
    @Override
    public void open() {
        state.postValue(State.OPEN);
        info.cameraState.postValue(CameraState.create(CameraState.Type.OPEN));
    }

    @Override
    public void close() {
        state.postValue(State.CLOSED);
        info.cameraState.postValue(CameraState.create(CameraState.Type.CLOSED));
        if (back) control.enableTorch(false);
    }

    @Override
    public ListenableFuture<Void> release() {
        close();
        return Futures.immediateFuture(null);
    }

    @Override
    public Observable<State> getCameraState() {
        return state;
    }

    /**
     * Attaching only records the use cases in one set shared by both cameras, which streamsTo
     * reads; CameraX's Camera2 implementation instead builds a capture session for them.
     */
    @Override
    public void attachUseCases(Collection<UseCase> useCases) {
        attached.addAll(useCases);
    }

    @Override
    public void detachUseCases(Collection<UseCase> useCases) {
        attached.removeAll(useCases);
    }

    /** Whether a use case attached to a camera takes frames through this surface. */
    static boolean streamsTo(Surface surface) {
        synchronized (attached) {
            for (UseCase useCase : attached) {
                for (DeferrableSurface s : useCase.getSessionConfig().getSurfaces()) {
                    try {
                        if (!s.isClosed() && Futures.getDone(s.getSurface()) == surface) return true;
                    } catch (ExecutionException | IllegalStateException closedOrPending) {
                        // Such a surface takes no frames.
                    }
                }
            }
        }
        return false;
    }

    @Override
    public CameraControlInternal getCameraControlInternal() {
        return control;
    }

    @Override
    public CameraInfoInternal getCameraInfoInternal() {
        return info;
    }

    /**
     * This callback and the three after it do nothing here, whereas CameraX's Camera2
     * implementation updates its capture session on each.
     */
    @Override
    public void onUseCaseActive(UseCase useCase) {
    }

    @Override
    public void onUseCaseInactive(UseCase useCase) {
    }

    @Override
    public void onUseCaseUpdated(UseCase useCase) {
    }

    @Override
    public void onUseCaseReset(UseCase useCase) {
    }

    private final class Info implements CameraInfoInternal {
        final MutableLiveData<Integer> torch = new MutableLiveData<>(TorchState.OFF);
        final MutableLiveData<CameraState> cameraState =
                new MutableLiveData<>(CameraState.create(CameraState.Type.CLOSED));
        final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(ImmutableZoomState.create(1f, 1f, 1f, 0f));

        @Override
        public int getLensFacing() {
            return back ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;
        }

        @Override
        public String getCameraId() {
            return id;
        }

        /**
         * Null here, where CameraX's Camera2 implementation returns the device's
         * CameraCharacteristics.
         */
        @Override
        public Object getCameraCharacteristics() {
            return null;
        }

        @Override
        public Object getPhysicalCameraCharacteristics(String physicalCameraId) {
            return null;
        }

        /**
         * The callback is dropped and never called, unlike Camera2's, which calls it for captures
         * of the session.
         */
        @Override
        public void addSessionCaptureCallback(Executor executor, CameraCaptureCallback callback) {
        }

        @Override
        public void removeSessionCaptureCallback(CameraCaptureCallback callback) {
        }

        @Override
        public Quirks getCameraQuirks() {
            return new Quirks(new ArrayList<>());
        }

        @Override
        public EncoderProfilesProvider getEncoderProfilesProvider() {
            return EncoderProfilesProvider.EMPTY;
        }

        @Override
        public Timebase getTimebase() {
            return Timebase.UPTIME;
        }

        @Override
        public Set<Integer> getSupportedOutputFormats() {
            return new HashSet<>(Arrays.asList(ImageFormat.YUV_420_888, ImageFormat.JPEG, ImageFormat.PRIVATE));
        }

        /**
         * The format is ignored: every format gets the same two sizes.
         */
        @Override
        public List<Size> getSupportedResolutions(int format) {
            return Arrays.asList(SIZES);
        }

        @Override
        public List<Size> getSupportedHighResolutions(int format) {
            return Collections.emptyList();
        }

        @Override
        public Set<DynamicRange> getSupportedDynamicRanges() {
            return Collections.singleton(DynamicRange.SDR);
        }

        @Override
        public boolean isHighSpeedSupported() {
            return false;
        }

        @Override
        public Set<Range<Integer>> getSupportedHighSpeedFrameRateRanges() {
            return Collections.emptySet();
        }

        @Override
        public Set<Range<Integer>> getSupportedHighSpeedFrameRateRangesFor(Size size) {
            return Collections.emptySet();
        }

        @Override
        public List<Size> getSupportedHighSpeedResolutions() {
            return Collections.emptyList();
        }

        @Override
        public List<Size> getSupportedHighSpeedResolutionsFor(Range<Integer> fpsRange) {
            return Collections.emptyList();
        }

        @Override
        public Rect getSensorRect() {
            return new Rect(0, 0, SIZES[0].getWidth(), SIZES[0].getHeight());
        }

        @Override
        public boolean isPreviewStabilizationSupported() {
            return false;
        }

        @Override
        public boolean isVideoStabilizationSupported() {
            return false;
        }

        /** The picture is upright as given, so nothing needs turning. */
        @Override
        public int getSensorRotationDegrees() {
            return 0;
        }

        @Override
        public int getSensorRotationDegrees(int relativeRotation) {
            return 0;
        }

        @Override
        public boolean hasFlashUnit() {
            return back;
        }

        @Override
        public LiveData<Integer> getTorchState() {
            return torch;
        }

        @Override
        public LiveData<ZoomState> getZoomState() {
            return zoom;
        }

        @Override
        public ExposureState getExposureState() {
            return new ExposureState() {
                @Override
                public int getExposureCompensationIndex() {
                    return 0;
                }

                @Override
                public Range<Integer> getExposureCompensationRange() {
                    return new Range<>(0, 0);
                }

                @Override
                public Rational getExposureCompensationStep() {
                    return Rational.ZERO;
                }

                @Override
                public boolean isExposureCompensationSupported() {
                    return false;
                }
            };
        }

        @Override
        public LiveData<CameraState> getCameraState() {
            return cameraState;
        }

        @Override
        public String getImplementationType() {
            return "StandIn";
        }
    }

    /** Only the torch does anything; the rest answers as a camera without those controls. */
    private final class Control implements CameraControlInternal {
        private final CameraControlInternal none = CameraControlInternal.DEFAULT_EMPTY_INSTANCE;

        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            if (!back) {
                return Futures.immediateFailedFuture(new IllegalStateException("No flash unit"));
            }
            CameraStandIn.setTorch(torch);
            info.torch.postValue(torch ? TorchState.ON : TorchState.OFF);
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
            return none.startFocusAndMetering(action);
        }

        @Override
        public ListenableFuture<Void> cancelFocusAndMetering() {
            return none.cancelFocusAndMetering();
        }

        @Override
        public ListenableFuture<Void> setZoomRatio(float ratio) {
            return none.setZoomRatio(ratio);
        }

        @Override
        public ListenableFuture<Void> setLinearZoom(float linearZoom) {
            return none.setLinearZoom(linearZoom);
        }

        @Override
        public ListenableFuture<Integer> setExposureCompensationIndex(int value) {
            return none.setExposureCompensationIndex(value);
        }

        @Override
        public int getFlashMode() {
            return none.getFlashMode();
        }

        /**
         * The mode is dropped, so getFlashMode keeps giving the empty control's answer rather than
         * the mode last set, unlike Camera2's control.
         */
        @Override
        public void setFlashMode(int flashMode) {
        }

        @Override
        public void addZslConfig(SessionConfig.Builder sessionConfigBuilder) {
        }

        @Override
        public void clearZslConfig() {
        }

        /**
         * The argument is ignored; isZslDisabledByByUserCaseConfig answers true whatever was set.
         */
        @Override
        public void setZslDisabledByUserCaseConfig(boolean disabled) {
        }

        @Override
        public boolean isZslDisabledByByUserCaseConfig() {
            return true;
        }

        @Override
        public ListenableFuture<List<Void>> submitStillCaptureRequests(List<CaptureConfig> captureConfigs,
                                                                        int captureMode, int flashType) {
            return none.submitStillCaptureRequests(captureConfigs, captureMode, flashType);
        }

        @Override
        public SessionConfig getSessionConfig() {
            return none.getSessionConfig();
        }

        @Override
        public void addInteropConfig(Config config) {
        }

        @Override
        public void clearInteropConfig() {
        }

        @Override
        public Config getInteropConfig() {
            return none.getInteropConfig();
        }
    }
}
