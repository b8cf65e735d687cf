// Part of the stand-in for the phone's cameras (see CameraStandIn): the CameraX configuration that
// puts the stand-in cameras in place of the Camera2 ones.
package standin.camera;

import android.util.Size;

import androidx.camera.core.CameraIdentifier;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.impl.AttachedSurfaceInfo;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.StreamUseCase;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.core.concurrent.CameraCoordinator;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Part of the camera stand-in (see CameraStandIn): the CameraX configuration that puts the two
 * stand-in cameras in place of the Camera2 ones. Every stream gets the first size the camera
 * offers; ImageAnalysis reads its frames from StandInImageReader.
 */
public final class StandInCameraConfig implements CameraXConfig.Provider {
    private static final String BACK = "0";
    private static final String FRONT = "1";

    @Override
    public CameraXConfig getCameraXConfig() {
        return new CameraXConfig.Builder()
                .setCameraFactoryProvider((context, threadConfig, limiter, retryTimeout, config, calculator) -> new Factory())
                .setDeviceSurfaceManagerProvider((context, cameraManager, ids) -> new SurfaceManager())
                .setUseCaseConfigFactoryProvider(context -> new UseCaseDefaults())
                .build();
    }

    private static final class Factory implements CameraFactory {
        private final Map<String, CameraInternal> cameras = new HashMap<>();
        private final Coordinator coordinator = new Coordinator();

        Factory() {
            cameras.put(BACK, new StandInCamera(BACK, true));
            cameras.put(FRONT, new StandInCamera(FRONT, false));
        }

        @Override
        public CameraInternal getCamera(String cameraId) {
            CameraInternal camera = cameras.get(cameraId);
            if (camera == null) throw new IllegalArgumentException("Unknown camera: " + cameraId);
            return camera;
        }

        @Override
        public Set<String> getAvailableCameraIds() {
            return new LinkedHashSet<>(Arrays.asList(BACK, FRONT));
        }

        @Override
        public CameraCoordinator getCameraCoordinator() {
            return coordinator;
        }

        @Override
        public Object getCameraManager() {
            // Null in this stub, where Camera2's camera factory returns its camera manager.
            return null;
        }

        @Override
        public Observable<List<CameraIdentifier>> getCameraPresenceSource() {
            List<CameraIdentifier> ids = new ArrayList<>();
            for (String id : getAvailableCameraIds()) ids.add(CameraIdentifier.create(id));
            return new Observable<List<CameraIdentifier>>() {
                @Override
                public ListenableFuture<List<CameraIdentifier>> fetchData() {
                    return Futures.immediateFuture(ids);
                }

                @Override
                public void addObserver(Executor executor, Observer<? super List<CameraIdentifier>> observer) {
                    // An observer gets the fixed id list once and never again, unlike a real
                    // presence source, which calls its observers whenever cameras come or go.
                    executor.execute(() -> observer.onNewData(ids));
                }

                @Override
                public void removeObserver(Observer<? super List<CameraIdentifier>> observer) {
                }
            };
        }

        @Override
        public void onCameraIdsUpdated(List<String> cameraIds) {
        }
    }

    /** Two cameras that are never used at the same time. */
    private static final class Coordinator implements CameraCoordinator {
        private List<CameraInfo> active = new ArrayList<>();
        private int mode = CAMERA_OPERATING_MODE_UNSPECIFIED;
        private final List<ConcurrentCameraModeListener> listeners = new ArrayList<>();

        @Override
        public List<List<CameraSelector>> getConcurrentCameraSelectors() {
            // No pairs of cameras that can run together, unlike Camera2's coordinator on a device
            // that has such pairs.
            return new ArrayList<>();
        }

        @Override
        public List<CameraInfo> getActiveConcurrentCameraInfos() {
            return active;
        }

        @Override
        public void setActiveConcurrentCameraInfos(List<CameraInfo> cameraInfos) {
            active = new ArrayList<>(cameraInfos);
        }

        @Override
        public String getPairedConcurrentCameraId(String cameraId) {
            return null;
        }

        @Override
        public int getCameraOperatingMode() {
            return mode;
        }

        @Override
        public void setCameraOperatingMode(int cameraOperatingMode) {
            int previous = mode;
            mode = cameraOperatingMode;
            for (ConcurrentCameraModeListener l : listeners) l.onCameraOperatingModeUpdated(previous, mode);
        }

        @Override
        public void addListener(ConcurrentCameraModeListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(ConcurrentCameraModeListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void shutdown() {
            listeners.clear();
            active.clear();
        }

        @Override
        public void onCamerasUpdated(List<String> cameraIds) {
        }
    }

    /** Every stream is possible and gets the first (largest) size its use case accepts. */
    private static final class SurfaceManager implements CameraDeviceSurfaceManager {
        @Override
        public SurfaceConfig transformSurfaceConfig(int cameraMode, String cameraId, int imageFormat,
                                                    Size size, StreamUseCase streamUseCase) {
            // Every surface counts as preview-sized whatever its size, so no stream combination is
            // refused; Camera2 sizes it against the camera's own outputs.
            return SurfaceConfig.create(SurfaceConfig.getConfigType(imageFormat), SurfaceConfig.ConfigSize.PREVIEW);
        }

        @Override
        public SurfaceStreamSpecQueryResult getSuggestedStreamSpecs(int cameraMode, String cameraId,
                List<AttachedSurfaceInfo> existingSurfaces, Map<UseCaseConfig<?>, List<Size>> newUseCaseConfigs,
                boolean isPreviewStabilizationOn, boolean hasVideoCapture, boolean isFeatureComboInvocation,
                boolean findMaxSupportedFrameRate) {
            Map<UseCaseConfig<?>, StreamSpec> specs = new HashMap<>();
            for (Map.Entry<UseCaseConfig<?>, List<Size>> e : newUseCaseConfigs.entrySet()) {
                // There is no check against supported combinations, unlike Camera2. A list of
                // 1920x1080 then 640x480 gives 1920x1080, and an empty list gives
                // StandInCamera.SIZES[0].
                Size size = e.getValue().isEmpty() ? StandInCamera.SIZES[0] : e.getValue().get(0);
                specs.put(e.getKey(), StreamSpec.builder(size).build());
            }
            Map<AttachedSurfaceInfo, StreamSpec> attached = new HashMap<>();
            for (AttachedSurfaceInfo info : existingSurfaces) {
                attached.put(info, StreamSpec.builder(info.getSize()).build());
            }
            return new SurfaceStreamSpecQueryResult(specs, attached, 30);
        }

        @Override
        public void onCamerasUpdated(List<String> cameraIds) {
        }
    }

    /**
     * Defaults that every use case needs from the camera implementation; ImageAnalysis also gets
     * StandInImageReader as its image source.
     */
    private static final class UseCaseDefaults implements UseCaseConfigFactory {
        @Override
        public Config getConfig(CaptureType captureType, int captureMode) {
            MutableOptionsBundle options = MutableOptionsBundle.create();
            // Both unpackers do nothing, so no use-case option reaches the session or capture
            // requests, whereas Camera2's unpackers copy such options in.
            options.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER,
                    (SessionConfig.OptionUnpacker) (resolution, config, builder) -> { });
            options.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER,
                    (CaptureConfig.OptionUnpacker) (config, builder) -> { });
            if (captureType == CaptureType.IMAGE_ANALYSIS) {
                options.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER,
                        (width, height, format, queueDepth, usage) ->
                                new StandInImageReader(width, height, format, queueDepth));
            }
            return OptionsBundle.from(options);
        }
    }
}
