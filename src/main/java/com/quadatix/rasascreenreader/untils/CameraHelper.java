/*
 * Takes one still photo with the front or back camera, saves it as a JPEG in the shared image
 * collection, and reports the outcome through PhotoCallback. takePhoto chooses a camera, sizes an
 * ImageReader and opens the device. The open callback builds a still-capture request, and the
 * session callback fires a single capture. The reader's listener then rotates and mirrors the
 * frame and writes it with saveImageToGallery. The device, session, reader and background
 * HandlerThread are static fields shared across calls. cleanup releases them after the save
 * attempt, and also when opening, configuring or capturing fails or the device reports a
 * disconnect or an error.
 */
package com.quadatix.rasascreenreader.untils;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

public class CameraHelper {

    private static final String TAG = "CameraHelper";

    /**
     * Static state for the capture in progress: takePhoto and its callbacks fill these in, and
     * cleanup resets them to null.
     */
    private static CameraDevice cameraDevice;
    private static CameraCaptureSession captureSession;
    private static ImageReader imageReader;
    /**
     * backgroundHandler delivers every camera and image callback on backgroundThread;
     * startBackgroundThread creates both together and stopBackgroundThread clears both together.
     */
    private static Handler backgroundHandler;
    private static HandlerThread backgroundThread;

    /**
     * Failures found before openCamera reach these methods on the calling thread; everything after
     * that arrives on the background thread.
     */
    public interface PhotoCallback {
        void onSuccess(Uri imageUri);
        void onError(String message);
    }

    /**
     * تبدیل Rotation دستگاه (Surface.ROTATION_*) به درجه
     * (0 / 90 / 180 / 270) با حفظ رفتار getRotation()
     */
    private static int getDeviceRotation(Context context) {
        // Any missing window service or display, or any exception, yields 0 degrees, so the
        // rotation math always gets a valid angle.
        try {
            WindowManager wm = (WindowManager) context
                    .getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);

            if (wm == null) {
                Logger.w(TAG,"WindowManager موجود نیست — چرخش 0 فرض می\u200cشه");
                return 0;
            }

            Display display = wm.getDefaultDisplay();
            if (display == null) {
                Logger.w(TAG,"Display موجود نیست — چرخش 0 فرض می\u200cشه");
                return 0;
            }

            int rotation = display.getRotation();

            // Maps the Surface constants to degrees, e.g. ROTATION_90 becomes 90; an unrecognised
            // value is treated as upright.
            switch (rotation) {
                case Surface.ROTATION_0:   return 0;
                case Surface.ROTATION_90:  return 90;
                case Surface.ROTATION_180: return 180;
                case Surface.ROTATION_270: return 270;
                default:                   return 0;
            }

        } catch (Exception e) {
            Logger.w(TAG,"خطا در گرفتن چرخش دستگاه — چرخش 0 فرض می\u200cشه", e);
            return 0;
        }
    }

    /**
     * takePhoto calls this first, before starting any thread.
     */
    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Decodes the JPEG, rotates it to account for sensor and display orientation, mirrors
     * front-camera shots horizontally, and re-encodes at quality 100; if decoding fails the
     * untouched bytes are returned instead.
     */
    private static byte[] rotateAndMirrorImage(
            Context context,
            Image image,
            boolean isFrontCamera,
            int sensorOrientation) {

        // A JPEG Image holds the whole compressed file in its single plane; remaining() sizes the
        // copy to exactly that data.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);

        Bitmap originalBitmap =
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        if (originalBitmap == null) {
            Logger.w(TAG,"بیت\u200cمپ نال شد — عکس خام برمی\u200cگردونیم");
            return bytes;
        }

        int deviceRotation = getDeviceRotation(context);

        int finalRotation;
        // Front camera: adding the angles, then taking the complement. Sensor 270 with device 0
        // gives 270, then (360 - 270) % 360 = 90; sensor 270 with device 90 gives 0, then 360 %
        // 360 = 0. Back camera: sensor 90 with device 0 gives 90; sensor 90 with device 270 gives
        // (90 - 270 + 360) % 360 = 180, where the +360 keeps the value non-negative before the
        // modulo.
        if (isFrontCamera) {
            finalRotation =
                    (sensorOrientation + deviceRotation + 360) % 360;
            finalRotation = (360 - finalRotation) % 360;
        } else {
            finalRotation =
                    (sensorOrientation - deviceRotation + 360) % 360;
        }

        Matrix matrix = new Matrix();
        // preScale puts the flip before the rotation, so the front image is mirrored first and
        // then turned by finalRotation.
        if (isFrontCamera) {
            matrix.preScale(-1, 1);
        }
        matrix.postRotate(finalRotation);

        // createBitmap sizes the output to the transformed bounds, so a 90 or 270 degree turn
        // swaps width and height; true enables filtering while transforming.
        Bitmap transformedBitmap = Bitmap.createBitmap(
                originalBitmap,
                0,
                0,
                originalBitmap.getWidth(),
                originalBitmap.getHeight(),
                matrix,
                true
        );

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        transformedBitmap.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                outputStream
        );

        // Freed right after compression; the JPEG bytes in outputStream no longer need either
        // bitmap.
        transformedBitmap.recycle();
        originalBitmap.recycle();

        return outputStream.toByteArray();
    }

    /**
     * Creates a MediaStore image row, writes the bytes into it, and reports the URI or an error.
     * It calls cleanup both when no URI is created and after the write attempt, and that call is
     * what closes the camera after a photo.
     */
    private static void saveImageToGallery(
            Context context,
            byte[] imageBytes,
            PhotoCallback callback) {

        ContentValues values = new ContentValues();

        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

        // Locale.US keeps the timestamp digits in ASCII whatever the device language; the name has
        // second resolution in the form IMG_yyyyMMdd_HHmmss.jpg.
        String fileName =
                "IMG_" + sdf.format(System.currentTimeMillis()) + ".jpg";

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

        // RELATIVE_PATH exists only from API 29 (Android Q), so earlier versions skip the
        // subfolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "Pictures/RasaAssistant"
            );
        }

        Uri imageUri = context.getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // insert returns null when the provider does not create the row; the camera is still open
        // here, so cleanup runs on this path too.
        if (imageUri == null) {
            Logger.e(TAG,"نمی\u200cتونم URI بسازم");
            callback.onError(
                    PublicVals.getString(R.string.CameraHelper_uri_error));
            cleanup();
            return;
        }

        // try-with-resources closes the stream; flushing before onSuccess gets the bytes written
        // out before the caller receives the URI.
        try (FileOutputStream fos =
                     (FileOutputStream) context.getContentResolver()
                             .openOutputStream(imageUri)) {

            fos.write(imageBytes);
            fos.flush();

            callback.onSuccess(imageUri);

        } catch (IOException e) {
            Logger.e(TAG,"خطا در نوشتن عکس", e);

            callback.onError(
                    PublicVals.getString(R.string.CameraHelper_write_error)
                            + e.getMessage());

        } finally {
            cleanup();
        }
    }

    /**
     * Closes the device, then the session, then the reader, and then stops the background thread;
     * each step is skipped when its field is already null.
     */
    private static void cleanup() {

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        stopBackgroundThread();
    }

    /**
     * Creates the thread only when none exists; while one is running, later calls keep the same
     * thread and handler.
     */
    private static synchronized void startBackgroundThread() {

        if (backgroundThread == null) {

            backgroundThread =
                    new HandlerThread("CameraBackground");

            backgroundThread.start();

            backgroundHandler =
                    new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * quitSafely lets already-queued messages finish before the looper stops. join waits at most
     * one second, and the fields are cleared whether or not the thread has ended.
     */
    private static synchronized void stopBackgroundThread() {

        if (backgroundThread != null) {

            backgroundThread.quitSafely();

            try {
                backgroundThread.join(1000);
            } catch (InterruptedException e) {
                Logger.w(TAG,"ترد پس\u200cزمینه به زور بسته شد", e);
            }

            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     * Returns as soon as openCamera is requested; the photo, or an error, arrives later through
     * callback.
     */
    public static void takePhoto(
            Context context,
            boolean useFrontCamera,
            PhotoCallback callback) {

        // Without the CAMERA permission nothing is started and the callback fails at once.
        if (!hasCameraPermission(context)) {
            callback.onError(
                    PublicVals.getString(R.string.CameraHelper_permission_denied));
            return;
        }

        startBackgroundThread();

        CameraManager cameraManager =
                (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        // The thread was already started above, so it is stopped before returning.
        if (cameraManager == null) {
            callback.onError(
                    PublicVals.getString(R.string.CameraHelper_manager_unavailable));
            stopBackgroundThread();
            return;
        }

        try {

            String cameraId = null;
            CameraCharacteristics characteristics = null;

            // Uses the first camera whose LENS_FACING matches the request; cameras that report no
            // facing are skipped.
            for (String id : cameraManager.getCameraIdList()) {

                CameraCharacteristics chars =
                        cameraManager.getCameraCharacteristics(id);

                Integer facing =
                        chars.get(CameraCharacteristics.LENS_FACING);

                if (facing == null) continue;

                if ((useFrontCamera &&
                        facing == CameraCharacteristics.LENS_FACING_FRONT)
                        ||
                        (!useFrontCamera &&
                                facing == CameraCharacteristics.LENS_FACING_BACK)) {

                    cameraId = id;
                    characteristics = chars;
                    break;
                }
            }

            // No matching lens means no camera callback will ever run cleanup, so the thread is
            // stopped here.
            if (cameraId == null || characteristics == null) {

                callback.onError(
                        PublicVals.getString(R.string.CameraHelper_no_camera_found));

                stopBackgroundThread();
                return;
            }

            Integer sensorOrientationBoxed =
                    characteristics.get(
                            CameraCharacteristics.SENSOR_ORIENTATION);

            // Falls back to 90 degrees when the camera does not report its sensor orientation.
            final int sensorOrientation =
                    sensorOrientationBoxed != null
                            ? sensorOrientationBoxed
                            : 90;

            StreamConfigurationMap map =
                    characteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Keeps the widest JPEG size, with the first one winning ties, and compares width
            // only: 4000x3000, 4032x2268 and 3264x2448 give 4032x2268. 1920x1080 is used only when
            // no JPEG sizes are listed.
            Size[] jpegSizes =
                    map.getOutputSizes(ImageFormat.JPEG);

            Size largestSize = new Size(1920, 1080);

            if (jpegSizes != null && jpegSizes.length > 0) {

                largestSize = jpegSizes[0];

                for (Size size : jpegSizes) {

                    if (size.getWidth() > largestSize.getWidth()) {
                        largestSize = size;
                    }
                }
            }

            // A maxImages of 1 matches the single capture request; the listener closes the image
            // so its buffer is returned.
            imageReader = ImageReader.newInstance(
                    largestSize.getWidth(),
                    largestSize.getHeight(),
                    ImageFormat.JPEG,
                    1
            );

            final int finalSensorOrientation = sensorOrientation;

            // Runs on backgroundHandler when the captured JPEG is ready; this is where the photo
            // is processed and saved.
            imageReader.setOnImageAvailableListener(reader -> {

                Image image = reader.acquireNextImage();
                // acquireNextImage returns null when no frame is queued.
                if (image == null) return;

                try {

                    byte[] imageBytes = rotateAndMirrorImage(
                            context,
                            image,
                            useFrontCamera,
                            finalSensorOrientation
                    );

                    saveImageToGallery(
                            context,
                            imageBytes,
                            callback
                    );

                } catch (Exception e) {

                    Logger.e(TAG,"خطا در پردازش عکس", e);

                    callback.onError(
                            PublicVals.getString(R.string.CameraHelper_processing_error)
                                    + e.getMessage());

                } finally {

                    // Closing the Image releases its buffer back to the reader whether processing
                    // succeeded or threw.
                    image.close();
                }

            }, backgroundHandler);

            // openCamera throws SecurityException without the CAMERA permission, so the check is
            // repeated right before it.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED) {

                return;
            }

            // The device StateCallback methods run on backgroundHandler.
            cameraManager.openCamera(

                    cameraId,

                    new CameraDevice.StateCallback() {

                        @Override
                        public void onOpened(CameraDevice camera) {

                            // Stored so cleanup can close it later.
                            cameraDevice = camera;

                            try {

                                // A still-capture template with auto control, auto exposure and
                                // auto white balance, targeting only the reader's surface.
                                CaptureRequest.Builder builder =
                                        cameraDevice.createCaptureRequest(
                                                CameraDevice.TEMPLATE_STILL_CAPTURE);

                                builder.addTarget(imageReader.getSurface());

                                builder.set(
                                        CaptureRequest.CONTROL_MODE,
                                        CaptureRequest.CONTROL_MODE_AUTO);

                                builder.set(
                                        CaptureRequest.CONTROL_AE_MODE,
                                        CaptureRequest.CONTROL_AE_MODE_ON);

                                builder.set(
                                        CaptureRequest.CONTROL_AWB_MODE,
                                        CaptureRequest.CONTROL_AWB_MODE_AUTO);

                                // Front shots get +2 exposure compensation steps; how much
                                // brightness a step adds depends on the device's
                                // CONTROL_AE_COMPENSATION_STEP.
                                if (useFrontCamera) {

                                    builder.set(
                                            CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                                            2
                                    );
                                }

                                // The session's only output is the reader's surface, which matches
                                // the request's single target; the builder is built later in
                                // onConfigured.
                                cameraDevice.createCaptureSession(

                                        Collections.singletonList(
                                                imageReader.getSurface()),

                                        new CameraCaptureSession.StateCallback() {

                                            @Override
                                            public void onConfigured(
                                                    CameraCaptureSession session) {

                                                captureSession = session;

                                                try {

                                                    // A single capture with no capture callback; the
                                                    // result arrives only through the ImageReader
                                                    // listener.
                                                    session.capture(
                                                            builder.build(),
                                                            null,
                                                            backgroundHandler
                                                    );

                                                } catch (CameraAccessException e) {

                                                    Logger.e(TAG,
                                                            "خطا در گرفتن عکس", e);

                                                    callback.onError(
                                                            PublicVals.getString(
                                                                    R.string.CameraHelper_capture_error)
                                                                    + e.getMessage());

                                                    // A failed capture still leaves the device and
                                                    // session open, so they are released here.
                                                    cleanup();
                                                }
                                            }

                                            @Override
                                            public void onConfigureFailed(
                                                    CameraCaptureSession session) {

                                                callback.onError(
                                                        PublicVals.getString(
                                                                R.string.CameraHelper_configure_failed));

                                                // With no usable session, no image will arrive, so
                                                // everything opened so far is released.
                                                cleanup();
                                            }

                                        },

                                        backgroundHandler
                                );

                            } catch (CameraAccessException e) {

                                Logger.e(TAG,
                                        "خطا در راه\u200cاندازی دوربین", e);

                                callback.onError(
                                        PublicVals.getString(
                                                R.string.CameraHelper_init_error)
                                                + e.getMessage());

                                // Without a session the listener never fires, so cleanup must run
                                // here.
                                cleanup();
                            }
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {

                            // Resources are freed before the caller hears about the failure.
                            cleanup();

                            callback.onError(
                                    PublicVals.getString(
                                            R.string.CameraHelper_disconnected));
                        }

                        @Override
                        public void onError(
                                CameraDevice camera,
                                int error) {

                            cleanup();

                            // The raw error code is appended, e.g. 4 for ERROR_CAMERA_DEVICE.
                            callback.onError(
                                    PublicVals.getString(
                                            R.string.CameraHelper_error)
                                            + error);
                        }

                    },

                    backgroundHandler
            );

        } catch (CameraAccessException e) {

            // Thrown while querying cameras or calling openCamera, before any device callback
            // exists, so the thread is stopped here.
            Logger.e(TAG,
                    "خطا در دسترسی به دوربین", e);

            callback.onError(
                    PublicVals.getString(
                            R.string.CameraHelper_access_error)
                            + e.getMessage());

            stopBackgroundThread();

        } catch (Exception e) {

            // Any other exception during setup is reported the same way, and the thread is stopped
            // too.
            Logger.e(TAG,
                    "خطای عمومی در takePhoto", e);

            callback.onError(
                    PublicVals.getString(
                            R.string.CameraHelper_general_error)
                            + e.getMessage());

            stopBackgroundThread();
        }
    }
}
