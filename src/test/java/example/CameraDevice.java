/*
 * Simulates a camera on Robolectric for the library's Camera2 code. addCameras registers two
 * cameras with the shadow CameraManager, and startCamera2 drives a Camera2 view through the host
 * lifecycle until its preview info fills in. The Session and Texture shadows, installed through
 * @Config, answer capture calls and preview reads. Repeating frames and burst images are produced
 * on one daemon scheduler thread and then posted to the handler the caller passed. State is static
 * and outlives any one host: requests records each accepted request, repeating is what repeating()
 * returns, and previewColor and disconnected change what later frames and captures produce.
 */
package example;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import com.elderex.camera2.Camera2Capture;
import com.elderex.camera2.Camera2View;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The camera: Robolectric's camera shadows with a front camera "0" and a back camera "1", plus the
 * device's part that they leave out. A repeating request gets a result each frame (auto exposure
 * searches on the first frame, then converges); a burst gets, one exposure after another, a result
 * and a JPEG image per request; the preview texture shows frames of one colour.
 */
public class CameraDevice {
    /**
     * Exposure in nanoseconds (10 ms) that auto-exposure results report once converged; the first,
     * still-searching frame of a repeating request reports twice this, 20 ms.
     */
    public static final long AUTO_EXPOSURE = 10_000_000L;
    /**
     * Each request accepted by setRepeatingRequest, capture or captureBurst, in call order and
     * never cleared here; copy-on-write so a test can iterate it while other threads add.
     */
    public static final List<CaptureRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * ARGB colour used both for preview bitmaps from the Texture shadow and for the JPEGs of burst
     * images; volatile because the scheduler and handler threads read it.
     */
    public static volatile int previewColor = 0xff808080;
    /**
     * Id of the device whose session most recently started a repeating request; null until then.
     */
    public static volatile String cameraId;
    /**
     * One thread runs all repeating frames and burst deliveries, so they happen in schedule order
     * and never overlap; as a daemon it does not keep the JVM alive after the tests.
     */
    private static final ScheduledExecutorService frames = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CameraDevice");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Only the back camera "1" gets full-level characteristics with manual-sensor capability,
     * stream sizes, ranges and focus and white-balance modes; the front camera "0" has just its
     * facing and a focal length.
     */
    public static void addCameras(Context context) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{2.5f});
        shadowOf(manager).addCamera("0", front);

        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(back).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        // JPEG sizes go in as the internal BLOB format
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(3264, 2448)).addOutputSize(0x21, new Size(1920, 1080))
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1440, 1080)).addOutputSize(new Size(640, 480))
                .build());
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // Ranges for manual captures: a 4000x3000 active array, exposure from 100,000 ns (0.1 ms)
        // to 1,000,000,000 ns (1 s), ISO 100 to 3200 with analog gain up to 800, and up to 8x
        // digital zoom.
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(back).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 1_000_000_000L));
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadowOf(back).set(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY, 800);
        shadowOf(back).set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[]{1.8f});
        shadowOf(back).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.2f});
        shadowOf(back).set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadowOf(back).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadowOf(back).set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AWB_MODE_AUTO});
        shadowOf(manager).addCamera("1", back);
    }

    /**
     * The host's part for a Camera2 view: created through the package's view manager, the host
     * resumed, laid out on a 1080x1920 screen, and its texture made available.
     */
    public static Camera2View startCamera2(ReactHost host) throws Exception {
        // The view comes from the host's view manager registered as "Camera2", so the host must
        // have been built with the Camera2 package.
        Camera2View view = (Camera2View) host.viewManager("Camera2").createView(host.themedContext);
        // The host is resumed before layout and before the texture is reported available;
        // measuring with EXACTLY specs then fixes the view at 1080x1920.
        host.context.onHostResume();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        TextureView texture = (TextureView) view.getChildAt(0);
        // The surface texture is attached and its availability reported by hand, with the same
        // size the view was laid out at.
        texture.setSurfaceTexture(new SurfaceTexture(false));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), 1080, 1920);
        // Blocks until the library's preview info holds an "exposure" entry, so callers get a view
        // whose preview info is filled in.
        ReactHost.runUntil(() -> Camera2Capture.getInstance().mPreviewInfo.containsKey("exposure"));
        return view;
    }

    /** captureHDR's argument: an exposure in seconds and an ISO per shot. */
    public static WritableArray exposures(double[][] shots) {
        WritableArray exposures = Arguments.createArray();
        for (double[] shot : shots) {
            WritableMap exposure = Arguments.createMap();
            exposure.putDouble("exposure", shot[0]);
            // The ISO is truncated to int; for example the shot {0.02, 100} becomes {exposure:
            // 0.02, iso: 100}.
            exposure.putInt("iso", (int) shot[1]);
            exposures.pushMap(exposure);
        }
        return exposures;
    }

    /** The request the camera repeats now. */
    public static CaptureRequest repeating() {
        // Null before any repeating request and after stopRepeating or close on any session, since
        // the field is shared by all Session shadows.
        return Session.repeating;
    }

    /**
     * Builds the result a frame reports. A request with CONTROL_AE_MODE_OFF counts as manual and
     * as converged, and echoes its own exposure and ISO; an auto request reports ISO 200 and
     * either 10 ms once converged or 20 ms while searching. Autofocus is ACTIVE_SCAN while not
     * converged, FOCUSED_LOCKED once converged if the request carries AF_TRIGGER_START, otherwise
     * PASSIVE_FOCUSED. Frame duration is 33,333,333 ns, and aperture and focal length match the
     * back camera's characteristics.
     */
    private static TotalCaptureResult result(CaptureRequest request, boolean converged) {
        boolean manual = Objects.equals(request.get(CaptureRequest.CONTROL_AE_MODE), CaptureRequest.CONTROL_AE_MODE_OFF);
        boolean focusTriggered = Objects.equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER), CaptureRequest.CONTROL_AF_TRIGGER_START);
        converged |= manual;
        return TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, manual ? request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) : converged ? AUTO_EXPOSURE : 2 * AUTO_EXPOSURE)
                .set(CaptureResult.SENSOR_SENSITIVITY, manual ? request.get(CaptureRequest.SENSOR_SENSITIVITY) : 200)
                .set(CaptureResult.SENSOR_FRAME_DURATION, 33_333_333L)
                .set(CaptureResult.LENS_APERTURE, 1.8f)
                .set(CaptureResult.LENS_FOCAL_LENGTH, 4.2f)
                .set(CaptureResult.CONTROL_AF_STATE, !converged ? CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
                        : focusTriggered ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                .set(CaptureResult.CONTROL_AE_STATE, converged ? CaptureResult.CONTROL_AE_STATE_CONVERGED : CaptureResult.CONTROL_AE_STATE_SEARCHING)
                .set(CaptureResult.CONTROL_AWB_STATE, converged ? CaptureResult.CONTROL_AWB_STATE_CONVERGED : CaptureResult.CONTROL_AWB_STATE_SEARCHING)
                .build();
    }

    /** A private field of the library's objects, as the device's part reads it. */
    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses, so
            // the name must be declared there; a missing field or denied access becomes an
            // IllegalStateException.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds the camera thread until the condition holds, so that what it runs next comes after. */
    public static void holdCameraThreadUntil(BooleanSupplier condition) {
        ((Handler) field(Camera2Capture.getInstance(), "mBackgroundHandler")).post(() -> {
            while (!condition.getAsBoolean()) LockSupport.parkNanos(5_000_000);
        });
    }

    /** The JPEG image that the capture reader gets for a request. */
    private static void deliverImage() {
        // Reads the library's capture ImageReader and the listener registered on it through
        // reflection, so the image reaches the same listener the library set.
        ImageReader reader = (ImageReader) field(Camera2Capture.getInstance(), "mImageReader");
        ImageReader.OnImageAvailableListener listener = (ImageReader.OnImageAvailableListener) field(reader, "mListener");
        // Every delivered image is a 64x48 JPEG at quality 90 filled with previewColor, whatever
        // size the capture asked for.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(previewColor);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // The image is built from Mockito mocks: only getPlanes, getBuffer and acquireNextImage
        // are stubbed, so other calls on them return Mockito defaults such as 0 or null. The
        // listener is called directly on the current thread, which from captureBurst is the
        // caller's handler thread.
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(jpeg.toByteArray()));
        Image image = mock(Image.class);
        when(image.getPlanes()).thenReturn(new Image.Plane[]{plane});
        ImageReader delivering = mock(ImageReader.class);
        when(delivering.acquireNextImage()).thenReturn(image);
        listener.onImageAvailable(delivering);
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * The request the last setRepeatingRequest on any session started; static, so
         * stopRepeating on one session clears it for all.
         */
        static volatile CaptureRequest repeating;
        /** A disconnected camera refuses single captures. */
        public static volatile boolean disconnected;
        /**
         * This session's repeating schedule, cancelled when a new repeating request replaces it or
         * the session closes.
         */
        private Future<?> mFrames;
        @RealObject
        private CameraCaptureSessionImpl mSession;

        /**
         * With a null handler the runnable is dropped, so the callback never runs.
         */
        private void post(Handler handler, Runnable runnable) {
            if (handler != null) handler.post(runnable);
        }

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
            // Stops any earlier repeating schedule of this session first, so at most one runs per
            // session.
            stopRepeating();
            requests.add(request);
            repeating = request;
            // The real session's device gives the id of the camera this request runs on.
            cameraId = mSession.getDevice().getId();
            if (callback != null) {
                // One-element array as a counter the lambda can change: frame 0 reports searching,
                // every later frame converged.
                final int[] frame = {0};
                // Frames start at once and repeat every 33 ms on the shared scheduler thread, each
                // result then posted to the caller's handler; with no callback the request is
                // recorded but no frames are scheduled.
                mFrames = frames.scheduleAtFixedRate(() -> {
                    TotalCaptureResult result = result(request, frame[0]++ > 0);
                    post(handler, () -> callback.onCaptureCompleted(mSession, request, result));
                }, 0, 33, TimeUnit.MILLISECONDS);
            }
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            // cancel(false) lets a frame already running finish, so one more result may still be
            // posted after this.
            if (mFrames != null) mFrames.cancel(false);
            repeating = null;
        }

        @Implementation
        protected int capture(CaptureRequest request, CaptureCallback callback, Handler handler) throws CameraAccessException {
            // A refused capture throws before being recorded, so it never appears in requests.
            if (disconnected) throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED);
            requests.add(request);
            // A single capture gets one converged result, posted without delay.
            if (callback != null) post(handler, () -> callback.onCaptureCompleted(mSession, request, result(request, true)));
            return 1;
        }

        @Implementation
        protected int captureBurst(List<CaptureRequest> burst, CaptureCallback callback, Handler handler) {
            // Each image is due at the running sum of the exposures so far, each counted as at
            // least 33 ms: exposures of 5, 20 and 80 ms arrive after 33, 66 and 146 ms. Each
            // request must carry SENSOR_EXPOSURE_TIME and a callback must be given.
            long delay = 0;
            for (CaptureRequest request : burst) {
                requests.add(request);
                // toMillis truncates, so 5,000,000 ns counts as 5 ms before the 33 ms floor
                // applies.
                delay += Math.max(33, TimeUnit.NANOSECONDS.toMillis(request.get(CaptureRequest.SENSOR_EXPOSURE_TIME)));
                frames.schedule(() -> post(handler, () -> {
                    // The image reaches the reader's listener before the capture result does, both
                    // on the caller's handler.
                    deliverImage();
                    callback.onCaptureCompleted(mSession, request, result(request, true));
                }), delay, TimeUnit.MILLISECONDS);
            }
            return 1;
        }

        @Override
        @Implementation
        protected void close() {
            // Closing only ends repeating frames; burst deliveries already scheduled still run.
            stopRepeating();
        }
    }

    /** The preview frames the camera draws into the texture. */
    @Implements(TextureView.class)
    public static class Texture extends ShadowTextureView {
        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            // Fills the caller's bitmap with previewColor in place and returns it, so every
            // preview frame is one flat colour.
            bitmap.eraseColor(previewColor);
            return bitmap;
        }
    }
}
