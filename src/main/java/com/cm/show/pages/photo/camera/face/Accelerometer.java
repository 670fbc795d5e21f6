/*
 * Keeps one process-wide reading of how the phone is held: a static listener updates direction
 * from the accelerometer, and getDirection registers that listener once through start() before
 * returning the last value, which stays 0 until a reading arrives.
 */
package com.cm.show.pages.photo.camera.face;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cmcm.BloodEyeApplication;

/**
 * Which way up the phone is held, from the accelerometer: 0 upright, 1 turned left, 2 upside
 * down, 3 turned right. The sensor is listened to from the first getDirection() on.
 */
public class Accelerometer {

    private static volatile int direction = 0;
    private static boolean started;

    private static final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            // A reading where neither axis passes 3 is too weak to show a side, so the last
            // direction stays; e.g. x=1, y=2 changes nothing.
            if (Math.abs(x) > 3 || Math.abs(y) > 3) {
                // The stronger axis decides: x=-8, y=2 gives 3; x=1, y=9.5 gives 0.
                if (Math.abs(x) > Math.abs(y)) {
                    direction = x > 0 ? 1 : 3;
                } else {
                    direction = y > 0 ? 0 : 2;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private Accelerometer() {
    }

    public static int getDirection() {
        start();
        return direction;
    }

    private static synchronized void start() {
        if (started) {
            return;
        }
        Context context = BloodEyeApplication.getContext();
        SensorManager sm = context == null ? null : (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // started is set only after a registration succeeds, so with no context or no
        // accelerometer each later call tries again.
        if (sensor != null) {
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            started = true;
        }
    }
}
