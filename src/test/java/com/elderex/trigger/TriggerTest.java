/*
 * Robolectric tests of Trigger, which connects to a camera through GPhoto2 over PTP or USB and
 * reports progress as "state" and "error" property changes. listenTo records both in order, so a
 * test can compare the whole sequence. The tests cover a PTP session that previews, shortens the
 * shutter on a bright live view, captures and closes. They also cover closing during a capture,
 * luminance arriving while a capture is scheduled, the shutter-adjustment curve, an address that
 * cannot be reached, and the checks and port naming of a USB open.
 */
package com.elderex.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import com.angryelectron.gphoto2.GPhoto2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import example.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class TriggerTest {
    /**
     * Copy-on-write lists let listeners append from another thread while the test thread reads.
     */
    private final List<Object> states = new CopyOnWriteArrayList<>();
    private final List<Object> errors = new CopyOnWriteArrayList<>();

    @Before
    public void bluetoothName() {
        // This sets the phone's Bluetooth name and grants the permission needed to read it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().setName("Test Phone");
    }

    private Trigger listenTo(Trigger trigger) {
        trigger.addPropertyChangeListener("state", e -> states.add(e.getNewValue()));
        trigger.addPropertyChangeListener("error", e -> errors.add(e.getNewValue()));
        return trigger;
    }

    /**
     * The private mGPhotoInstance field is replaced by reflection, so a test can supply its own
     * GPhoto2 before opening.
     */
    private static void useCamera(Trigger trigger, GPhoto2 camera) throws ReflectiveOperationException {
        Field driver = Trigger.class.getDeclaredField("mGPhotoInstance");
        driver.setAccessible(true);
        driver.set(trigger, camera);
    }

    private void awaitState(Trigger trigger, Trigger.TriggerState state) throws InterruptedException {
        ReactHost.runUntil(() -> trigger.getState() == state);
    }

    @Test
    public void ptpConnectionPreviewsAdjustsExposureCapturesAndCloses() throws Exception {
        MjpegView liveView = new MjpegView(RuntimeEnvironment.getApplication());
        liveView.surfaceCreated(liveView.getHolder());
        Trigger trigger = listenTo(Trigger.createInstance());
        trigger.setLiveView(liveView);
        File saveDir = RuntimeEnvironment.getApplication().getFilesDir();
        trigger.setSavePath(saveDir.getPath());

        // Progress after openPTP is followed by waiting for states, not by the call returning.
        trigger.openPTP("127.0.0.1", "/libs");
        awaitState(trigger, Trigger.TriggerState.PREVIEW_RUNNING);
        assertEquals("Stand-in DSLR", trigger.getName());
        // The bright first frames make the camera shorten its shutter until the preview is near mid-grey
        ReactHost.runUntil(() -> liveView.getLuminance() > 0 && liveView.getLuminance() < 150);
        // PREVIEW_RUNNING is awaited again because auto-exposure passes through
        // TRIGGER_AUTOEXPOSURE, as the state list checked below shows.
        awaitState(trigger, Trigger.TriggerState.PREVIEW_RUNNING);

        Vector<String> captured = trigger.capture();
        assertEquals(1, captured.size());
        // The captured file must be in the save directory and must not be empty.
        assertEquals(saveDir, new File(captured.get(0)).getParentFile());
        assertTrue(new File(captured.get(0)).length() > 0);

        trigger.close();
        // The wait ends only when the latest state is STOPPED and the connection flag is cleared.
        ReactHost.runUntil(() -> !trigger.isConnected() && states.get(states.size() - 1) == Trigger.TriggerState.STOPPED);
        // The first four states are fixed in order. CAPTURING and STOPPED only need to appear
        // somewhere.
        assertEquals(List.of(Trigger.TriggerState.CONNECTING_PTP, Trigger.TriggerState.PREVIEW_STARTING,
                Trigger.TriggerState.PREVIEW_RUNNING, Trigger.TriggerState.TRIGGER_AUTOEXPOSURE),
                states.subList(0, 4));
        assertTrue(states.containsAll(List.of(Trigger.TriggerState.CAPTURING, Trigger.TriggerState.STOPPED)));
        assertEquals(List.of(), errors);
    }

    @Test
    public void closeDuringACaptureStopsTheThreadAndReleasesTheCamera() throws Exception {
        Trigger trigger = listenTo(new Trigger());
        // This camera's capture calls close on the Trigger first and then runs the normal capture.
        GPhoto2 camera = new GPhoto2() {
            @Override
            public Vector<String> capture() throws GPhotoException, IOException {
                trigger.close();
                return super.capture();
            }
        };
        useCamera(trigger, camera);
        trigger.setSavePath(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        trigger.openPTP("127.0.0.1", "/libs");
        awaitState(trigger, Trigger.TriggerState.PREVIEW_RUNNING);

        // The capture still returns its one file, even though close ran during it.
        assertEquals(1, trigger.capture().size());
        // Close has finished once Trigger no longer holds this camera instance.
        ReactHost.runUntil(() -> trigger.getGphotoInstance() != camera);
        assertEquals(Trigger.TriggerState.STOPPED, trigger.getState());
    }

    @Test
    public void luminanceDuringACaptureLeavesTheCaptureScheduled() throws Exception {
        MjpegView liveView = new MjpegView(RuntimeEnvironment.getApplication());
        liveView.surfaceCreated(liveView.getHolder());
        Trigger trigger = new Trigger();
        trigger.setLiveView(liveView);
        List<Object> luminances = new CopyOnWriteArrayList<>();
        liveView.addPropertyChangeListener("luminance", e -> luminances.add(e.getNewValue()));
        GPhoto2 camera = new GPhoto2();
        // A camera is opened directly to get a real preview frame; the Trigger itself is never
        // connected.
        camera.openPTP("ptpip:127.0.0.1", "TestPhone", "/libs");
        byte[] frame = camera.capturePreview(false);

        // The state is set to CAPTURING by hand, and the luminance event fed below must leave it
        // unchanged.
        trigger.setState(Trigger.TriggerState.CAPTURING);
        ReactHost.runUntil(() -> {
            liveView.setData(frame);
            return !luminances.isEmpty();
        });
        assertEquals(Trigger.TriggerState.CAPTURING, trigger.getState());
    }

    @Test
    public void shutterAdjustmentFollowsTheLuminanceCurve() throws Exception {
        Trigger trigger = new Trigger();
        Field luminance = Trigger.class.getDeclaredField("mPreviewLuminance");
        luminance.setAccessible(true);
        // Luminance 228 gives +8, 28 gives −8 and 178 gives +1, while 95, 128 and 160 give no
        // change.
        int[][] cases = {{228, 8}, {28, -8}, {178, 1}, {160, 0}, {128, 0}, {95, 0}};
        for (int[] c : cases) {
            luminance.setInt(trigger, c[0]);
            assertEquals("luminance " + c[0], c[1], trigger.calculateShutterAdjustment());
        }
    }

    @Test
    public void refusedManualIpEndsInCameraNotFoundAndStopped() throws Exception {
        Trigger trigger = listenTo(new Trigger());
        // A .invalid name cannot resolve, so the Trigger must go from CONNECTING_PTP straight to
        // STOPPED with a single CameraNotFound error.
        trigger.openPTP("camera.invalid", "/libs");
        ReactHost.runUntil(() -> states.size() == 2);
        assertEquals(List.of(Trigger.TriggerState.CONNECTING_PTP, Trigger.TriggerState.STOPPED), states);
        assertEquals(List.of("CameraNotFound"), errors);
    }

    /**
     * Records the port string that Trigger passes to open, then opens as normal.
     */
    static class RecordingCamera extends GPhoto2 {
        volatile String port;

        @Override
        public void open(int fd, int vendorId, int productId, int deviceClass, String port, String libsPath) throws GPhotoException {
            this.port = port;
            super.open(fd, vendorId, productId, deviceClass, port, libsPath);
        }
    }

    @Test
    public void usbOpenNeedsADeviceAndADescriptorAndNamesTheBusPort() throws Exception {
        Trigger trigger = listenTo(new Trigger());
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04a9, 0x3218, 0, 0, 0, null, null, "1",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // A zero descriptor and a null device must each throw "Device not ready" and emit no
        // state, as the final state list shows.
        for (Object[] bad : new Object[][]{{0, device}, {7, null}}) {
            try {
                trigger.open((Integer) bad[0], (UsbDevice) bad[1], "/libs");
                fail();
            } catch (IOException e) {
                assertEquals("Device not ready", e.getMessage());
            }
        }

        RecordingCamera camera = new RecordingCamera();
        useCamera(trigger, camera);
        trigger.open(7, device, "/libs");
        awaitState(trigger, Trigger.TriggerState.PREVIEW_RUNNING);
        // The port is built from the bus and device numbers in the path /dev/bus/usb/001/002.
        assertEquals("usb:001,002", camera.port);
        trigger.close();
        // Nothing waits after close, so STOPPED must already be recorded when close returns.
        assertEquals(List.of(Trigger.TriggerState.CONNECTING_USB, Trigger.TriggerState.PREVIEW_STARTING,
                Trigger.TriggerState.PREVIEW_RUNNING, Trigger.TriggerState.STOPPED), states);
    }
}
