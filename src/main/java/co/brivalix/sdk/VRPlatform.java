/*
 * Watches the device's proximity sensor to tell when the headset is removed, and fires a shared
 * signal that listeners get from getHeadsetRemovedSignal. It also supplies the platform's scene
 * objects, which is an empty list. The listener is registered in the constructor, so readings
 * begin as soon as BrivalixSDK's start builds the platform.
 */
package co.brivalix.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import co.brivalix.sdk.render.RenderObject;
import co.brivalix.util.EventSignal;

import java.util.Collections;
import java.util.List;

/**
 * The headset the SDK runs in. A proximity sensor tells whether the headset is worn: when it
 * reports "far", the headset was taken off.
 */
public class VRPlatform implements SensorEventListener {
    private final EventSignal headsetRemovedSignal = new EventSignal();
    private final Sensor proximitySensor;

    public VRPlatform(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service or no proximity sensor the field stays null, so no listener is
        // registered and supportsHeadsetDetection returns false.
        proximitySensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor != null)
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public boolean supportsHeadsetDetection() {
        return proximitySensor != null;
    }

    public EventSignal getHeadsetRemovedSignal() {
        return headsetRemovedSignal;
    }

    /**
     * The platform adds no render objects of its own to the theater.
     */
    public List<RenderObject> getSceneObjects() {
        return Collections.emptyList();
    }

    /**
     * The signal fires on every far reading, not only on a change; for example, a sensor with
     * maximum range 5 fires on a reading of 5 but not on 0.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Near is below the sensor's maximum range; anything at or past it is far.
        if (event.values.length > 0 && event.values[0] >= proximitySensor.getMaximumRange())
            headsetRemovedSignal.fire();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
