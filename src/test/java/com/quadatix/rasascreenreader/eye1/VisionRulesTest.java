/*
 * Checks how yoloDetector turns detections into the spoken Persian description and how
 * FaceRecognizer keeps and reloads face samples. describe paints a plain 640 by 480 picture of one
 * grey level and gives CameraStandIn the same pixels along with a detection string. It then runs
 * the detector on a separate thread and returns the speech text its callback received. setUp
 * prepares EyeHost and EyeSettings before every test so that people counting and light warnings
 * are on. The face test needs no camera: it stores 192-long unit vectors and reads them back
 * through a new recognizer.
 */
package com.quadatix.rasascreenreader.eye1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import com.quadatix.rasascreenreader.eye1.face.FaceAnalyzer;
import com.quadatix.rasascreenreader.eye1.face.FaceRecognizer;
import com.quadatix.rasascreenreader.eye1.objectdetection.DetectedObject;
import com.quadatix.rasascreenreader.eye1.objectdetection.yoloDetector;
import com.quadatix.rasascreenreader.eye1.settings.EyeSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.camera.CameraStandIn;

/** The rules the eye screen's descriptions and face store rest on. */
@RunWith(RobolectricTestRunner.class)
public class VisionRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        EyeHost.prepare(app);
        EyeSettings.init(app);
        // Both switches are set on each run because lightWarningForDarkAndGlaringPictures turns
        // the warning off and back on, and the expected texts assume both features are active.
        EyeSettings.setPeopleCountEnabled(true);
        EyeSettings.setLightWarningEnabled(true);
    }

    @Test
    public void overlappingBoxesOfOneClassCountOnce() throws Exception {
        // Each entry reads class@left,top,right,bottom as fractions of the frame, as the direction
        // cases show. The two person boxes span 0.10 to 0.40 and 0.13 to 0.43 at equal height, so
        // they overlap 0.27 of a 0.33 union, about 82%. They are described as one person.
        assertEquals("یک نفر نزدیک سمت چپ.", describe(128, "person@0.10,0.1,0.40,0.9 person@0.13,0.1,0.43,0.9"));
        // These person boxes, 0.20 to 0.45 and 0.60 to 0.90, do not touch, so both count and the
        // text says two people.
        assertEquals("دو نفر سمت چپ، نزدیک.",
                describe(128, "person@0.20,0.1,0.45,0.9 person@0.60,0.1,0.90,0.9"));
        // The chair and couch boxes overlap almost completely but differ in class, so each still
        // gets its own line.
        assertEquals("یک صندلی نزدیک سمت چپ.\nیک مبل نزدیک سمت چپ.",
                describe(128, "chair@0.10,0.3,0.50,0.9 couch@0.12,0.3,0.52,0.9"));
    }

    @Test
    public void directionFromBoxCentreAndDistanceFromBoxSize() throws Exception {
        // Box centres of 0.10, 0.30, 0.50, 0.70 and 0.90 map to fully left, left, ahead, right and
        // fully right. Box areas of 0.02, 0.096 and 0.30 of the frame give "far", no distance word
        // and "near".
        assertEquals("یک صندلی دور کاملاً سمت چپ.", describe(128, "chair@0.05,0.4,0.15,0.6"));
        assertEquals("یک صندلی سمت چپ.", describe(128, "chair@0.18,0.3,0.42,0.7"));
        assertEquals("یک صندلی نزدیک روبه‌رو.", describe(128, "chair@0.25,0.2,0.75,0.8"));
        assertEquals("یک صندلی سمت راست.", describe(128, "chair@0.58,0.3,0.82,0.7"));
        assertEquals("یک صندلی دور کاملاً سمت راست.", describe(128, "chair@0.85,0.4,0.95,0.6"));
    }

    @Test
    public void lightWarningForDarkAndGlaringPictures() throws Exception {
        // describe(20, "") paints every pixel 0xFF141414, because grey * 0x010101 copies the level
        // into red, green and blue. That frame is too dark, so the warning replaces any
        // description.
        assertEquals("محیط خیلی تاریک است. تشخیص ممکن نیست.", describe(20, ""));
        // At level 45 the dark warning comes first and the detection line still follows it.
        assertEquals("محیط تاریک است. تشخیص ممکن است دقیق نباشد.\nیک صندلی نزدیک روبه‌رو.",
                describe(45, "chair@0.25,0.2,0.75,0.8"));
        assertEquals("نور خیلی زیاد است. دوربین را کمی جابه\u200cجا کنید.", describe(245, ""));
        // Mid grey with no detections gives the plain "nothing detected" text and no light
        // warning.
        assertEquals("چیزی تشخیص داده نشد", describe(128, ""));
        EyeSettings.setLightWarningEnabled(false);
        // With the warning off, even a very dark frame only yields "nothing detected".
        assertEquals("چیزی تشخیص داده نشد", describe(20, ""));
        // Turned back on so the setting does not leak into later tests in the same process.
        EyeSettings.setLightWarningEnabled(true);
    }

    @Test
    public void tenSamplesAPersonOldestDropped() {
        FaceRecognizer faces = new FaceRecognizer();
        // Eleven samples for one name, along axes 0 to 10; the store keeps ten, so the axis-0
        // sample is the one dropped.
        for (int i = 0; i < 11; i++) faces.addEmbedding("علی", unit(i));
        assertEquals(10, faces.sampleCount("علی"));
        // A fresh FaceRecognizer sees the same ten samples, so addEmbedding persists them beyond
        // the instance.
        FaceRecognizer reloaded = new FaceRecognizer();
        assertEquals(10, reloaded.sampleCount("علی"));
        // unit(0) is orthogonal to every kept sample because only its axis was dropped, so nobody
        // is identified.
        assertNull(reloaded.identify(unit(0), null));
        // unit(10) equals the newest stored sample and is identified.
        assertEquals("علی", reloaded.identify(unit(10), null));
    }

    private static float[] unit(int axis) {
        float[] v = new float[192];
        v[axis] = 1f;
        return v;
    }

    /** What the detector says of a plain picture of this grey level that is said to show says. */
    private static String describe(int grey, String says) throws Exception {
        int[] argb = new int[640 * 480];
        // An opaque pixel whose three colour channels all equal grey; for 128 that is 0xFF808080.
        Arrays.fill(argb, 0xFF000000 | grey * 0x010101);
        // The camera receives the same pixels plus the detection string, so the detector and the
        // bitmap below agree on the picture.
        CameraStandIn.show(argb, 640, 480, says);
        Bitmap picture = Bitmap.createBitmap(argb, 640, 480, Bitmap.Config.ARGB_8888);
        AtomicReference<String> said = new AtomicReference<>();
        // The camera's analyzer thread runs the detector, as on the eye screen.
        Thread camera = new Thread(() -> {
            yoloDetector detector = new yoloDetector("6909D.GTA", "D46E4.GTA", new FaceAnalyzer());
            detector.detect(picture, 0, new yoloDetector.DetectionCallback() {
                @Override
                public void onSuccess(List<DetectedObject> objects, String speechText) {
                    said.set(speechText);
                }

                @Override
                public void onError(Exception e) {
                    said.set("error: " + e);
                }
            });
            detector.close();
        });
        // said is read only after join returns, so describe gives back whatever the callback set
        // on that thread, or null if neither callback ran.
        camera.start();
        camera.join();
        return said.get();
    }
}
