// Stand-in for the phone's cameras: a picture file given by the host (the runner's camera step, or a
// test) is what the cameras see.
package standin.camera;

import androidx.camera.lifecycle.ProcessCameraProvider;

import java.io.File;
import java.nio.ByteBuffer;

import standin.vision.Scene;
import standin.vision.Sight;

/**
 * Stand-in for the phone's cameras. What the cameras see is a picture file given by the host (the
 * runner's camera step, or a test), together with what the picture shows beyond its pixels (see
 * standin.vision.Scene). CameraX reaches these cameras through StandInCameraConfig, which
 * install() hands to ProcessCameraProvider before the app asks for it; ImageAnalysis then gets the
 * picture as YUV_420_888 frames (NV21 memory: Y rows, then interleaved V and U) about ten times a
 * second while a use case is bound and its screen started (CameraX has it attached).
 */
public final class CameraStandIn {

    /** One picture as the camera's sensor delivers it. */
    static final class Picture {
        final int width;
        final int height;
        final byte[] y;
        final byte[] vu;
        final int[] argb;

        Picture(int width, int height, byte[] y, byte[] vu, int[] argb) {
            this.width = width;
            this.height = height;
            this.y = y;
            this.vu = vu;
            this.argb = argb;
        }

        ByteBuffer plane(int index) {
            switch (index) {
                case 0:
                    return ByteBuffer.wrap(y).asReadOnlyBuffer();
                case 1:
                    return ByteBuffer.wrap(vu, 1, vu.length - 1).slice().asReadOnlyBuffer();
                default:
                    return ByteBuffer.wrap(vu, 0, vu.length - 1).slice().asReadOnlyBuffer();
            }
        }
    }

    private static volatile Picture picture;
    private static volatile boolean torchOn;
    private static boolean installed;

    private CameraStandIn() {
    }

    /** Makes CameraX use these cameras; call before the app's first camera use (again is a no-op). */
    public static synchronized void install() {
        if (installed) return;
        ProcessCameraProvider.configureInstance(new StandInCameraConfig().getCameraXConfig());
        installed = true;
    }

    /** Puts a picture file in front of the cameras; says is what it shows (may be empty). */
    public static void show(File image, String says) {
        int[] size = new int[2];
        int[] argb = Sight.read(image.getAbsolutePath(), size);
        show(argb, size[0], size[1], says);
    }

    /** Puts packed ARGB pixels in front of the cameras; says is what they show. */
    public static void show(int[] argb, int width, int height, String says) {
        Scene.set(argb, width, height, says);
        // YUV 4:2:0 needs even sides; an odd last row or column is left out.
        int w = width & ~1;
        int h = height & ~1;
        byte[] y = new byte[w * h];
        byte[] vu = new byte[w * h / 2];
        int[] still = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = argb[row * width + col];
                still[row * w + col] = c;
                y[row * w + col] = (byte) clamp(0.299 * r(c) + 0.587 * g(c) + 0.114 * b(c));
            }
        }
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                double r = 0, g = 0, b = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int c = argb[(2 * row + dy) * width + 2 * col + dx];
                        r += r(c) / 4.0;
                        g += g(c) / 4.0;
                        b += b(c) / 4.0;
                    }
                }
                int at = row * w + 2 * col;
                vu[at] = (byte) clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                vu[at + 1] = (byte) clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
            }
        }
        picture = new Picture(w, h, y, vu, still);
    }

    /** Takes the picture away; the cameras then deliver no frames. */
    public static void clear() {
        picture = null;
    }

    /** Whether the app has the back camera's torch on. */
    public static boolean isTorchOn() {
        return torchOn;
    }

    static void setTorch(boolean on) {
        torchOn = on;
    }

    /** The picture as a still camera takes it, packed ARGB; size receives its sides. Null if none. */
    public static int[] still(int[] size) {
        Picture p = picture;
        if (p == null) return null;
        size[0] = p.width;
        size[1] = p.height;
        return p.argb;
    }

    static Picture picture() {
        return picture;
    }

    private static int r(int c) {
        return (c >> 16) & 0xFF;
    }

    private static int g(int c) {
        return (c >> 8) & 0xFF;
    }

    private static int b(int c) {
        return c & 0xFF;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
