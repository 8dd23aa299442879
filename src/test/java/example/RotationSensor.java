package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The game rotation vector sensor, on Robolectric's sensor manager: events for a phone turned up
 * or down by an angle from straight ahead.
 */
public class RotationSensor {
    public final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
    private final SensorManager manager;

    public RotationSensor(Context context) {
        manager = context.getSystemService(SensorManager.class);
        // Without this the sensor manager would not list the sensor.
        shadowOf(manager).addSensor(sensor);
    }

    /** A rotation of the given degrees about the screen's horizontal axis, as a unit quaternion. */
    public SensorEvent event(double pitchDegrees) {
        // Values are x, y, z, w of a unit quaternion about the x axis: 90 degrees gives about
        // 0.7071, 0, 0, 0.7071.
        double half = Math.toRadians(pitchDegrees) / 2;
        return SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{(float) Math.sin(half), 0, 0, (float) Math.cos(half)}).build();
    }

    /** Sends the event to the registered listeners, times over. */
    public void turn(double pitchDegrees, int times) {
        // A new event is built for each send.
        for (int i = 0; i < times; i++) shadowOf(manager).sendSensorEventToListeners(event(pitchDegrees));
    }
}
