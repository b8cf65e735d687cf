/*
 * The host's side of android.media.ImageReader for still pictures: a stand-in for a camera writing
 * a JPEG into a reader's surface, which Robolectric's native ImageReader can't take (its surfaces
 * hold no JPEG buffers). HostCamera hands the JPEG over with deliver(); the reader's next acquire
 * returns it (one plane holding the JPEG bytes, as Android's JPEG readers do) and its listener is
 * told as Android tells it. Everything else stays as Robolectric's native ImageReader has it.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(value = ImageReader.class, minSdk = Build.VERSION_CODES.Q,
        isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class HostImageReader extends ShadowNativeImageReader {
    private static final Map<Surface, ImageReader> owners = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader reader;
    private final ArrayDeque<Image> delivered = new ArrayDeque<>();

    /** As the native ImageReader defers its static initializer from Android V on. */
    @Implementation(minSdk = Build.VERSION_CODES.VANILLA_ICE_CREAM)
    protected static void __staticInitializer__() {
    }

    @Implementation
    @Override
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        owners.put(surface, reader);
        return surface;
    }

    @Implementation
    protected Image acquireNextImage() {
        synchronized (delivered) {
            if (!delivered.isEmpty()) return delivered.poll();
        }
        return reflector(Real.class, reader).acquireNextImage();
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (delivered) {
            if (!delivered.isEmpty()) return delivered.pollLast();
        }
        return reflector(Real.class, reader).acquireLatestImage();
    }

    /** Puts a JPEG into the reader whose surface this is; false if no reader owns the surface. */
    static boolean deliver(Surface target, byte[] jpeg, int width, int height) {
        ImageReader owner = owners.get(target);
        if (owner == null) return false;
        HostImageReader shadow = Shadow.extract(owner);
        synchronized (shadow.delivered) {
            shadow.delivered.add(new Jpeg(jpeg, width, height, System.nanoTime()));
        }
        reflector(Real.class).postEventFromNative(new WeakReference<>(owner));
        return true;
    }

    @ForType(ImageReader.class)
    interface Real {
        @Direct
        Image acquireNextImage();

        @Direct
        Image acquireLatestImage();

        @Static
        void postEventFromNative(Object selfRef);
    }

    /** A JPEG picture as a JPEG ImageReader hands it out: one plane with the file's bytes. */
    private static final class Jpeg extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;

        Jpeg(byte[] bytes, int width, int height, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            this.planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
                }
            }};
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
