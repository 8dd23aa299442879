/*
 * Robolectric tests of a target view placed over the Camera2 preview and driven by a rotation
 * sensor helper. They check where the view's centre lands and which zone events reach JS. Setup
 * starts the camera view, lays out a 100x100 target and starts the sensor, so each sample moves
 * the target through its translation. The tests cover aiming straight ahead, the targets for steps
 * 1 and 2, pulling off-screen positions onto the edge, and what pause and stop do to the
 * reference.
 */
package com.elderex.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import com.elderex.camera2.Camera2Package;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import example.CameraDevice;
import example.ReactHost;
import example.RotationSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDevice.Session.class, CameraDevice.Texture.class})
public class TargetTest {
    private ReactHost host;
    private RotationSensor rotation;
    private TargetView view;

    @Before
    public void targetOverTheCamera() throws Exception {
        ReactHost.newProcess();
        host = new ReactHost(new Camera2Package(), new TargetPackage());
        CameraDevice.addCameras(host.application);
        rotation = new RotationSensor(host.application);
        // The camera view shows 1080x1440; the target is 100x100
        CameraDevice.startCamera2(host);
        view = (TargetView) host.viewManager("Target").createView(host.themedContext);
        view.layout(0, 0, 100, 100);
        host.call("Target", "startSensor");
    }

    @After
    public void closeApp() {
        host.context.onHostPause();
        host.context.onHostDestroy();
    }

    private String centre() {
        // Adding half of the 100-pixel size to the translation gives the centre, rounded to whole
        // pixels.
        return Math.round(view.getTranslationX() + 50) + "," + Math.round(view.getTranslationY() + 50);
    }

    private List<String> zoneEvents() {
        return ReactHost.events().stream().filter(event -> event.startsWith("changeInTheZone")).toList();
    }

    @Test
    public void straightAheadIsInTheZoneAndTurningAwayLeavesIt() throws Exception {
        rotation.turn(20, 45);
        assertEquals("540,720", centre());
        assertEquals(List.of(), zoneEvents());

        rotation.turn(0, 3);
        assertEquals("540,720", centre());
        rotation.turn(10, 3);
        // sin(10°) of the screen height below the centre
        assertEquals("540,970", centre());
        // Entering the zone and leaving it each send one changeInTheZone event, in that order.
        assertEquals(List.of("changeInTheZone true", "changeInTheZone false"), zoneEvents());
    }

    @Test
    public void targetsOneAndTwoSitLeftAndRight() throws Exception {
        rotation.turn(0, 46);
        // A sample after each step change lets the target be placed for that step.
        host.viewManager("Target").updateProperty(view, "step", 1);
        rotation.turn(0, 1);
        // Step 1 sits at x = 54 and step 2 at 1080 − 54 = 1026, mirrored about the centre line x =
        // 540.
        assertEquals("54,720", centre());
        host.viewManager("Target").updateProperty(view, "step", 2);
        rotation.turn(0, 1);
        assertEquals("1026,720", centre());
    }

    @Test
    public void offScreenProjectionIsPulledOntoTheEdge() throws Exception {
        rotation.turn(0, 46);
        // sin(40°) of the screen height lies beyond the bottom and the top edges; the target meets
        // each edge on the line from (540,1645) or (540,-205) toward (490,670)
        rotation.turn(40, 1);
        // The bottom edge is y = 1440 and the top edge is y = 0. Along the lines toward (490,
        // 670), x there rounds to 530 and 529.
        assertEquals("530,1440", centre());
        rotation.turn(-40, 1);
        assertEquals("529,0", centre());
    }

    @Test
    public void pauseKeepsTheReferenceAndStopResetsIt() throws Exception {
        SensorManager manager = host.application.getSystemService(SensorManager.class);
        rotation.turn(0, 46);
        // The registered listener is kept so the test can feed it samples after it is
        // unregistered.
        SensorEventListener listener = shadowOf(manager).getListeners().get(0);
        host.call("Target", "pauseSensor");
        assertFalse(shadowOf(manager).hasListener(listener));
        // A sample still on its way is placed against the kept reference
        listener.onSensorChanged(rotation.event(10));
        // Measured against the kept reference, 10 degrees moves the centre to y = 970, as in the
        // first test.
        assertEquals("540,970", centre());

        host.call("Target", "startSensor");
        rotation.turn(0, 46);
        host.call("Target", "stopSensor");
        assertFalse(shadowOf(manager).hasListener(listener));
        // stopSensor has reset the reference, so the same late sample leaves the target at the
        // centre.
        listener.onSensorChanged(rotation.event(10));
        assertEquals("540,720", centre());
    }
}
