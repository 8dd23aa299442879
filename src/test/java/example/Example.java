/*
 * Runs the library's packages end to end inside Robolectric from one test. Each section builds a
 * ReactHost with the packages it needs, calls native methods by module name through host.call,
 * waits with await or ReactHost.runUntil, and prints what comes back. The camera sections rely on
 * the CameraDevice shadows named in @Config for capture sessions and preview bitmaps. Sections
 * share static state such as the display rotation, which orientationAndGallery resets before it
 * returns.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Surface;
import android.view.WindowManager;

import com.elderex.bluesky.BlueSkyPackage;
import com.elderex.camera2.Camera2Capture;
import com.elderex.camera2.Camera2Package;
import com.elderex.orientation.SpecificOrientationPackage;
import com.elderex.photogallery.PhotoGalleryPackage;
import com.elderex.target.TargetPackage;
import com.elderex.target.TargetView;
import com.elderex.trigger.MjpegView;
import com.elderex.trigger.Trigger;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.vallabex.reactnative.commonlib.ErrorBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Starts every part of the library the way its host would and prints what comes back.
 * Run it with: mvn -q test -Dtest=example.Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDevice.Session.class, CameraDevice.Texture.class})
public class Example {

    @Test
    public void run() throws Exception {
        // Sections run one after another on the test thread, in this order.
        orientationAndGallery();
        camera2();
        target();
        errorsAndUrls();
        trigger();
        blueSky();
    }

    private void orientationAndGallery() throws Exception {
        ReactHost host = new ReactHost(new SpecificOrientationPackage(), new PhotoGalleryPackage());
        host.context.onHostResume();

        WindowManager windowManager = host.application.getSystemService(WindowManager.class);
        // The display is turned to 90 degrees before getOrientation so the module reads a rotated
        // display.
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.call("SpecificOrientation", "getOrientation").await();

        host.call("PhotoGallery", "openPhotoGallery").await();
        // getNextStartedActivity gives the intent the gallery call started, or null if none was
        // started.
        Intent started = shadowOf(host.application).getNextStartedActivity();
        System.out.println("Started activity: " + started);
        // Back to ROTATION_0 so later sections start from the unrotated display.
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
    }

    private void camera2() throws Exception {
        ReactHost host = new ReactHost(new Camera2Package());
        // Registers the two simulated cameras on this host's application before the view is
        // started.
        CameraDevice.addCameras(host.application);
        CameraDevice.startCamera2(host);
        System.out.println("JS events: " + ReactHost.events());

        host.call("Camera2", "getCameraIds").await();
        host.call("Camera2", "getExposureTimeBoundaries").await();
        host.call("Camera2", "getISOBoundaries").await();
        // Waits for a positive brightness in the preview info before getPreviewInfo reads it.
        ReactHost.runUntil(() -> (Double) Camera2Capture.getInstance().mPreviewInfo.get("brightness") > 0);
        host.call("Camera2", "getPreviewInfo").await();
        // The burst starts once the exposure is locked
        host.call("Camera2", "lockCamera").await();
        // Three shots of 5 ms at ISO 100, 20 ms at ISO 100 and 80 ms at ISO 200; the simulated
        // burst delivers their images 33, 66 and 146 ms after the call.
        WritableArray exposures = CameraDevice.exposures(new double[][]{{0.005, 100}, {0.02, 100}, {0.08, 200}});
        // The awaited result is read as a list of file URI strings; each decoded JPEG has the
        // 64x48 size CameraDevice encodes.
        for (Object uri : (List<?>) host.call("Camera2", "captureHDR", exposures).await()) {
            Bitmap image = BitmapFactory.decodeFile(Uri.parse((String) uri).getPath());
            System.out.println("HDR image " + uri + ": JPEG " + image.getWidth() + "x" + image.getHeight());
        }
        host.call("Camera2", "unlockCamera").await();
        // Pausing then destroying the host closes its lifecycle before the next section builds its
        // own.
        host.context.onHostPause();
        host.context.onHostDestroy();
    }

    private void target() throws Exception {
        // The target lays out over the camera view, so the camera view comes first
        ReactHost host = new ReactHost(new Camera2Package(), new TargetPackage());
        RotationSensor rotation = new RotationSensor(host.application);
        CameraDevice.startCamera2(host);
        TargetView view = (TargetView) host.viewManager("Target").createView(host.themedContext);
        // Laid out 100x100 at the origin, so the printed centre is the translation plus 50 on each
        // axis.
        view.layout(0, 0, 100, 100);

        host.call("Target", "startSensor");
        host.viewManager("Target").updateProperty(view, "step", 0);
        // events counts the events already printed, so each row prints only those sent while it
        // ran.
        int events = ReactHost.events().size();
        // The first 45 samples are ignored; then step 1 moves the target to the left
        for (double[] turn : new double[][]{{0, 45, 0}, {0, 1, 0}, {5, 3, 0}, {0, 3, 0}, {0, 1, 1}, {40, 1, 1}}) {
            if (turn[2] != 0) host.viewManager("Target").updateProperty(view, "step", (int) turn[2]);
            rotation.turn(turn[0], (int) turn[1]);
            System.out.printf("Step %.0f, phone turned %.0f°: target centre at (%.0f, %.0f)%n", turn[2], turn[0],
                    view.getTranslationX() + 50, view.getTranslationY() + 50);
            List<String> sent = ReactHost.events();
            for (String event : sent.subList(events, sent.size())) System.out.println("JS event: " + event);
            events = sent.size();
        }
        host.call("Target", "pauseSensor");
        host.call("Target", "stopSensor");
        host.context.onHostPause();
        host.context.onHostDestroy();
    }

    private void errorsAndUrls() {
        ErrorBuilder errors = new ErrorBuilder();
        for (WritableMap error : new WritableMap[]{
                errors.toJavaScriptError(new IllegalStateException("camera busy")), errors.toJavaScriptError("no camera")}) {
            // stack[0] is the exception's own line and stack[1] its first frame, trimmed of its
            // indent.
            String[] stack = error.getString("stack").split("\n");
            System.out.println("JS error: name=" + error.getString("name") + " message=" + error.getString("message")
                    + " stack=" + stack[0] + " " + stack[1].trim() + " ...");
        }

        com.bugfender.sdk.a.c.k.a urls = new com.bugfender.sdk.a.c.k.a("app key", "https://dashboard.bugfender.com");
        System.out.println("Device URL: " + urls.a("device-1"));
        System.out.println("Issue URL: " + urls.b("issue-1"));
        System.out.println("Session URL: " + urls.c("session-1"));
    }

    private void trigger() throws Exception {
        // The device name for PTP/IP comes from the Bluetooth adapter
        ReactHost host = new ReactHost();
        shadowOf(host.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().setName("Example Phone");

        // The framework's part: the live view's surface exists
        MjpegView liveView = new MjpegView(host.application);
        // Both surface callbacks are called by hand, in the order a window would call them, with a
        // 640x480 size.
        liveView.surfaceCreated(liveView.getHolder());
        liveView.surfaceChanged(liveView.getHolder(), 0, 640, 480);

        Trigger trigger = Trigger.createInstance();
        // Listeners are added before openPTP, so state changes and errors from the connection
        // onward are printed.
        trigger.addPropertyChangeListener("state", e -> System.out.println("Trigger state: " + e.getOldValue() + " -> " + e.getNewValue()));
        trigger.addPropertyChangeListener("error", e -> System.out.println("Trigger error: " + e.getNewValue()));
        trigger.setLiveView(liveView);
        liveView.addPropertyChangeListener("luminance", e ->
                System.out.println("Live view luminance " + e.getNewValue() + ", shutter adjustment " + trigger.calculateShutterAdjustment()));
        java.io.File saveDir = host.application.getExternalFilesDir(null);
        trigger.setSavePath(saveDir.getPath());

        // Connects over loopback; the second argument is the directory of the app's native
        // libraries.
        trigger.openPTP("127.0.0.1", host.application.getApplicationInfo().nativeLibraryDir);
        // Waits first for the preview to run, then for luminance to settle with a zero shutter
        // adjustment while the preview still runs.
        ReactHost.runUntil(() -> trigger.getState() == Trigger.TriggerState.PREVIEW_RUNNING);
        // Auto-exposure settles once the luminance is near mid-grey
        ReactHost.runUntil(() -> liveView.getLuminance() > 0 && trigger.calculateShutterAdjustment() == 0
                && trigger.getState() == Trigger.TriggerState.PREVIEW_RUNNING);

        trigger.triggerFocus();
        // The capture waits until the trigger is back in PREVIEW_RUNNING after focusing.
        ReactHost.runUntil(() -> trigger.getState() == Trigger.TriggerState.PREVIEW_RUNNING);
        System.out.println("Captured: " + trigger.capture());

        trigger.close();
        // Waits until the trigger has both stopped and dropped its connection.
        ReactHost.runUntil(() -> trigger.getState() == Trigger.TriggerState.STOPPED && !trigger.isConnected());
    }

    // Encodes the image in memory with ImageIO and returns the bytes, as used for the JPEG and PNG
    // served below.
    private static byte[] encode(BufferedImage image, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private void blueSky() throws Exception {
        // A photo-sized picture: a field under a grey sky, and a matte whose top half is opaque
        BufferedImage photo = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        // The mask is one grey channel: 255 for rows 0 to 599 and 0 below, lining up with the
        // photo's upper and lower halves.
        BufferedImage mask = new BufferedImage(1600, 1200, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 1200; y++) {
            for (int x = 0; x < 1600; x++) {
                photo.setRGB(x, y, y < 600 ? 0xa0a0a0 : 0x228b22);
                mask.getRaster().setSample(x, y, 0, y < 600 ? 255 : 0);
            }
        }

        // The server stops when this block ends, after the masked file has been read.
        try (LoopbackHttps https = new LoopbackHttps()) {
            ReactHost host = new ReactHost(new BlueSkyPackage());
            WritableMap options = Arguments.createMap();
            options.putString("imageUrl", https.serve("/photo.jpg", encode(photo, "jpg")));
            options.putString("alphaMaskUrl", https.serve("/mask.png", encode(mask, "png")));
            options.putString("blueSkyId", "sky");
            // The awaited result is the path of the masked image file.
            String path = (String) host.call("BlueSky", "applyMask", options).await();

            Bitmap masked = BitmapFactory.decodeFile(path);
            // Samples one pixel from each half, at rows 300 and 900, and drops the alpha byte with
            // & 0xffffff.
            System.out.printf("Masked image %dx%d: top #%06x, bottom #%06x%n", masked.getWidth(), masked.getHeight(),
                    masked.getPixel(800, 300) & 0xffffff, masked.getPixel(800, 900) & 0xffffff);
        }
    }
}
