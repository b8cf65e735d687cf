package com.quadatix.rasascreenreader.eye1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.quadatix.rasascreenreader.untils.CopyAssets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.camera.CameraStandIn;

/**
 * The phone's part in the camera tests: the model files copied as the app's start copies them, the
 * camera permissions granted, the camera stand-in in place and showing a picture of
 * src/test/resources/eye (two-people-chair.png is OpenCV's sample basketball1.png), the main
 * looper run while the app's camera and detector threads work, and the app's services started as
 * the system starts them (its speech goes through one).
 */
final class EyeHost {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** What the test picture shows beyond its pixels: a chair, and the two men left to right. */
    static final String TWO_PEOPLE_CHAIR = "chair@0.68,0.55,0.78,0.95 person:man:30 person:man:25";

    private EyeHost() {
    }

    static void prepare(Application app) {
        CopyAssets.copyModelWithProgress(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        CameraStandIn.install();
        host.HostTextToSpeech.takeSpoken();
    }

    static File picture(String name) {
        return new File("src/test/resources/eye/" + name).getAbsoluteFile();
    }

    /** Runs the main looper until CameraX is up and a screen's camera bound (at most 10 s). */
    static void cameraBound() throws InterruptedException {
        ListenableFuture<ProcessCameraProvider> provider =
                ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication());
        until(provider::isDone, 10_000);
        idle();
    }

    /** Runs the main looper until the view shows text (at most ms of real time); returns it. */
    static String shownWithin(TextView view, long ms) throws InterruptedException {
        until(() -> view.getText().length() > 0, ms);
        return view.getText().toString();
    }

    /** Runs the main looper until done holds, at most ms of real time. */
    static void until(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Whether the app speaks this text within ms of real time. */
    static boolean says(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            for (String s : host.HostTextToSpeech.takeSpoken()) {
                if (s.substring(0, s.lastIndexOf(" -> ")).equals(text)) return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs what is due on the main looper and starts the app's services it asked for. */
    static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> c = services.get(cls);
                if (c == null || c.get().getApplication() != app) services.put(cls, c = Robolectric.buildService(cls, i).create());
                c.withIntent(i).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
