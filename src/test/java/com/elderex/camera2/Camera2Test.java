/*
 * Robolectric tests of the Camera2 module and view, run against shadowed camera sessions and
 * textures through a helper that records requests and sets the cameras and the preview colour.
 * Before each test the helper's static state is cleared and a new host is built; after it, the
 * host is paused and destroyed. The tests start the camera view and then check the repeating
 * preview request, the events sent to JS and the promise results. They also cover pause and
 * resume, the race between open, close and session setup, and the brightness averaging in
 * BitmapUtils.
 */
package com.elderex.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import example.CameraDevice;
import example.ReactHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDevice.Session.class, CameraDevice.Texture.class})
public class Camera2Test {
    private ReactHost host;

    @Before
    public void newProcess() throws Exception {
        ReactHost.newProcess();
        // The recorded requests, the preview colour and the disconnect flag are static, so they
        // are reset here before each test.
        CameraDevice.requests.clear();
        CameraDevice.previewColor = 0xff808080;
        CameraDevice.Session.disconnected = false;
        host = new ReactHost(new Camera2Package());
        // Cameras are registered on the new host's application, so the host must be built first.
        CameraDevice.addCameras(host.application);
    }

    @After
    public void closeApp() {
        host.context.onHostPause();
        host.context.onHostDestroy();
    }

    @Test
    public void callsBeforeAnyCamera2ViewReject() throws Exception {
        ReactHost.JsPromise promise = host.call("Camera2", "lockCamera");
        // No waiting is needed here: isAvailable rejects the promise before any camera work is
        // done.
        assertTrue(promise.isSettled());
        assertEquals("E_CAMERA_UNAVAILABLE: Camera2 is not available: no Camera2 view has been created", promise.rejection);
    }

    @Test
    public void previewRunsOnTheFirstBackCameraAndReportsItsArea() throws Exception {
        CameraDevice.startCamera2(host);
        // repeating() gives the current repeating request, or null when none is set, as the pause
        // test checks.
        CaptureRequest preview = CameraDevice.repeating();
        assertEquals(Boolean.FALSE, preview.get(CaptureRequest.CONTROL_AE_LOCK));
        assertEquals("1", CameraDevice.cameraId);
        // A 1440x1080 preview stands upright at the bottom of a 1080x1920 portrait view
        assertEquals(List.of("onCameraDimensionChange {top=480.0, left=0.0, width=1080.0, height=1440.0}"), ReactHost.events());

        // This waits until a preview result has recorded an exposure of 0.01 s, so the map holds
        // values before it is read.
        ReactHost.runUntil(() -> Camera2Capture.getInstance().mPreviewInfo.get("exposure").equals(0.01));
        // The module puts every value into the map with putDouble, so ISO arrives as 200.0.
        Map<?, ?> info = (Map<?, ?>) host.call("Camera2", "getPreviewInfo").await();
        assertEquals(200.0, info.get("iso"));
        assertEquals(1.8, (Double) info.get("fNumber"), 1e-6);
        assertEquals(4.2, (Double) info.get("fLength"), 1e-6);
    }

    @Test
    public void pauseAndResumeInAWindowRestartThePreviewAndTheNextPauseStopsIt() throws Exception {
        Camera2View view = CameraDevice.startCamera2(host);
        // The view is attached to an activity window before the pause and resume cycle.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        host.context.onHostPause();
        host.context.onHostResume();
        ReactHost.runUntil(() -> CameraDevice.repeating() != null);
        host.context.onHostPause();
        // After the second pause, no repeating request is left.
        assertNull(CameraDevice.repeating());
    }

    @Test
    public void aSessionConfiguredOnlyAfterThePauseClosedTheCameraLetsTheResumePreview() throws Exception {
        CameraDevice.startCamera2(host);
        Camera2Capture capture = Camera2Capture.getInstance();
        // The camera thread reaches the new session's onConfigured once the pause has closed the camera
        CameraDevice.holdCameraThreadUntil(() -> CameraDevice.field(capture, "mCameraDevice") == null);
        // The session is requested before the pause, so its onConfigured arrives after the camera
        // has closed. The resume must still get a preview running.
        capture.createCameraPreviewSession();
        host.context.onHostPause();
        host.context.onHostResume();
        ReactHost.runUntil(() -> CameraDevice.repeating() != null);
    }

    @Test
    public void anOpenThatFindsTheCameraOpenedByAnotherLeavesItFreeToClose() throws Exception {
        CameraDevice.startCamera2(host);
        Camera2Capture capture = Camera2Capture.getInstance();
        // The open/close semaphore is read by reflection so the test can see when a second opener
        // is waiting and when the lock is free again.
        Semaphore lock = (Semaphore) CameraDevice.field(capture, "mCameraOpenCloseLock");
        capture.closeCamera();
        ShadowLog.clear();
        // The first open completes once the second waits for the lock; the second then finds the device open
        CameraDevice.holdCameraThreadUntil(lock::hasQueuedThreads);
        capture.openCamera();
        capture.openCamera();
        // One available permit means neither open still holds the lock.
        ReactHost.runUntil(() -> lock.availablePermits() == 1);
        // The log was cleared before the two opens, so exactly one "Camera opened" line means the
        // second open did not open the device again.
        assertEquals(1, ShadowLog.getLogsForTag("Camera2Capture").stream().filter(log -> log.msg.equals("Camera opened")).count());
    }

    @Test
    public void zoomCropsTheCentreOfTheActiveArray() throws Exception {
        Camera2View view = CameraDevice.startCamera2(host);
        host.viewManager("Camera2").updateProperty(view, "maxZoom", 4);
        // At 2.5x, 4000x3000 crops to 1600x1200. Centred, it starts at ((4000-1600)/2,
        // (3000-1200)/2) = (1200, 900) and ends at (2800, 2100).
        host.viewManager("Camera2").updateProperty(view, "zoom", 0.5);
        // (4 - 1) * 0.5 + 1 = 2.5 times on 4000x3000
        assertEquals(new Rect(1200, 900, 2800, 2100), CameraDevice.repeating().get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void lockHoldsTheConvergedExposureAndUnlockResumesAutoPreview() throws Exception {
        CameraDevice.startCamera2(host);
        // lockCamera resolves with true.
        assertEquals(true, host.call("Camera2", "lockCamera").await());
        // The locked preview starts right after the promise resolves
        ReactHost.runUntil(() -> CameraDevice.repeating() != null);
        // The locked request turns auto exposure off and fixes the sensor at the exposure time and
        // ISO that the auto preview had reached.
        CaptureRequest locked = CameraDevice.repeating();
        assertEquals((Integer) CaptureRequest.CONTROL_AE_MODE_OFF, locked.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals((Long) CameraDevice.AUTO_EXPOSURE, locked.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals((Integer) 200, locked.get(CaptureRequest.SENSOR_SENSITIVITY));

        assertEquals(true, host.call("Camera2", "unlockCamera").await());
        // Nothing waits here, so the auto preview request must already be set by the time
        // unlockCamera resolves.
        CaptureRequest preview = CameraDevice.repeating();
        assertEquals(Boolean.FALSE, preview.get(CaptureRequest.CONTROL_AE_LOCK));
        assertEquals((Integer) CaptureRequest.CONTROL_AF_TRIGGER_CANCEL, preview.get(CaptureRequest.CONTROL_AF_TRIGGER));
    }

    @Test
    public void lockRejectsWhenTheCameraRefusesTheLockedCapture() throws Exception {
        CameraDevice.startCamera2(host);
        // The shadow session now refuses captures, so the locked capture fails and the promise
        // must reject.
        CameraDevice.Session.disconnected = true;
        ReactHost.JsPromise promise = host.call("Camera2", "lockCamera");
        ReactHost.runUntil(promise::isSettled);
        assertNotNull(promise.rejection);
    }

    @Test
    public void captureHDRShootsEachExposureAndSavesEachJpeg() throws Exception {
        CameraDevice.startCamera2(host);
        host.call("Camera2", "lockCamera").await();
        // Each pair gives an exposure in seconds and an ISO, so 0.01 s shows up as 10000000 ns in
        // the request.
        List<?> uris = (List<?>) host.call("Camera2", "captureHDR", CameraDevice.exposures(new double[][]{{0.01, 100}, {0.04, 400}})).await();
        // Only requests that set JPEG_QUALITY are kept, which separates the HDR shots from the
        // preview requests.
        List<String> shots = CameraDevice.requests.stream()
                .filter(request -> request.get(CaptureRequest.JPEG_QUALITY) != null)
                .map(request -> request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) + "ns ISO " + request.get(CaptureRequest.SENSOR_SENSITIVITY))
                .collect(Collectors.toList());
        assertEquals(List.of("10000000ns ISO 100", "40000000ns ISO 400"), shots);
        assertEquals(2, uris.size());
        for (Object uri : uris) {
            // Each URI is parsed back into a file path and must decode as an image, which shows
            // that every shot was saved.
            assertNotNull(BitmapFactory.decodeFile(Uri.parse((String) uri).getPath()));
        }
    }

    @Test
    public void boundariesAndCameraIdsComeInJsUnits() throws Exception {
        CameraDevice.startCamera2(host);
        // Exposure bounds come in seconds as doubles, and ISO bounds stay integers.
        assertEquals(Map.of("min", 1.0E-4, "max", 1.0), host.call("Camera2", "getExposureTimeBoundaries").await());
        assertEquals(Map.of("min", 100, "max", 3200), host.call("Camera2", "getISOBoundaries").await());
        assertEquals(List.of(Map.of("id", "0", "type", "0", "f", "2.5"), Map.of("id", "1", "type", "1", "f", "4.2")),
                host.call("Camera2", "getCameraIds").await());
    }

    @Test
    public void brightnessAveragesFramesOfOneExposureAndRestartsOnAnother() throws Exception {
        Camera2View view = CameraDevice.startCamera2(host);
        // Preview processing is stopped so that only the newFrame calls below change the average.
        Camera2Capture.getInstance().stopPreviewProcessing();
        BitmapUtils brightness = view.bitmapUtils;
        brightness.resetValues();
        CameraDevice.previewColor = Color.WHITE;
        brightness.newFrame(0.01, 100);
        assertEquals(255, brightness.getBrightness(), 0.01);
        CameraDevice.previewColor = Color.BLACK;
        // A second frame at the same settings averages (255 + 0) / 2 = 127.5.
        brightness.newFrame(0.01, 100);
        assertEquals(127.5, brightness.getBrightness(), 0.01);
        // A new exposure starts the average again, so only the black frame counts: 0.
        brightness.newFrame(0.02, 100);
        assertEquals(0, brightness.getBrightness(), 0.01);
        CameraDevice.previewColor = Color.WHITE;
        // A new ISO at the same exposure also starts the average again, so the white frame alone
        // gives 255.
        brightness.newFrame(0.02, 200);
        assertEquals(255, brightness.getBrightness(), 0.01);
    }
}
