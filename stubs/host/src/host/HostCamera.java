/*
 * The host's still camera and gallery under Robolectric: a stand-in for the phone's Camera2 camera
 * service and for Android's media provider, which Robolectric doesn't have.
 * - install() registers a back camera "0" and a front camera "1" with the camera manager (JPEG
 *   output, sensor upright) and the gallery as the media provider.
 * - A capture session's capture() takes what the camera stand-in (standin.camera.CameraStandIn)
 *   shows, as JPEG, into each ImageReader the request targets (see HostImageReader); with nothing
 *   shown the picture is black, as with a covered lens.
 * - The gallery keeps each inserted image as a file under external storage at its RELATIVE_PATH
 *   and DISPLAY_NAME, and opens it for writing as Android's provider does.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.camera.CameraStandIn;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class HostCamera extends ShadowCameraCaptureSessionImpl {

    /** Puts the cameras and the gallery in place; call before the app asks for them. */
    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        // The map takes the HAL's format ids: JPEG is a BLOB stream (HAL_PIXEL_FORMAT_BLOB).
        int blob = 0x21;
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(blob, new Size(1280, 960))
                .addOutputSize(blob, new Size(640, 480)).build());
        return c;
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        int[] size = new int[2];
        int[] argb = CameraStandIn.still(size);
        if (argb == null) {
            size[0] = 640;
            size[1] = 480;
            argb = new int[size[0] * size[1]];
            Arrays.fill(argb, 0xFF000000);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(argb, size[0], size[1], Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        for (Surface target : request.getTargets()) {
            HostImageReader.deliver(target, jpeg.toByteArray(), size[0], size[1]);
        }
        return 1;
    }

    /** The phone's gallery (images only), as the media provider. */
    public static class Gallery extends ContentProvider {
        private final Map<Long, File> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            File dir = new File(Environment.getExternalStorageDirectory(), folder != null ? folder : "Pictures");
            File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            try {
                if (!dir.isDirectory() && !dir.mkdirs() || !file.createNewFile() && !file.isFile()) return null;
            } catch (IOException e) {
                return null;
            }
            long id = files.size() + 1;
            files.put(id, file);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(ContentUris.parseId(uri));
            if (file == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
