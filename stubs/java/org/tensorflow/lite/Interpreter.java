// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite), whose native library
// ships for Android only, and for the app's four vision models, which are not in the repository.
package org.tensorflow.lite;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.vision.Scene;
import standin.vision.Sight;

/**
 * Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite), whose native library
 * ships for Android only, and for the app's four models, which are not in the repository. The model
 * files are plain-text placeholders ("kind=", "input=", "output=" and, for the detector,
 * "classes=" lines); this class runs the kind of model the placeholder names, from the input it is
 * given:
 * <ul>
 * <li>object-detector (NHWC RGB/255 in, rows x1,y1,x2,y2,score,class out): people are found in the
 * pixels by OpenCV (standin.vision.Sight); other objects are taken from what the picture is said
 * to show (standin.vision.Scene);</li>
 * <li>gender (out: male, female) and age (out: 101 year buckets, or one value in hundreds of
 * years): from the described person whose face looks most like the input face;</li>
 * <li>face-embedding ((x-127.5)/128 in): the face's own grey pixels as a grid, so the same face
 * gives a near vector and another face a distant one.</li>
 * </ul>
 */
public final class Interpreter implements AutoCloseable {

    /** Stand-in for Interpreter.Options: thread count, NNAPI use and delegates are kept only. */
    public static class Options {
        int numThreads = -1;
        boolean useNNAPI;
        final List<Delegate> delegates = new ArrayList<>();

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            this.useNNAPI = useNNAPI;
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            delegates.add(delegate);
            return this;
        }
    }

    private final String kind;
    private final int[] inputShape;
    private final int[] outputShape;
    private final List<String> classes;
    private boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer copy = model.duplicate();
        copy.rewind();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        Map<String, String> fields = new HashMap<>();
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        kind = fields.get("kind");
        if (kind == null || !fields.containsKey("input") || !fields.containsKey("output")) {
            throw new IllegalArgumentException("Not a model placeholder this stand-in can run");
        }
        inputShape = shape(fields.get("input"));
        outputShape = shape(fields.get("output"));
        classes = fields.containsKey("classes")
                ? Arrays.asList(fields.get("classes").split(",")) : new ArrayList<>();
    }

    private static int[] shape(String text) {
        String[] parts = text.split(",");
        int[] s = new int[parts.length];
        for (int i = 0; i < parts.length; i++) s[i] = Integer.parseInt(parts[i].trim());
        return s;
    }

    public Tensor getInputTensor(int index) {
        return () -> inputShape.clone();
    }

    public Tensor getOutputTensor(int index) {
        return () -> outputShape.clone();
    }

    public void run(Object input, Object output) {
        if (closed) throw new IllegalStateException("Interpreter has been closed");
        int height = inputShape[1];
        int width = inputShape[2];
        boolean faceNet = kind.equals("face-embedding");
        int[] argb = pixels((ByteBuffer) input, width, height, faceNet);
        switch (kind) {
            case "object-detector":
                detect(argb, width, height, ((float[][][]) output)[0]);
                break;
            case "gender": {
                Scene scene = Scene.current();
                Scene.Person p = scene == null ? null : scene.personFor(argb, width, height);
                float[] out = ((float[][]) output)[0];
                boolean known = p != null && p.gender != null;
                out[0] = !known ? 0.5f : p.gender.equals("woman") ? 0.1f : 0.9f;
                out[out.length - 1] = !known ? 0.5f : 1f - out[0];
                break;
            }
            case "age": {
                Scene scene = Scene.current();
                Scene.Person p = scene == null ? null : scene.personFor(argb, width, height);
                float[] out = ((float[][]) output)[0];
                Arrays.fill(out, 0f);
                if (p != null && p.age >= 0) {
                    if (out.length == 1) out[0] = p.age / 100f;
                    else out[Math.min(p.age, out.length - 1)] = 1f;
                }
                break;
            }
            case "face-embedding": {
                Mat gray = Sight.gray(argb, width, height);
                // The face fills the middle two thirds of the crop; the rest is margin.
                Rect face = new Rect(width / 6, height / 6, width * 2 / 3, height * 2 / 3);
                float[] out = ((float[][]) output)[0];
                float[] grid = Sight.grid(gray, face, 16, out.length / 16);
                System.arraycopy(grid, 0, out, 0, Math.min(grid.length, out.length));
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown model kind: " + kind);
        }
    }

    /** The NHWC float input back to packed ARGB pixels. */
    private static int[] pixels(ByteBuffer input, int width, int height, boolean faceNet) {
        ByteBuffer in = input.duplicate().order(ByteOrder.nativeOrder());
        in.rewind();
        FloatBuffer f = in.asFloatBuffer();
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int r = channel(f.get(), faceNet);
            int g = channel(f.get(), faceNet);
            int b = channel(f.get(), faceNet);
            argb[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return argb;
    }

    private static int channel(float v, boolean faceNet) {
        float p = faceNet ? v * 128f + 127.5f : v * 255f;
        return Math.max(0, Math.min(255, Math.round(p)));
    }

    /**
     * Fills detector rows. The input is the picture stretched to a square; it is put back to the
     * picture's own proportions before OpenCV looks for people in it.
     */
    private void detect(int[] argb, int width, int height, float[][] rows) {
        for (float[] row : rows) Arrays.fill(row, 0f);
        Scene scene = Scene.current();
        float aspect = scene == null ? width / (float) height : scene.aspect;
        int w = aspect >= 1 ? width : Math.round(height * aspect);
        int h = aspect >= 1 ? Math.round(width / aspect) : height;
        Mat gray = Sight.gray(argb, width, height);
        Mat shaped = new Mat();
        Imgproc.resize(gray, shaped, new Size(w, h), 0, 0, Imgproc.INTER_AREA);

        int n = 0;
        int person = classes.indexOf("person");
        for (Sight.Found p : Sight.people(shaped)) {
            if (n >= rows.length) break;
            put(rows[n++], p.box.x / (float) w, p.box.y / (float) h, (p.box.x + p.box.width) / (float) w,
                    (p.box.y + p.box.height) / (float) h, p.score, person);
        }
        if (scene != null) {
            for (Scene.Thing t : scene.things) {
                int id = classes.indexOf(t.label);
                if (id < 0 || n >= rows.length) continue;
                put(rows[n++], t.left, t.top, t.right, t.bottom, 0.9f, id);
            }
        }
    }

    private static void put(float[] row, float x1, float y1, float x2, float y2, float score, int id) {
        row[0] = x1;
        row[1] = y1;
        row[2] = x2;
        row[3] = y2;
        row[4] = score;
        row[5] = id;
    }

    @Override
    public void close() {
        closed = true;
    }
}
