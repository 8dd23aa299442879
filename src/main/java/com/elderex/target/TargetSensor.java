/*
 * Owns one process-wide instance that registers a TargetSensorEventListener with the system
 * SensorManager. A TargetView creates the instance through createInstance, which also completes
 * readyFuture so that queued module calls can proceed. Callers then set the view, context, display
 * size and target number, each passed straight to the listener. The sensorStarted flag makes
 * repeated start, stop and pause calls no-ops: start resets the listener and registers it, stop
 * unregisters and resets, and pause only unregisters.
 */
package com.elderex.target;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.ReactContext;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class TargetSensor {
    private static final String TAG = "TargetSensor";
    private static TargetSensor ourInstance;
    /**
     * Completed with true only by the first createInstance call and never reset, so after that
     * every whenComplete callback runs immediately.
     */
    public static CompletableFuture<Boolean> readyFuture = new CompletableFuture<>();
    // TODO: check what is best frequency
    private final static double SENSOR_FREQUENCY = 1 / 60.0;    // in seconds
    private boolean sensorStarted = false;
    // sensor
    private SensorManager mSensorManager;
    private final TargetSensorEventListener mTargetSensorListener = new TargetSensorEventListener();


    public TargetSensor(ReactContext context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mTargetSensorListener.setContext(context);
    }


    public static void createInstance(ReactContext context) {
        // Later calls are ignored, so the first context passed here is the one the SensorManager
        // is obtained from.
        if (ourInstance == null) {
            ourInstance = new TargetSensor(context);
            // This then allows other modules to call readyFuture.whenComplete(..)
            // and be sure that the Sensor is effectively built
            readyFuture.complete(true);
        }
    }

    public static TargetSensor getInstance() {
        return ourInstance;
    }

    public void setView(View view) {
        mTargetSensorListener.setView(view);
    }

    public void setContext(ReactContext context) {
        mTargetSensorListener.setContext(context);
    }

    public void setTargetNumber(int targetNumber) {
        mTargetSensorListener.setTargetNumber(targetNumber);
    }

    public void setDisplaySize(Point size) {
        mTargetSensorListener.setDisplaySize(size);
    }

    public void startSensor() {
        if (sensorStarted) return;
        Log.v(TAG, "START sensor");
        sensorStarted = true;
        // Clears the reference orientation, ignored-event count, target number and zone flag, so
        // each start recalibrates on fresh readings.
        mTargetSensorListener.reset();
        Sensor defaultSensor = mSensorManager.getDefaultSensor(mTargetSensorListener.getSensorType());
        // First see if there's a sensor available
        if (defaultSensor == null) {
            Log.v(TAG, "Sensor not available");
            sensorStarted = false;
            // List available sensors
            List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
            Log.v(TAG, "Number of sensors " + deviceSensors.size());
            for (Sensor sensor : deviceSensors) {
                Log.v(TAG, sensor.toString());
            }
        }
        // Converts the period to microseconds: 1/60 of 1,000,000 is 16666.67, truncated to 16666
        // µs, which requests about 60 events per second.
        int sensorFrequency = (int) (SENSOR_FREQUENCY * TimeUnit.MICROSECONDS.convert(1, TimeUnit.SECONDS));
        mSensorManager.registerListener(mTargetSensorListener, defaultSensor, sensorFrequency);
    }

    public void stopSensor() {
        // Having a sensorStarted variable is a safety against several 'starts'
        if (!sensorStarted) return;
        Log.v(TAG, "STOP sensor");
        sensorStarted = false;
        mSensorManager.unregisterListener(mTargetSensorListener);
        mTargetSensorListener.reset();
    }

    public void pauseSensor() {
        if (!sensorStarted) return;
        Log.v(TAG, "PAUSE sensor");
        sensorStarted = false;
        mSensorManager.unregisterListener(mTargetSensorListener);
    }

}
