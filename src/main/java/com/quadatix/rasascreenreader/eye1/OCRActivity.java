/*
 * Runs a camera screen that samples CameraX frames, turns each into an upright Bitmap, beeps when
 * picture quality changes, and in object mode runs the detector at most once every 3000 ms, then
 * shows and speaks the result. On startup the detector is built, permissions are checked, and the
 * camera provider future's listener (OCRActivityTask, selector 0) binds preview, analysis and
 * capture. VisionAnalyzer runs on one background thread and detection callbacks are posted to the
 * main thread. The isProcessing gate is shared by both threads, and every path that takes it must
 * clear it and close the frame. OCRClickListener drives the camera switch and the mode switch.
 */
package com.quadatix.rasascreenreader.eye1;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.eye1.face.FaceAnalyzer;
import com.quadatix.rasascreenreader.eye1.face.FaceEnrollActivity;
import com.quadatix.rasascreenreader.eye1.objectdetection.DetectedObject;
import com.quadatix.rasascreenreader.eye1.objectdetection.yoloDetector;
import com.quadatix.rasascreenreader.eye1.settings.EyeSettings;
import com.quadatix.rasascreenreader.eye1.settings.EyeSettingsDialog;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.ImageQualityEstimator;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.QualityBeepPlayer;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * =============================================================================
 * OCRActivity - شاشة الكاميرا (Object Detection Mode)
 * =============================================================================
 */
public class OCRActivity extends AppCompatActivity {

    // ============================================================================
    // ثوابت
    // ============================================================================

    private static final String TAG = "OCRActivity";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results under any
     * other code are ignored there.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 101;
    /**
     * Minimum gap between two detection starts. VisionAnalyzer already drops frames closer than
     * 500 ms, so this gate lets through at most one of them per 3000 ms, for example at 0, 3000
     * and 6000 ms.
     */
    private static final long UPDATE_INTERVAL_MS = 3000;

    // ============================================================================
    // مكونات الواجهة
    // ============================================================================

    private PreviewView previewView;
    /**
     * Holds the spoken result text or a status message.
     */
    private TextView tvResult;
    /**
     * Despite its name, this view receives the object count (the count string plus
     * objects.size()), not a confidence value.
     */
    private TextView tvConfidence;

    // أزرار الواجهة السفلية
    private ImageButton btnToggleCamera;
    private ImageButton btnSwitchMode;

    // ============================================================================
    // CameraX
    // ============================================================================

    private ProcessCameraProvider cameraProvider;

    /**
     * Set by bindCameraUseCases and cleared by restartCamera; toggleFlash treats null as camera
     * not ready.
     */
    private Camera camera;

    /**
     * Created in initCamera; startCamera and bindCameraUseCases both read it, so initCamera must
     * run first.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    /**
     * Compared by identity in toggleCameraFacing, which holds because only the two DEFAULT
     * constants are ever assigned.
     */
    private CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
    /**
     * Bound together with the preview and analysis use cases in bindCameraUseCases.
     */
    private ImageCapture imageCapture;
    /**
     * A single thread runs VisionAnalyzer.analyze, so frames are analyzed one at a time and the
     * analyzer's plain fields need no locking.
     */
    private ExecutorService cameraExecutor;
    /**
     * Stops startCamera from binding twice; set only after a successful bind and cleared by
     * restartCamera and onDestroy.
     */
    private boolean isCameraStarted = false;

    // ============================================================================
    // الكاشفات
    // ============================================================================

    private yoloDetector ObjectDetector;

    // ✅ المعالج المشترك
    private FaceAnalyzer faceAnalyzer;

    // ============================================================================
    // الحالة
    // ============================================================================

    private final AtomicBoolean isProcessing = new AtomicBoolean(false);
    /**
     * Carries detection results and status messages to the main thread, where views may be
     * touched; onDestroy drops anything still queued.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Any value other than "ocr" takes the detection path in analyze; "ocr" stops after the
     * quality beep.
     */
    private String currentMode = "object";
    /**
     * The torch state last requested successfully; restartCamera resets it to false.
     */
    private boolean gIS_FlashOn = false;

    // ============================================================================
    // QualityBeepPlayer
    // ============================================================================

    private QualityBeepPlayer beepPlayer;
    /**
     * Starts as null, so the first estimated quality counts as a change and beeps.
     */
    private ImageQualityEstimator.Quality lastQuality = null;
    /**
     * Starting at 0 lets the first quality change beep at once.
     */
    private long lastBeepTime = 0;
    /**
     * A new quality seen 1000 ms after the last beep is not played and lastQuality keeps its old
     * value, so a later frame at 1500 ms or more that still shows it beeps then.
     */
    private static final long BEEP_INTERVAL_MS = 1500;
    /**
     * Start time of the last detection attempt, read by runObjectDetection's 3000 ms gate; it also
     * advances when the detector is missing.
     */
    private long lastUpdateTime = 0;

    // ============================================================================
    // Lifecycle Methods
    // ============================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_full);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend outside the screen bounds, so the preview
        // can fill the display.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        // ✅ تهيئة BeepPlayer
        beepPlayer = new QualityBeepPlayer();

        // تهيئة العناصر
        initViews();
        // The detector is built before the camera starts. If building fails, ObjectDetector stays
        // null and frames take the not-ready path instead of detecting.
        initObjectDetector();

        // التحقق من الصلاحيات
        if (allPermissionsGranted()) {
            // initCamera must come first, because startCamera reads the provider future and
            // bindCameraUseCases uses the executor it creates.
            initCamera();
            startCamera();
        } else {
            // Without the permissions, the camera is started later from
            // onRequestPermissionsResult.
            requestPermissions();
        }
    }

    @Override
    public void onDestroy() {
        // Unbinding first stops new frames from reaching the analyzer.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        isCameraStarted = false;
        // With the gate forced to true, analyze's compareAndSet fails, so any frame still
        // delivered is closed at once instead of processed.
        isProcessing.set(true);
        // Drops queued result and not-ready tasks so none of them touches the views after
        // teardown.
        mainHandler.removeCallbacksAndMessages(null);

        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
            try {
                // Waits up to 2 seconds for an analyze call in progress to end before the
                // detectors it uses are closed below; if the wait is interrupted, shutdownNow
                // interrupts the worker.
                cameraExecutor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                cameraExecutor.shutdownNow();
            }
        }

        // The field is nulled after close so that runObjectDetection's null checks see it as gone.
        if (ObjectDetector != null) {
            ObjectDetector.close();
            ObjectDetector = null;
        }

        if (faceAnalyzer != null) {
            faceAnalyzer.close();
            faceAnalyzer = null;
        }

        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // An empty result array, as when the request is cancelled, counts as denied.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            // Starts the camera in the same order as onCreate; on denial the screen closes, since
            // it cannot work without the camera.
            if (allGranted) {
                initCamera();
                startCamera();
            } else {
                Toast.makeText(this, PublicVals.getString(R.string.OCRActivity_camera_permission_required), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    // ============================================================================
    // جسور المستمعين
    // ============================================================================

    public static void onSwitchModeClick(OCRActivity activity, View view) {
        // These static bridges let OCRClickListener and OCRActivityTask reach this activity's
        // private methods; each one only forwards the call.
        activity.toggleScanMode(view);
    }

    public static void onCameraToggleClick(OCRActivity activity, View view) {
        activity.toggleCameraFacing(view);
    }

    public static void showDetectorNotReady(OCRActivity activity) {
        activity.notifyDetectorNotReady();
    }

    public static void runStartCamera(OCRActivity activity) {
        activity.bindCameraUseCases();
    }

    // ============================================================================
    // Private Methods
    // ============================================================================

    // ============================================================================
    // تهيئة الواجهة
    // ============================================================================

    /**
     * تهيئة عناصر الواجهة وربط أزرار التبديل
     */
    private void initViews() {
        previewView = (PreviewView) findViewById(R.id.previewView);
        tvResult = (TextView) findViewById(R.id.tvResult);
        tvConfidence = (TextView) findViewById(R.id.tvConfidence);

        // أزرار الواجهة السفلية:
        btnToggleCamera = (ImageButton) findViewById(R.id.btnToggleCamera);
        btnSwitchMode = (ImageButton) findViewById(R.id.btnSwitchMode);

        // Selector 0 means camera switch and 1 means mode switch, matching the switch in
        // OCRClickListener.
        btnToggleCamera.setOnClickListener(new OCRClickListener(this, 0));
        btnSwitchMode.setOnClickListener(new OCRClickListener(this, 1));
    }

// ============================================================================
// دوال معالجة النقرات - تُستدعى من XML عبر android:onClick
// ============================================================================

    /** إغلاق النشاط مع تأثير انتقال */
    public void OCRActivity_onClickClose(View view) {
        finish();
        // Called right after finish, this sets the fade pair used for the closing transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** فتح صفحة تسجيل الوجه */
    public void OCRActivity_onClickbtnFaceEnroll(View view) {
        startActivity(new Intent(this, FaceEnrollActivity.class));
    }

    /** فتح نافذة الإعدادات */
    public void OCRActivity_onClickbtnSettings(View view) {
        EyeSettingsDialog.show(this);
    }

    /**
     * تبديل حالة الفلاش (ON/OFF)
     */
    public void OCRActivity_onClickbtnToggleFlash(View view) {
        // Computes the wanted state but commits it only when toggleFlash reports success, so after
        // a failure the next press asks for the same state again.
        boolean new_gIS_FlashOn = !gIS_FlashOn;
        boolean _toggleFlash = toggleFlash(new_gIS_FlashOn); // ✅ _toggleFlash: True if the flash was toggled successfully
        // ✅ تحديث المتغير العام فقط إذا نجح
        if (_toggleFlash) {
            gIS_FlashOn = new_gIS_FlashOn;
        }
    }

    /**
     * تحقق من جميع الصلاحيات المطلوبة
     *
     * @return true إذا تم منح جميع الصلاحيات
     */
    private boolean allPermissionsGranted() {
        // Returns false at the first permission not yet granted.
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * الحصول على قائمة الصلاحيات المطلوبة
     *
     * @return مصفوفة بأسماء الصلاحيات
     */
    private String[] getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        // The camera permission is always requested. Below Android 13 (TIRAMISU) the external
        // storage read and write permissions are added; from 13 on, READ_MEDIA_IMAGES is added
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        }
        return permissions.toArray(new String[0]);
    }

    /**
     * تهيئة CameraX والحصول على مزوّد الكاميرا بشكل غير متزامن
     */
    private void initCamera() {
        // A new single-thread executor is created on each call; onDestroy shuts it down.
        cameraExecutor = Executors.newSingleThreadExecutor();
        // The provider is not ready yet; it is read from this future only in bindCameraUseCases,
        // once the listener fires.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
    }

    private void initObjectDetector() {
        try {
            // ✅ تهيئة EyeSettings قبل إنشاء الكاشف
            EyeSettings.init(getApplicationContext());

            // The same FaceAnalyzer is handed to the detector and also kept here so that onDestroy
            // can close it.
            faceAnalyzer = new FaceAnalyzer();

            ObjectDetector = new yoloDetector(
                    "6909D.GTA",
                    "D46E4.GTA",
                    faceAnalyzer
            );
        } catch (Exception e) {
            // On any failure ObjectDetector stays null, so analysis later reports the detector as
            // not ready instead of crashing.
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Detector init error: "), TAG);
            Utils.ShowMessagePopup(PublicVals.getString(R.string.OCRActivity_detector_init_failed), true);
        }
    }

    // ============================================================================
// دوال الفلاش
// ============================================================================

    /**
     * ✅ تغيير حالة الفلاش (ON/OFF)
     *
     * @param enable true: تشغيل، false: إيقاف
     * @return true إذا نجحت العملية
     */
    private boolean toggleFlash(boolean enable) {
        // A null camera means no bind has succeeded yet, or restartCamera has cleared it.
        if (camera == null) {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.OCRActivity_camera_not_ready), true);
            return false;
        }

        try {
            // The flash check is made on the currently bound camera, so switching cameras can
            // change the answer.
            if (!camera.getCameraInfo().hasFlashUnit()) {
                Utils.ShowMessagePopup(PublicVals.getString(R.string.OCRActivity_no_flash), false);
                return false;
            }

            // The future returned by enableTorch is not awaited, so true below means the request
            // was issued.
            camera.getCameraControl().enableTorch(enable);

            if (enable) {
                Utils.ShowMessagePopup(PublicVals.getString(R.string.OCRActivity_flash_ON), false);
            } else {
                Utils.ShowMessagePopup(PublicVals.getString(R.string.OCRActivity_flash_OFF), false);
            }

            return true;
        } catch (Exception e) {
            // Any exception from the camera controls ends as false, so the caller keeps its old
            // flash state.
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Flash error: "), TAG);
            Utils.ShowMessagePopup(PublicVals.getString(R.string.OCRActivity_flash_error), true);
            return false;
        }
    }

    /**
     * Returns early when already bound. Otherwise the listener runs on the main executor once the
     * provider future completes, and OCRActivityTask with selector 0 then calls
     * bindCameraUseCases.
     */
    private void startCamera() {
        if (isCameraStarted) return;

        cameraProviderFuture.addListener(
                new OCRActivityTask(this, 0),
                ContextCompat.getMainExecutor(this)
        );
    }

    private void bindCameraUseCases() {
        try {
            // get() does not block here, because this runs from the future's completion listener.
            cameraProvider = cameraProviderFuture.get();

            // المعاينة
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // تحليل الصور
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();

            // With KEEP_ONLY_LATEST, frames that arrive while one is still open are replaced by
            // the newest, so a frame held through a slow detection builds no backlog.
            imageAnalysis.setAnalyzer(cameraExecutor, new VisionAnalyzer());

            // التقاط الصور
            imageCapture = new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                    .build();

            // Unbinding first clears whatever was bound before, so the use cases can be rebound
            // with a new selector after a camera switch.
            cameraProvider.unbindAll();
            // Binding to this activity's lifecycle lets CameraX start and stop the camera along
            // with it.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis, imageCapture);
            // This is set only after bindToLifecycle(...) returns. On an exception the flag stays
            // false, so a later startCamera can try again.
            isCameraStarted = true;

            Logger.d(TAG, "Camera started");

        } catch (Exception e) {
            // After a failure, isCameraStarted stays false and camera keeps its previous value.
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Camera error: "), TAG);
            Utils.ShowMessagePopup(PublicVals.getString(R.string.OCRActivity_camera_error), true);
        }
    }

    /**
     * طلب الصلاحيات
     */
    private void requestPermissions() {
        // The answer arrives in onRequestPermissionsResult under REQUEST_CODE_PERMISSIONS.
        ActivityCompat.requestPermissions(this, getRequiredPermissions(), REQUEST_CODE_PERMISSIONS);
    }

    /**
     * إعادة تشغيل الكاميرا
     */
    private void restartCamera() {
        // Does nothing until a provider has been obtained by a first bind attempt.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            camera = null;
            // The flash flag is reset so that the next flash press asks for the torch to turn on.
            gIS_FlashOn = false;
            // Cleared so that startCamera does not return early and actually rebinds.
            isCameraStarted = false;
            startCamera();
        }
    }

    /**
     * تحليل الصورة
     */
    public class VisionAnalyzer implements ImageAnalysis.Analyzer {
        /**
         * Time of the last frame let past the 500 ms gate. For example, frames at 0, 300 and 600
         * ms are processed at 0 and 600 ms.
         */
        private long lastProcessTime = 0;
        private static final long MIN_INTERVAL_MS = 500;

        /**
         * The constructor is private, so only the enclosing activity creates the analyzer.
         */
        private VisionAnalyzer() {
        }

        @Override
        public void analyze(ImageProxy image) {
            try {
                // Only one frame is in flight at a time. The gate stays true from here until the
                // detection callback or an early exit clears it, and frames arriving meanwhile are
                // closed at once.
                if (!isProcessing.compareAndSet(false, true)) {
                    image.close();
                    return;
                }

                long currentTime = System.currentTimeMillis();
                if (currentTime - lastProcessTime < MIN_INTERVAL_MS) {
                    // Every early exit both clears the gate and closes the frame; missing either
                    // would stall analysis or keep CameraX from delivering new frames.
                    isProcessing.set(false);
                    image.close();
                    return;
                }

                lastProcessTime = currentTime;
                if (image.getImage() == null) {
                    isProcessing.set(false);
                    image.close();
                    return;
                }

                // A null bitmap means the conversion failed and the error was already logged.
                Bitmap bitmap = imageProxyToBitmap(image);
                if (bitmap == null) {
                    isProcessing.set(false);
                    image.close();
                    return;
                }
                // A change in picture quality is beeped, at most once per BEEP_INTERVAL_MS.
                ImageQualityEstimator.Quality quality = ImageQualityEstimator.estimate(bitmap).quality;
                if (quality != lastQuality && currentTime - lastBeepTime >= BEEP_INTERVAL_MS) {
                    lastQuality = quality;
                    lastBeepTime = currentTime;
                    beepPlayer.play(quality);
                }

                // In "ocr" mode only the quality beep above runs and the frame is released here.
                // In object mode the frame stays open and the gate stays set until the detector
                // calls back.
                if (currentMode.equals("ocr")) {
                    // وضع النص لا يعالج الصورة
                    isProcessing.set(false);
                    image.close();
                } else {
                    runObjectDetection(bitmap, image);
                }
            } catch (Throwable thrown) {
                // sneakyThrow lets checked exceptions from runObjectDetection leave analyze, which
                // cannot declare them, without wrapping them.
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public Size getDefaultTargetResolution() {
            // Returning null suggests no target resolution to ImageAnalysis.
            return null;
        }

        /**
         * 0 is the value of ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL; updateTransform below
         * ignores any matrix it is given.
         */
        public int getTargetCoordinateSystem() {
            return 0;
        }

        public void updateTransform(Matrix matrix) {

        }

        /** يعيد رمي الاستثناء كما هو دون التصريح به */
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased at runtime, so the original Throwable is
            // thrown unchanged; the RuntimeException return type exists only so the caller can
            // write throw.
            throw (T) thrown;
        }
    }


    // ============================================================================
// ✅ تحويل الصورة من CameraX إلى Bitmap
// ============================================================================

    /**
     * ✅ تحويل ImageProxy (YUV) إلى Bitmap مع تدوير الصورة
     *
     * ⚠️ مهم: يعدّل الصورة حسب `rotationDegrees` (مخزن في ImageInfo)
     * بدون هذا، الصورة ستظهر مقلوبة أو مائلة.
     *
     * @param imageProxy  ImageProxy من CameraX
     * @return Bitmap بحجم ImageProxy المعدّل (مدوّر حسب الجهاز)
     */
    private Bitmap imageProxyToBitmap(ImageProxy imageProxy) {
        // Null when the proxy has no backing media Image.
        Image image = imageProxy.getImage();
        if (image == null) return null;

        try {
            // ✅ الحصول على Planes من ImageProxy (3 Planes: Y, U, V)
            Image.Plane[] planes = image.getPlanes();

            // ✅ قراءة البيانات من كل Plane
            ByteBuffer yBuffer = planes[0].getBuffer();  // Y: Luminance (شدة الإضاءة)
            ByteBuffer uBuffer = planes[1].getBuffer();  // U: Chrominance Blue (أزرق)
            ByteBuffer vBuffer = planes[2].getBuffer();  // V: Chrominance Red (أحمر)

            int width = imageProxy.getWidth();
            int height = imageProxy.getHeight();

            // ✅ تجميع البيانات بترتيب NV21 (Y ثم V ثم U)
            // Rows are copied by rowStride and chroma samples by pixelStride, so padded rows and
            // planar or interleaved chroma all give the same NV21 layout.
            byte[] nv21 = new byte[width * height + 2 * (width / 2) * (height / 2)];
            // For a 640x480 frame the array holds 307200 luma bytes plus 2*320*240 = 153600 chroma
            // bytes, 460800 in all, and pos ends at 460800 after both loops.
            int pos = 0;
            for (int row = 0; row < height; row++) {
                // Each row starts at row times rowStride and copies exactly width bytes, which
                // skips padding. With width 640 and rowStride 704, 64 bytes per row are skipped.
                yBuffer.position(row * planes[0].getRowStride());
                yBuffer.get(nv21, pos, width);
                pos += width;
            }
            // U and V planes share the same strides in YUV_420_888.
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    // get(offset) is absolute, so the buffer position does not matter. For row 1
                    // and col 2 with rowStride 320, pixelStride 2 gives offset 324 and pixelStride
                    // 1 gives 322.
                    int offset = row * planes[2].getRowStride() + col * planes[2].getPixelStride();
                    // V is written before U for each sample pair, which is the NV21 chroma order.
                    nv21[pos++] = vBuffer.get(offset);
                    nv21[pos++] = uBuffer.get(offset);
                }
            }

            // ✅ إنشاء YuvImage
            YuvImage yuvImage = new YuvImage(
                    nv21,
                    ImageFormat.NV21,
                    imageProxy.getWidth(),
                    imageProxy.getHeight(),
                    null
            );

            // ✅ ضغط إلى JPEG في ByteArrayOutputStream
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The JPEG encode and decode is the route from NV21 to a Bitmap here; it costs time on
            // each processed frame.
            yuvImage.compressToJpeg(
                    new Rect(0, 0, imageProxy.getWidth(), imageProxy.getHeight()),
                    90,  // Quality: 90%
                    out
            );

            // ✅ فك ضغط JPEG إلى Bitmap
            byte[] jpegData = out.toByteArray();
            // decodeByteArray may return null; the rotation step is then skipped and null is
            // returned.
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);

            // ✅ الحصول على اتجاه الصورة من ImageInfo
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();

            // ✅ تدوير الصورة إذا لزم الأمر (Matrix rotation)
            if (rotationDegrees != 0 && bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationDegrees);

                // Rotating a 640x480 bitmap by 90 degrees gives 480x640; filtering is on, so the
                // resampled pixels are smoothed.
                Bitmap rotatedBitmap = Bitmap.createBitmap(
                        bitmap,
                        0, 0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix,
                        true
                );

                // تنظيف الـ Bitmap الأصلي
                if (rotatedBitmap != bitmap) {
                    // The original is recycled only when createBitmap returned a new object, so
                    // the bitmap being returned is never recycled.
                    bitmap.recycle();
                }

                return rotatedBitmap;
            }

            return bitmap;

        } catch (Exception e) {
            // Any failure, such as a frame with fewer than three planes, yields null, and analyze
            // then closes the frame.
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Bitmap conversion error: "), TAG);
            return null;
        }
    }

    /**
     * Throws are passed up to analyze, which rethrows them through sneakyThrow.
     */
    private void runObjectDetection(Bitmap bitmap, ImageProxy imageProxy) throws Exception {

        // ✅ فحص الفاصل الزمني
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastUpdateTime < UPDATE_INTERVAL_MS) {
            isProcessing.set(false);
            imageProxy.close();
            return;
        }
        // Advancing the time before the detector check means the not-ready message below is also
        // limited to once per 3000 ms.
        lastUpdateTime = currentTime;

        if (ObjectDetector == null) {
            // Task selector 1 shows and speaks the not-ready message on the main thread.
            mainHandler.post(new OCRActivityTask(this, 1));
            isProcessing.set(false);
            imageProxy.close();
            return;
        }

        // imageProxyToBitmap has already turned the bitmap upright, so the boxes need no further
        // rotation.
        int rotation = 0;
        // Rechecked just before detect, so no detection starts once the activity is finishing or
        // destroyed.
        if (isDestroyed() || isFinishing() || ObjectDetector == null) {
            isProcessing.set(false);
            imageProxy.close();
            return;
        }

        // From here on, the bitmap and the frame are released only in handleSuccess or
        // handleError, so the gate stays set until the detector calls back.
        ObjectDetector.detect(bitmap, rotation, new yoloDetector.DetectionCallback() {

            // The error is shown and spoken only while the activity is alive. The bitmap is
            // recycled because nothing uses it after detection; then the gate is cleared and the
            // frame closed so the next frame can proceed.
            private void handleError(Exception e, Bitmap bitmap, ImageProxy imageProxy) {
                if (!isDestroyed()) {
                    tvResult.setText(PublicVals.getString(R.string.OCRActivity_error) + e.getMessage());
                    Speak(PublicVals.getString(R.string.OCRActivity_error) + e.getMessage());
                }
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                isProcessing.set(false);
                imageProxy.close();
            }

            private void handleSuccess(List<DetectedObject> objects, String spokenText, Bitmap bitmap, ImageProxy imageProxy) {
                // Results are shown before the bitmap is recycled and before the gate reopens.
                if (!isDestroyed()) handleObjectDetection(objects, spokenText);
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                isProcessing.set(false);
                imageProxy.close();
            }

            @Override
            public void onSuccess(List<DetectedObject> objects, String spokenText) {
                // Posting moves the view updates, the bitmap recycle and the gate reset onto the
                // main thread, whatever thread the detector calls back on.
                mainHandler.post(() -> {
                    handleSuccess(objects, spokenText, bitmap, imageProxy);
                });

            }

            @Override
            public void onError(Exception e) {
                mainHandler.post(() -> {
                    handleError(e, bitmap, imageProxy);
                });


            }
        });
    }

    /**
     * معالجة نتائج Object Detection
     */
    private void handleObjectDetection(List<DetectedObject> objects, String spokenText) {
        // A null list and an empty list are handled alike.
        if (objects == null || objects.isEmpty()) {
            tvResult.setText(PublicVals.getString(R.string.OCRActivity_no_object_detected));
            Speak(PublicVals.getString(R.string.OCRActivity_no_object_detected));
            tvConfidence.setText(PublicVals.getString(R.string.OCRActivity_count_zero));
        } else {
            // The detector's spokenText is both shown and spoken unchanged; the count goes to
            // tvConfidence, so three objects show the count string followed by 3.
            tvResult.setText(spokenText);
            Speak(spokenText);
            tvConfidence.setText(PublicVals.getString(R.string.OCRActivity_count) + objects.size());
        }
    }

    /**
     * معالجة نتائج Object Detection بصيغة قائمة مرقّمة (حتى 10 عناصر)
     */
    private void handleObjectDetection1(List<DetectedObject> objects) {
        if (objects == null || objects.isEmpty()) {
            tvResult.setText(PublicVals.getString(R.string.OCRActivity_no_object_detected));
            Speak(PublicVals.getString(R.string.OCRActivity_no_object_detected));
            tvConfidence.setText(PublicVals.getString(R.string.OCRActivity_count_zero));
        } else {
            // ✅ تنسيق الأسماء
            StringBuilder sb = new StringBuilder();
            // Only the first ten objects are listed, but the count line uses the full size: 12
            // objects list items 1 to 10 and show 12.
            for (int i = 0; i < Math.min(objects.size(), 10); i++) {
                DetectedObject obj = objects.get(i);
                // Confidence is multiplied by 100 and rounded, so a label "cup" at 0.873 becomes
                // "1. cup (87%)".
                sb.append(String.format("%d. %s (%.0f%%)\n", i + 1, obj.getLabel(), obj.getConfidence() * 100.0F));
            }

            tvResult.setText(sb.toString());
            Speak(sb.toString());
            tvConfidence.setText(PublicVals.getString(R.string.OCRActivity_count) + objects.size());
        }
    }

    /**
     * التبديل بين الكاميرا الأمامية والخلفية
     */
    private void toggleCameraFacing(View view) {
        // The selector flips between the back and front cameras, with the back one as the starting
        // value.
        cameraSelector = (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA)
                ? CameraSelector.DEFAULT_FRONT_CAMERA
                : CameraSelector.DEFAULT_BACK_CAMERA;
        // restartCamera rebinds with the new selector; the popup below reports the chosen side.
        restartCamera();

        if (cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.OCRActivity_camera_Front_changed), false);
        } else {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.OCRActivity_camera_Back_changed), false);
        }
    }

    /**
     * تغيير وضع التصوير (نص / أجسام)
     */
    private void toggleScanMode(View view) {
        // Toggles between the two modes; any value other than "ocr" becomes "ocr".
        if (currentMode.equals("ocr")) {
            currentMode = "object";
        } else {
            currentMode = "ocr";
        }

        Utils.ShowMessagePopup(PublicVals.getString(R.string.OCRActivity_mode)
                + (currentMode.equals("ocr")
                ? PublicVals.getString(R.string.OCRActivity_text)
                : PublicVals.getString(R.string.OCRActivity_objects)
        ), false);
    }

    /**
     * ضبط وضع التصوير إن كان معروفاً ثم إظهار الوضع الحالي
     */
    private void switchMode(String mode) {
        // An unknown mode name leaves currentMode unchanged, but the current mode is still
        // announced.
        if (mode.equals("ocr") || mode.equals("object")) {
            currentMode = mode;
        }

        Utils.ShowMessagePopup(PublicVals.getString(R.string.OCRActivity_mode)
                + (currentMode.equals("ocr")
                ? PublicVals.getString(R.string.OCRActivity_text)
                : PublicVals.getString(R.string.OCRActivity_objects)
        ), false);
    }

    private void Speak(String text) {
        // Null text, or text shorter than 5 characters after trimming, such as "OK", is not
        // spoken.
        if (text != null && !text.trim().isEmpty() && text.trim().length() >= 5) {
            // While speech is in progress, new text is dropped instead of interrupting, so a long
            // sentence silences later results until it ends; stop is called before Say.
            if (CGataTextToSpeech.isSpeaking(PublicVals.getContext())) return;
            CGataTextToSpeech.stop(PublicVals.getContext());
            CGataTextToSpeech.Say(PublicVals.getContext(), text);
        }
    }

    /**
     * إظهار رسالة عدم جاهزية الكاشف
     */
    private void notifyDetectorNotReady() {
        // The message is posted from the analysis path, so it can arrive after destroy, and the
        // views are left alone then.
        if (isDestroyed()) return;
        tvResult.setText(PublicVals.getString(R.string.OCRActivity_detector_not_ready));
        Speak(PublicVals.getString(R.string.OCRActivity_detector_not_ready));
    }

}
