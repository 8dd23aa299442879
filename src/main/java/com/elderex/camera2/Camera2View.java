/*
 * Shows the camera preview for a React Native screen and drives a shared Camera2Capture singleton
 * that does the camera work. The constructor builds a TextureView and an orientation listener, and
 * makes sure a Camera2Capture exists. When the texture's surface appears, the camera is started,
 * and once Camera2Capture's cameraReadyFuture completes, the preview surface is sized and attached
 * and a preview request or session is started. Host pause, resume and destroy events stop and
 * restart the camera, with the camStarted and previewStarted flags keeping starts from repeating.
 * Each layout waits on the same future, then fits, rotates and positions the texture and reports
 * its visible rectangle to JavaScript as onCameraDimensionChange.
 */
package com.elderex.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.concurrent.CompletableFuture;

public class Camera2View extends ViewGroup implements LifecycleEventListener {
    private static final String TAG = "Camera2View";

    /**
     * The one static view: getInstance returns it, createInstance replaces it and onHostDestroy
     * clears it to null.
     */
    private static Camera2View ourInstance;

    /**
     * Maps Surface.ROTATION_* constants to degrees; getCurrentOrientation reads it.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * Completed when the texture's surface becomes available, and replaced by a fresh future when
     * the surface is destroyed, because a completed CompletableFuture cannot be reset.
     */
    public CompletableFuture<Boolean> cameraReadyFuture = new CompletableFuture<>();

    private final ThemedReactContext mContext;

    public BitmapUtils bitmapUtils;

    /**
     * Set by startCamera and cleared by stopCamera, so a second start without a stop does nothing;
     * previewStarted plays the same part for startPreview.
     */
    private Boolean camStarted = false;
    private Boolean previewStarted = false;

    private AutoFitTextureView mTextureView;
    /**
     * Last value from getCurrentOrientation, in degrees; the orientation listener acts only when
     * the new value differs.
     */
    protected int mLastRotation = 0;
    private OrientationEventListener mOrientationListener;

    private int aspect = 1;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.v(TAG, "onSurfaceTextureAvailable: " + width + "x" + height);
            cameraReadyFuture.complete(true);

            mOrientationListener.enable();

            // whenComplete runs the callback at once if Camera2Capture is already ready, and later
            // otherwise. It also runs when the future fails, because the error argument is
            // ignored.
            Camera2Capture.getInstance().cameraReadyFuture.whenComplete((ready, error) -> {
                startPreview();
            });

            // startCamera is called after the preview callback is registered; if the camera is
            // already started, it returns at once.
            startCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.v(TAG, "onSurfaceTextureSizeChanged : " + width + "x" + height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.v(TAG, "onSurfaceTextureDestroyed");

            cameraReadyFuture = new CompletableFuture<>();
            stopCamera();
            Camera2Capture.getInstance().stopPreviewProcessing();

            // view is destroyed / closed

            removeLifecycleEventListener();

            mOrientationListener.disable();

            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    // -- LifeCycle ----------------------------------------

    public void removeLifecycleEventListener() {
        mContext.removeLifecycleEventListener(this);
    }

    @Override
    public void onHostResume(){
        Log.v(TAG, "onHostResume");

        // A TextureView can have only one parent. It is detached from any earlier parent before
        // being re-added, otherwise addView would throw. In this view it stays, with its surface.
        if ( mTextureView.getParent() != null && mTextureView.getParent() != this ) {
            Log.v(TAG, "did remove a old view");

            ((ViewGroup) mTextureView.getParent()).removeView(mTextureView);
        }

        // Adds the texture only when this view has no child, so a later resume does not add it a
        // second time.
        if (getChildCount() == 0) {
            addView(mTextureView);
        }

        requestLayout();

        // Both calls return early when their flag is already set. startPreview also returns when
        // the surface is not yet available, and the surface callback starts it later.
        startCamera();
        startPreview();
    }

    @Override
    public void onHostPause(){
        Log.v(TAG, "onHostPause");

        if(mOrientationListener != null) {
            mOrientationListener.disable();
        }

        // stopCamera clears both flags, so the next onHostResume starts the camera and the preview
        // again.
        stopCamera();
    }

    @Override
    public void onHostDestroy() {
        Log.v(TAG, "onHostDestroy");

        // Clearing the static instance makes getInstance return null; Camera2ViewManager calls
        // this before making a new view.
        removeView(mTextureView);

        ourInstance = null;

        stopCamera();
    }

    // -- create setup ----------------------------------------

    public int getCurrentOrientation() {
        final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        int deviceRotation = windowManager.getDefaultDisplay().getRotation();
        // Counts the display rotation the other way round: ROTATION_90 gives (360 - 90) % 360 =
        // 270, ROTATION_270 gives 90, and ROTATION_0 gives 360 % 360 = 0.
        return ((360 - ORIENTATIONS.get(deviceRotation)) % 360);
    }

    public static void createInstance(ThemedReactContext reactContext) {
        ourInstance = new Camera2View(reactContext);
    }

    public static Camera2View getInstance() {
        return ourInstance;
    }

    /**
     * Creates the instance only on first use, and later calls return the same view.
     */
    public static Camera2View getInstance(ThemedReactContext reactContext) {
        if (ourInstance == null) {
            createInstance(reactContext);
        }
        return ourInstance;
    }

    public Camera2View(ThemedReactContext reactContext) {
        super(reactContext);

        mContext = reactContext;
        // This registration is undone in onSurfaceTextureDestroyed.
        mContext.addLifecycleEventListener(this);

        bitmapUtils = new BitmapUtils(this, mContext);

        mTextureView = new AutoFitTextureView(reactContext);
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);

        mOrientationListener = new OrientationEventListener(reactContext, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int orientation) {
                int rotation = getCurrentOrientation();

                if (mLastRotation != rotation) {
                    Log.v(TAG, "rotation: " + rotation);

                    // 90 and 270 count as landscape, and 0 and 180 as portrait.
                    Boolean orientationIsLandscape = ((rotation % 180) == 90);
                    Boolean lastRotationIsLandscape = ((mLastRotation % 180) == 90);

                    mLastRotation = rotation;

                    // In some cases, we need to re-arrange the VIEW
                    // Ex:
                    // - LANDSCAPE to LANDSCAPE

                    if(orientationIsLandscape && lastRotationIsLandscape) {
                        Log.v(TAG, "LANDSCAPE TO LANDSCAPE");

                        Camera2Capture.getInstance().cameraReadyFuture.whenComplete((ready, error) -> {
                            Log.v(TAG, "Force layout after rotation");
                            layoutTextureView(getRight() - getLeft(), getBottom() - getTop());
                        });
                    }
                }
            }
        };

        // Reuses an existing Camera2Capture and only points it at this view's context.
        if (Camera2Capture.getInstance() == null) {
            Camera2Capture.createInstance(reactContext);
        } else {
            Camera2Capture.getInstance().setContext(reactContext);
        }
    }

    // -------------------------------

    protected void prepareSurface() {
        Log.v(TAG, "prepareSurface");

        // With no surface there is nothing to attach; startPreview checks the same thing before it
        // calls this.
        if (!mTextureView.isAvailable()) return;

        Size captureSize = Camera2Capture.getInstance().getCaptureSize();

        // Initialize preview surface
        // The preview size is picked based on the capture size

        Size previewSize = Camera2Capture.getInstance().getPreviewSize(captureSize.getWidth(), captureSize.getHeight());

        logSize("Preview size", previewSize.getWidth(), previewSize.getHeight());

        SurfaceTexture previewSurfaceTexture = mTextureView.getSurfaceTexture();
        // The buffer size is set before the texture is wrapped in a Surface, so the camera writes
        // frames at the preview size and not at the texture's default size.
        previewSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface previewSurface = new Surface(previewSurfaceTexture);

        Camera2Capture.getInstance().setPreviewSurface(previewSurface);

        Log.v(TAG, "Preview surface attached");
    }

    // -- Start / Stop ----------------------------------------

    protected void startCamera() {
        if (camStarted) return;

        Log.v(TAG, "[[[[[ START ]]]]]");

        // Locks the shared Camera2Capture, which stopCamera also locks, so a start and a stop
        // cannot interleave their thread and camera steps.
        synchronized (Camera2Capture.getInstance()) {
            camStarted = true;

            // The three threads are started before openCamera, and stopCamera closes the camera
            // before it stops them.
            Camera2Capture.getInstance().startBackgroundThread();
            Camera2Capture.getInstance().startCaptureThread();
            Camera2Capture.getInstance().startImageProcessingThread();

            // Open Camera
            Camera2Capture.getInstance().openCamera();
        }
    }

    protected void startPreview() {
        Log.v(TAG, "Start preview " + "mTextureView.isAvailable: " + (mTextureView.isAvailable() ? "true" : "false"));
        Log.v(TAG, "Start preview " + "previewStarted: " + (previewStarted ? "true" : "false"));

        // The flag is set before the callback is queued, so repeated calls from resume, the
        // surface callback and setCameraId queue only one preview start.
        if (previewStarted) return;
        if (!mTextureView.isAvailable()) return;

        previewStarted = true;

        Camera2Capture.getInstance().cameraReadyFuture.whenComplete((ready, error) -> {
            Log.v(TAG, "[[[[[ PREVIEW ]]]]]");

            prepareSurface();

            // An already configured session only gets a new preview request; otherwise a new
            // preview session is built.
            if (Camera2Capture.getInstance().isSessionConfigured()) {
                Camera2Capture.getInstance().startPreviewRequest();
            } else {
                Camera2Capture.getInstance().createCameraPreviewSession();
            }

            // Turns orientation tracking back on after onHostPause turned it off, but only when
            // the device can report orientation.
            if(mOrientationListener != null && mOrientationListener.canDetectOrientation()) {
                mOrientationListener.enable();
            }
        });
    }

    /**
     * Runs even when the camera is not started; the flags are cleared before the lock is taken.
     */
    protected void stopCamera() {
        Log.v(TAG, "[[[[[ STOP ]]]]]");
        Log.v(TAG, "\n");

        camStarted = false;
        previewStarted = false;

        synchronized (Camera2Capture.getInstance()) {
            Camera2Capture.getInstance().closeCamera();
            Camera2Capture.getInstance().stopBackgroundThread();
            Camera2Capture.getInstance().stopCaptureThread();
            Camera2Capture.getInstance().stopImageProcessingThread();

            Log.v(TAG, "Camera CLOSED");
        }
    }

    // this is currently not used
    public void setAspect(int inAspect) {
        aspect = inAspect;
    }

    /**
     * Changes the camera by a full stop and start, and the preview then waits on Camera2Capture's
     * readiness as on first start.
     */
    public void setCameraId(String inCameraId) {
        stopCamera();
        Camera2Capture.getInstance().setCameraId(inCameraId);
        startCamera();

        Camera2Capture.getInstance().cameraReadyFuture.whenComplete((ready, error) -> {
            startPreview();
        });
    }

    public void setCameraType(int inType) {
    }

    public void setCaptureQuality(String quality) {
    }

    public void setFlashMode(int mode) {
    }

    public void setTorchMode(int mode) {
    }

    public void setOrientation(int orientation) {
    }

    public void setZoom(float inZoom) {
         Camera2Capture.getInstance().setZoom(inZoom);
    }

    public void setMaxZoom(float inMaxZoom) {
         Camera2Capture.getInstance().setMaxZoom(inMaxZoom);
    }

    // -----------------------------------------------

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        Log.v(TAG, "onLayout " + width + "x" + height + " (camera: " + (camStarted ? "started" : "stopped") + ")");

        // Zero-sized layouts are skipped. The texture layout waits for Camera2Capture because
        // capture and preview sizes come from it.
        if(width > 0 && height > 0) {
            Camera2Capture.getInstance().cameraReadyFuture.whenComplete((ready, error) -> {
                layoutTextureView(width, height);
            });
        }

        // postInvalidate asks for a redraw of the view's bounds.
        postInvalidate(left, top, right, bottom);
    }

    private void logSize(String title, int width, int height) {
        Log.v(TAG, title + " " + width + "x" + height + " (" + ((double) width / height) + ")");
    }

    /**
     * Fits the preview's aspect ratio into the view, places the texture for the current rotation,
     * sets its rotation transform and reports the result. Zero width or height returns at once.
     */
    private void layoutTextureView(int width, int height) {
        if(width == 0 || height == 0) return;

        logSize("LAYOUT", width, height);

        int orientation = getCurrentOrientation();
        Log.v(TAG, "orientation: " + orientation);

        Size captureSize;
        Size previewSize;

        // If either size lookup throws, the layout ends here and no dimension event is sent.
        try {
            captureSize     = Camera2Capture.getInstance().getCaptureSize();
            previewSize     = Camera2Capture.getInstance().getPreviewSize(captureSize.getWidth(), captureSize.getHeight());
        } catch(Exception e) {
            return;
        }

        logSize("CAPTURE", captureSize.getWidth(), captureSize.getHeight());
        logSize("PREVIEW", previewSize.getWidth(), previewSize.getHeight());

        Boolean phoneLandscape = orientation == 270 || orientation == 90;
        Boolean layoutLandscape = width > height;
        Boolean previewLandscape =  previewSize.getWidth() > previewSize.getHeight();

        Log.v(TAG, "Phone orientation: " + (phoneLandscape ? "landscape" : "portrait"));
        Log.v(TAG, "Layout orientation: " + (layoutLandscape ? "landscape" : "portrait"));
        Log.v(TAG, "Camera preview orientation: " + (previewLandscape ? "landscape" : "portrait"));

        // Start from the preview dimensions
        double w = previewSize.getWidth();
        double h = previewSize.getHeight();

        // However, here we invert the width / height as needed
        if(previewLandscape != phoneLandscape) {
            h = previewSize.getWidth();
            w = previewSize.getHeight();
        }

        // The smaller ratio makes the texture fit inside the view. For a 1080x2000 view and w =
        // 1080, h = 1920, this is min(2000 / 1920, 1080 / 1080) = 1.0, so the texture is
        // 1080x1920.
        double scale = Math.min(height / h, width / w);

        Log.v(TAG, "SCALE " + scale);

        int targetTextureWidth;
        int targetTextureHeight;

        targetTextureWidth = (int)(scale * w);
        targetTextureHeight = phoneLandscape ? (int)(scale * w) : (int)(scale * h);

        logSize("TEXTURE", targetTextureWidth, targetTextureHeight);

        int top = 0, left = 0;

        // Position the texture inside the view depending on the phone orientation
        if(phoneLandscape) {
            top = (height - targetTextureHeight) / 2;

            if (orientation == 270) {
                Log.v(TAG, "Phone is rotated 90°");
                left = width - targetTextureWidth;
            }
        } else {
            Log.v(TAG, "Phone is vertical");
            top = height - targetTextureHeight;
            left = (width - targetTextureWidth) / 2;
        }

        mTextureView.layout(left, top, left + targetTextureWidth, top + targetTextureHeight);

        // Passes h / w as the vertical stretch that configureTransform applies in landscape.
        configureTransform(targetTextureWidth, targetTextureHeight, (float)h/ (float)w, orientation);

        // send out the preview view
        sendOnDimensionChangeEvent();
    }

    /**
     * Reports the part of the texture inside this view, converted to dp, so JavaScript can line up
     * overlays with the preview.
     */
    private void sendOnDimensionChangeEvent() {
        WritableMap event = new WritableNativeMap();

        // calculate dimensions of the texture
        Point padding = getPadding();
        Point display = getDisplaySize();

        int top = padding.y;
        int left = padding.x;

        int width = Math.min(display.x, getWidth());
        int height = Math.min(display.y, getHeight());

        if(top < 0) top = 0;
        // A negative left is cut from the width: left = -20 and width = 1000 become left = 0 and
        // width = 980.
        if(left < 0) { width = width + left; left = 0; }

        Log.v(TAG, "preview position: " + width + "x" + height + " (" + left + "x" + top + ")");

        event.putDouble("top",  PixelUtil.toDIPFromPixel(top));
        event.putDouble("left",  PixelUtil.toDIPFromPixel(left));
        event.putDouble("width", PixelUtil.toDIPFromPixel(width));
        event.putDouble("height", PixelUtil.toDIPFromPixel(height));

        Log.v(TAG, "preview position " + event.toString());

        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onCameraDimensionChange", event);
    }

    /**
     * Builds the texture's matrix about its centre. preRotate puts the rotation before the earlier
     * postScale, so points are rotated first and then stretched vertically by scale, which is
     * applied only at 90 or 270.
     */
    private void configureTransform(int width, int height, float scale, int rotation) {
        RectF textureRectF = new RectF(0, 0, width, height);
        float centerX = textureRectF.centerX();
        float centerY = textureRectF.centerY();

        Log.v(TAG, "Preview center: " + centerX + "x" + centerY);

        Matrix matrix = new Matrix();

        if(rotation == 90 || rotation == 270) {
            Log.v(TAG, "Aspect Ratio: " + scale);
            matrix.postScale(1.f, scale, centerX, centerY);
        }

        matrix.preRotate(rotation, centerX, centerY);

        mTextureView.setTransform(matrix);
    }

    /**
     * Takes a snapshot of the texture and shrinks it by an integer divisor. It returns row-major
     * ARGB ints: 1080x1920 with divisor 4 gives 270x480 = 129600 values. A divisor of 0 throws
     * ArithmeticException, and one larger than a side gives a zero size that createScaledBitmap
     * rejects.
     */
    protected int[] buildPixelsBuffer(int divisor) throws Exception
    {
        Bitmap sourceBitmap = mTextureView.getBitmap();

        int sourceHeight = sourceBitmap.getHeight() / divisor;
        int sourceWidth = sourceBitmap.getWidth() / divisor;

        Bitmap downscaledSourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, sourceWidth, sourceHeight, false);
        sourceBitmap.recycle();

        int numberValues = sourceWidth * sourceHeight;
        int[] pixelValues = new int[numberValues];
        downscaledSourceBitmap.getPixels(pixelValues, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        downscaledSourceBitmap.recycle();

        return pixelValues;
    }

    /**
     * Lists every camera the CameraManager reports as a map of id, type and f, with each value
     * stored as a string.
     */
    public static WritableArray getCameraIds(ReactContext reactContext) {
        try {
            WritableArray cameras = Arguments.createArray();
            CameraManager manager = (CameraManager) reactContext.getSystemService(Context.CAMERA_SERVICE);
            for( String id : manager.getCameraIdList()) {
                WritableMap device = Arguments.createMap();
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                device.putString("id", id);
                // Front-facing lenses give "0" and all others give "1"; f is the first listed
                // focal length, or 0.0 when the list is empty.
                device.putString("type", String.valueOf(cameraFacing == CameraCharacteristics.LENS_FACING_FRONT ? 0 : 1));
                device.putString("f", String.valueOf(focalLengths.length != 0 ? focalLengths[0] : 0.0f));

                cameras.pushMap(device);
            }
            return cameras;
        } catch (CameraAccessException e) {
            // A CameraAccessException is rethrown unchecked, so callers get no partial list.
            throw new RuntimeException("Failed to get a list of camera ids", e);
        }
    }

    /**
     * Size of the overlap between the texture and this view.
     */
    public Point getDisplaySize() {
        return new Point(Math.min(mTextureView.getWidth(), getWidth()), Math.min(mTextureView.getHeight(), getHeight()));
    }

    /**
     * Top-left corner of the texture inside this view, which can be negative when the texture is
     * larger than the view.
     */
    public Point getPadding() {
        return new Point(mTextureView.getLeft(), mTextureView.getTop());
    }
}
