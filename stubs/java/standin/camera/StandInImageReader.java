// Part of the stand-in for the phone's cameras (see CameraStandIn): the image reader ImageAnalysis
// takes the picture's frames from.
package standin.camera;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.TagBundle;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Part of the camera stand-in (see CameraStandIn): the image reader that ImageAnalysis takes its
 * frames from. While a listener is set and a use case attached to a camera takes its surface, it
 * offers the picture in front of the camera every 100 ms; each acquire hands out a new YUV_420_888
 * frame of it.
 */
final class StandInImageReader implements ImageReaderProxy {
    private static final long FRAME_INTERVAL_MS = 100;

    private final int width;
    private final int height;
    private final int format;
    private final int maxImages;
    private final ImageReader surfaceOwner;
    private ScheduledExecutorService pump;
    private OnImageAvailableListener listener;
    private Executor listenerExecutor;
    private boolean pending;

    StandInImageReader(int width, int height, int format, int maxImages) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.maxImages = maxImages;
        // The camera writes nothing into this surface; CameraX only needs one to hold.
        this.surfaceOwner = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
    }

    @Override
    public synchronized ImageProxy acquireLatestImage() {
        CameraStandIn.Picture p = CameraStandIn.picture();
        if (!pending || p == null) return null;
        pending = false;
        return new Frame(p, System.nanoTime());
    }

    @Override
    public ImageProxy acquireNextImage() {
        // Unlike ImageReader, which hands out the oldest queued image, this gives the same as
        // acquireLatestImage: a fresh frame, or null when none was offered since the last acquire.
        return acquireLatestImage();
    }

    @Override
    public synchronized void close() {
        clearOnImageAvailableListener();
        surfaceOwner.close();
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getImageFormat() {
        return format;
    }

    @Override
    public int getMaxImages() {
        // The value is only reported. ImageReader throws once more than this many images are held
        // open, but nothing here counts acquired frames.
        return maxImages;
    }

    @Override
    public Surface getSurface() {
        return surfaceOwner.getSurface();
    }

    @Override
    public synchronized void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor) {
        this.listener = listener;
        this.listenerExecutor = executor;
        if (pump == null) {
            pump = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "StandInCamera");
                t.setDaemon(true);
                return t;
            });
            pump.scheduleAtFixedRate(this::offerFrame, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void clearOnImageAvailableListener() {
        listener = null;
        listenerExecutor = null;
        if (pump != null) {
            pump.shutdownNow();
            pump = null;
        }
    }

    private void offerFrame() {
        OnImageAvailableListener l;
        Executor ex;
        synchronized (this) {
            if (listener == null || CameraStandIn.picture() == null || !StandInCamera.streamsTo(getSurface())) return;
            pending = true;
            l = listener;
            ex = listenerExecutor;
        }
        ex.execute(() -> l.onImageAvailable(this));
    }

    /** One YUV_420_888 frame of a picture. */
    private static final class Frame implements ImageProxy {
        private final CameraStandIn.Picture picture;
        private final ImageInfo info;
        private final PlaneProxy[] planes = new PlaneProxy[3];
        private final FrameImage image;
        private Rect cropRect;

        Frame(CameraStandIn.Picture picture, long timestamp) {
            this.picture = picture;
            this.info = ImmutableImageInfo.create(TagBundle.emptyBundle(), timestamp, 0, new Matrix(), 0);
            this.cropRect = new Rect(0, 0, picture.width, picture.height);
            for (int i = 0; i < 3; i++) {
                final ByteBuffer buffer = picture.plane(i);
                // Chroma planes here always have pixel stride 2, and every plane has the picture
                // width as its row stride; a real camera's strides can differ.
                final int pixelStride = i == 0 ? 1 : 2;
                planes[i] = new PlaneProxy() {
                    @Override
                    public int getRowStride() {
                        return picture.width;
                    }

                    @Override
                    public int getPixelStride() {
                        return pixelStride;
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return buffer;
                    }
                };
            }
            this.image = new FrameImage(this, timestamp);
        }

        /**
         * Does nothing, unlike a real image proxy, which gives its image back to the reader, so
         * frames that are never closed hold up nothing here.
         */
        @Override
        public void close() {
        }

        @Override
        public Rect getCropRect() {
            return cropRect;
        }

        @Override
        public void setCropRect(Rect rect) {
            cropRect = rect == null ? new Rect(0, 0, picture.width, picture.height) : rect;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getHeight() {
            return picture.height;
        }

        @Override
        public int getWidth() {
            return picture.width;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            return info;
        }

        @Override
        public Image getImage() {
            return image;
        }
    }

    /** The same frame as an android.media.Image. */
    private static final class FrameImage extends Image {
        private final Frame frame;
        private final long timestamp;
        private final Plane[] planes = new Plane[3];

        FrameImage(Frame frame, long timestamp) {
            this.frame = frame;
            this.timestamp = timestamp;
            for (int i = 0; i < 3; i++) {
                final ImageProxy.PlaneProxy p = frame.getPlanes()[i];
                planes[i] = new Plane() {
                    @Override
                    public int getRowStride() {
                        return p.getRowStride();
                    }

                    @Override
                    public int getPixelStride() {
                        return p.getPixelStride();
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return p.getBuffer();
                    }
                };
            }
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return frame.getWidth();
        }

        @Override
        public int getHeight() {
            return frame.getHeight();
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
