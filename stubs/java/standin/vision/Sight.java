// Part of the stand-ins for the app's vision models (TensorFlow Lite, ML Kit face detection): finds
// faces and people in real pixels through Debian's OpenCV (libopencv-java, opencv-data).
package standin.vision;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.HOGDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-ins for the app's vision models (TensorFlow Lite interpreter, ML Kit face
 * detection), which can't run off a phone. This is what finds faces and people in real pixels: it
 * hands on to Debian's OpenCV (libopencv-java) with the Haar cascades of opencv-data and OpenCV's
 * HOG people detector. Pixels come in as packed ARGB ints.
 */
public final class Sight {
    private static final String CASCADES = "/usr/share/opencv4/haarcascades/";
    private static final Map<String, CascadeClassifier> cascades = new HashMap<>();

    static {
        // Debian's libopencv-java keeps its JNI library here, outside the default library path.
        System.load("/usr/lib/jni/lib" + Core.NATIVE_LIBRARY_NAME + ".so");
    }

    private Sight() {
    }

    /** One thing found, with a score in 0..1. */
    public static final class Found {
        public final Rect box;
        public final float score;

        Found(Rect box, float score) {
            this.box = box;
            this.score = score;
        }
    }

    private static synchronized CascadeClassifier cascade(String name) {
        CascadeClassifier c = cascades.get(name);
        if (c == null) {
            c = new CascadeClassifier(CASCADES + name);
            if (c.empty()) throw new IllegalStateException("cascade not found: " + CASCADES + name);
            cascades.put(name, c);
        }
        return c;
    }

    /** Decodes an image file to packed ARGB pixels; size receives its width and height. */
    public static int[] read(String path, int[] size) {
        Mat bgr = Imgcodecs.imread(path, Imgcodecs.IMREAD_COLOR);
        if (bgr.empty()) throw new IllegalArgumentException("Cannot read image: " + path);
        int w = bgr.cols(), h = bgr.rows();
        byte[] b = new byte[w * h * 3];
        bgr.get(0, 0, b);
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xFF000000 | ((b[3 * i + 2] & 0xFF) << 16) | ((b[3 * i + 1] & 0xFF) << 8) | (b[3 * i] & 0xFF);
        }
        size[0] = w;
        size[1] = h;
        return argb;
    }

    /** Equalised 8-bit grey image of packed ARGB pixels. */
    public static Mat gray(int[] argb, int width, int height) {
        byte[] g = new byte[width * height];
        for (int i = 0; i < g.length; i++) {
            int c = argb[i];
            g[i] = (byte) ((299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000);
        }
        Mat m = new Mat(height, width, CvType.CV_8UC1);
        m.put(0, 0, g);
        Imgproc.equalizeHist(m, m);
        return m;
    }

    /** One thread at a time: a cascade is not safe to share between threads. */
    private static synchronized List<Found> detect(String cascadeName, Mat gray, int minSize, int minNeighbors) {
        MatOfRect rects = new MatOfRect();
        MatOfInt counts = new MatOfInt();
        cascade(cascadeName).detectMultiScale2(gray, rects, counts, 1.1, minNeighbors, 0,
                new Size(minSize, minSize), new Size());
        Rect[] r = rects.toArray();
        int[] n = r.length == 0 ? new int[0] : counts.toArray();
        List<Found> out = new ArrayList<>();
        for (int i = 0; i < r.length; i++) {
            // More overlapping hits means a surer find.
            out.add(new Found(r[i], Math.min(0.99f, 0.5f + 0.02f * n[i])));
        }
        return out;
    }

    /** Frontal faces at least minSize pixels wide. */
    public static List<Found> faces(Mat gray, int minSize) {
        return detect("haarcascade_frontalface_alt2.xml", gray, Math.max(16, minSize), 5);
    }

    /** Smiles inside the lower half of a face. */
    public static List<Found> smiles(Mat gray, Rect face) {
        Rect lower = new Rect(face.x, face.y + face.height / 2, face.width, face.height / 2);
        return detect("haarcascade_smile.xml", gray.submat(lower), Math.max(8, face.width / 5), 20);
    }

    /** Open eyes inside the upper half of a face, in face coordinates. */
    public static List<Found> eyes(Mat gray, Rect face) {
        Rect upper = new Rect(face.x, face.y, face.width, face.height / 2);
        return detect("haarcascade_eye.xml", gray.submat(upper), Math.max(6, face.width / 8), 5);
    }

    /**
     * People: whole figures from the HOG detector, and a person around every face that no figure
     * already holds (people seen from the waist up).
     */
    public static List<Found> people(Mat gray) {
        List<Found> people = new ArrayList<>();
        HOGDescriptor hog = new HOGDescriptor();
        hog.setSVMDetector(HOGDescriptor.getDefaultPeopleDetector());
        MatOfRect rects = new MatOfRect();
        MatOfDouble weights = new MatOfDouble();
        hog.detectMultiScale(gray, rects, weights);
        Rect[] r = rects.toArray();
        double[] w = r.length == 0 ? new double[0] : weights.toArray();
        for (int i = 0; i < r.length; i++) {
            // The SVM's margin: weak hits end up under the detector's 0.35 cut.
            people.add(new Found(r[i], (float) Math.max(0, Math.min(0.99, 0.2 + 0.4 * w[i]))));
        }
        for (Found face : faces(gray, Math.min(gray.cols(), gray.rows()) / 20)) {
            int cx = face.box.x + face.box.width / 2;
            int cy = face.box.y + face.box.height / 2;
            boolean held = false;
            for (Found p : people) {
                if (p.box.contains(new org.opencv.core.Point(cx, cy))) held = true;
            }
            if (held) continue;
            int fw = face.box.width;
            int left = Math.max(0, face.box.x - fw);
            int top = Math.max(0, face.box.y - fw / 2);
            int right = Math.min(gray.cols(), face.box.x + 2 * fw);
            int bottom = Math.min(gray.rows(), face.box.y + 7 * fw);
            people.add(new Found(new Rect(left, top, right - left, bottom - top), face.score));
        }
        return people;
    }

    /**
     * The grey pixels of a region as a w x h grid of cell means, with the region's own mean taken
     * off. Two looks at the same face give near grids.
     */
    public static float[] grid(Mat gray, Rect region, int w, int h) {
        Mat cells = new Mat();
        Imgproc.resize(gray.submat(region), cells, new Size(w, h), 0, 0, Imgproc.INTER_AREA);
        byte[] b = new byte[w * h];
        cells.get(0, 0, b);
        float[] v = new float[w * h];
        float mean = 0;
        for (int i = 0; i < v.length; i++) {
            v[i] = b[i] & 0xFF;
            mean += v[i];
        }
        mean /= v.length;
        for (int i = 0; i < v.length; i++) v[i] -= mean;
        return v;
    }
}
