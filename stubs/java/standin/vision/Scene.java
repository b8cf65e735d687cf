// Part of the stand-ins for the app's vision models: what the picture in front of the stand-in
// camera shows beyond what OpenCV finds in its pixels, as the host describes it.
package standin.vision;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Part of the stand-ins for the app's vision models: what the picture in front of the camera shows
 * beyond what OpenCV can find in its pixels. It is set together with the picture (the runner's
 * camera step, or a test) from a plain description, items separated by spaces:
 * <ul>
 * <li>{@code chair@0.62,0.55,0.80,0.98}: an object by its detector label (spaces written as _) and
 * its box as fractions of the picture's width and height (left, top, right, bottom);</li>
 * <li>{@code person:woman:30}, {@code person:man}: a person's gender and age, given for the faces
 * in the picture from left to right.</li>
 * </ul>
 * The models' stand-ins read it: objects for the detector, gender and age for their models.
 */
public final class Scene {
    private static final int LOOK = 8;

    /** An object the description names, box in fractions of the picture. */
    public static final class Thing {
        public final String label;
        public final float left, top, right, bottom;

        Thing(String label, float left, float top, float right, float bottom) {
            this.label = label;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /** A described person: gender ("man", "woman" or null), age (-1 unknown), face look. */
    public static final class Person {
        public final String gender;
        public final int age;
        float[] look;

        Person(String gender, int age) {
            this.gender = gender;
            this.age = age;
        }
    }

    private static volatile Scene current;

    /** Width over height of the picture. */
    public final float aspect;
    public final List<Thing> things = new ArrayList<>();
    public final List<Person> people = new ArrayList<>();

    private Scene(float aspect) {
        this.aspect = aspect;
    }

    public static Scene current() {
        return current;
    }

    /** Sets the picture now in view (packed ARGB) and what it shows. */
    public static void set(int[] argb, int width, int height, String says) {
        Scene scene = new Scene(width / (float) height);
        for (String item : (says == null ? "" : says.trim()).split("\\s+")) {
            if (item.isEmpty()) continue;
            if (item.startsWith("person:")) {
                String[] p = item.split(":");
                String gender = p.length > 1 && !p[1].isEmpty() ? p[1].toLowerCase(Locale.ROOT) : null;
                int age = p.length > 2 ? Integer.parseInt(p[2]) : -1;
                scene.people.add(new Person(gender, age));
            } else if (item.contains("@")) {
                String label = item.substring(0, item.indexOf('@')).replace('_', ' ').toLowerCase(Locale.ROOT);
                String[] b = item.substring(item.indexOf('@') + 1).split(",");
                scene.things.add(new Thing(label, Float.parseFloat(b[0]), Float.parseFloat(b[1]),
                        Float.parseFloat(b[2]), Float.parseFloat(b[3])));
            } else {
                throw new IllegalArgumentException("not understood: " + item);
            }
        }
        if (!scene.people.isEmpty()) {
            Mat gray = Sight.gray(argb, width, height);
            List<Sight.Found> faces = Sight.faces(gray, Math.min(width, height) / 20);
            Collections.sort(faces, (a, b) -> Integer.compare(a.box.x, b.box.x));
            for (int i = 0; i < faces.size() && i < scene.people.size(); i++) {
                scene.people.get(i).look = Sight.grid(gray, widen(faces.get(i).box, width, height), LOOK, LOOK);
            }
        }
        current = scene;
    }

    /** The face box with the 25% margin the face analyzer crops with. */
    private static Rect widen(Rect r, int width, int height) {
        int mx = r.width / 4, my = r.height / 4;
        int l = Math.max(0, r.x - mx), t = Math.max(0, r.y - my);
        int rr = Math.min(width, r.x + r.width + mx), b = Math.min(height, r.y + r.height + my);
        return new Rect(l, t, rr - l, b - t);
    }

    /**
     * The described person whose face looks most like this face crop (packed ARGB), or null when
     * the description names no one. A lone described person needs no comparing.
     */
    public Person personFor(int[] argb, int width, int height) {
        if (people.isEmpty()) return null;
        if (people.size() == 1) return people.get(0);
        float[] look = Sight.grid(Sight.gray(argb, width, height), new Rect(0, 0, width, height), LOOK, LOOK);
        Person best = null;
        double bestScore = -2;
        for (Person p : people) {
            if (p.look == null) continue;
            double score = correlation(look, p.look);
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    static double correlation(float[] a, float[] b) {
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
        return aa == 0 || bb == 0 ? 0 : ab / Math.sqrt(aa * bb);
    }
}
