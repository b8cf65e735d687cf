/*
 * The host's YUV-to-JPEG encoder under Robolectric: a stand-in for Android's native
 * YuvImage.compressToJpeg (the framework's libjpeg), which Robolectric doesn't carry. The NV21
 * pixels are turned into RGB (BT.601, as the camera delivers them) and written as JPEG through
 * Bitmap.compress of Robolectric's native graphics.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class HostYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] d = real.getYuvData();
        int w = real.getWidth();
        int h = real.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int luma = d[y * w + x] & 0xFF;
                int at = w * h + (y / 2) * w + (x / 2) * 2;
                int v = (d[at] & 0xFF) - 128;
                int u = (d[at + 1] & 0xFF) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344136 * u - 0.714136 * v);
                int b = clamp(luma + 1.772 * u);
                argb[(y - rect.top) * rect.width() + x - rect.left] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
