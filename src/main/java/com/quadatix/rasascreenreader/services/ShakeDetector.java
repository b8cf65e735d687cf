/*
 * Turns accelerometer readings into shake events. After startListening registers it, each
 * reading's acceleration beyond gravity is compared with a threshold. A shake goes to the single
 * listener at most once per cooldown, and stopListening unregisters the detector.
 */
package com.quadatix.rasascreenreader.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.quadatix.rasascreenreader.untils.Logger;

public class ShakeDetector implements SensorEventListener {

    private static final String TAG = "ShakeDetector";
    /**
     * Both limits are static, so the setters change them for every ShakeDetector instance, not
     * only the one they are called on.
     */
    private static float SHAKE_THRESHOLD = 19f;
    private static long SHAKE_COOLDOWN = 1000;

    public interface ShakeListener {
        void onShakeDetected();
    }

    private ShakeListener listener;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private long lastShakeTime = 0;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        listener = null;
    }

    /**
     * False when the device has no default accelerometer. In that case startListening only logs a
     * warning.
     */
    public boolean isAvailable() {
        return accelerometer != null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Vector magnitude minus standard gravity. A phone at rest reads about 9.81 and gives
        // about 0, so the default threshold of 19 needs a total of about 28.8 m/s².
        float acceleration = (float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        long currentTime = System.currentTimeMillis();

        // The cooldown is measured from the last reported shake. With 1000 ms, a burst of strong
        // readings within one second yields a single event.
        if (acceleration > SHAKE_THRESHOLD && currentTime - lastShakeTime > SHAKE_COOLDOWN) {
            Logger.d(TAG, "Shake detected! Acceleration: " + acceleration);

            if (listener != null) {
                listener.onShakeDetected();
            }
            // Updated even when no listener is attached, so the cooldown still applies.
            lastShakeTime = currentTime;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    public void setShakeCooldown(long shakeCooldown) {
        ShakeDetector.SHAKE_COOLDOWN = shakeCooldown;
    }

    public void setShakeThreshold(float shakeThreshold) {
        ShakeDetector.SHAKE_THRESHOLD = shakeThreshold;
    }

    public void startListening() {
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            Logger.d(TAG, "ShakeDetector started listening.");
        } else {
            Logger.w(TAG, "Accelerometer not available. Shake detection disabled.");
        }
    }

    public void stopListening() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            Logger.d(TAG, "ShakeDetector stopped listening.");
        }
    }

}
