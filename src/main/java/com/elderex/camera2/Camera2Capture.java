/*
 * Runs one rear-facing Camera2 device for a React Native camera view. It shows a live auto-exposed
 * preview, can lock focus, exposure and white balance, and then shoots queued bursts of
 * manual-exposure JPEG frames. openCamera opens the device on the background handler.
 * mStateCallback.onOpened stores it and completes cameraReadyFuture, then
 * createCameraPreviewSession configures a session over the preview and ImageReader surfaces and
 * calls startPreviewRequest. That repeating preview fills mPreviewInfo, which a 100 ms timer feeds
 * to Camera2View's bitmapUtils. lockCamera waits for AF/AE/AWB to settle or time out, stores
 * mLockedResult and switches the preview to fixed exposure. captureHDR queues bursts, and
 * doCapture runs them one at a time only while locked.
 */
package com.elderex.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * One shared instance lives in ourInstance, created by createInstance; the view and the bridge
 * reach it through getInstance, so every caller works on the same device, session and queues.
 */
public class Camera2Capture {
    private static final String TAG = "Camera2Capture";
    /**
     * Null until createInstance runs; isAvailable reports exactly this.
     */
    private static Camera2Capture ourInstance = null;
    /**
     * Characteristics of mCameraId, loaded by chooseCamera; most getters and updateZoom
     * dereference it, so a camera must have been chosen first. It can be left null when every
     * listed camera faces front.
     */
    private CameraCharacteristics mCharacteristics;

    /**
     * Runs device state, session configuration, lock and burst callbacks; it must be started
     * before openCamera, since its handler is passed to the camera service.
     */
    private HandlerThread mBackgroundThread;
    /**
     * Receives ImageReader image-available callbacks set per burst in prepareCapture.
     */
    private HandlerThread mCaptureThread;
    /**
     * Receives the preview capture results that fill mPreviewInfo.
     */
    private HandlerThread mImageProcessingThread;
    private Handler mBackgroundHandler;
    private Handler mCaptureHandler;
    private Handler mImageProcessingHandler;

    /**
     * Longest wait, in milliseconds, that lockCamera gives AF/AE/AWB to settle before it locks
     * anyway.
     */
    private static final long PRECAPTURE_TIMEOUT_MS = 1000;

    /**
     * elapsedRealtime value taken when the lock sequence starts; read by hitTimeoutLocked.
     */
    private long mCaptureTimer;

    /**
     * Id whose characteristics are loaded; openCamera opens this one.
     */
    private String mCameraId;
    /**
     * Id asked for through setCameraId; null or empty means the first camera that is not front
     * facing.
     */
    private String mRequestedCameraId;
    /**
     * Normalized zoom: updateZoom maps 0 to no zoom and 1 to getMaxZoom.
     */
    private float mZoom;
    /**
     * Caller cap on digital zoom; values of 1 or less mean the device maximum is used.
     */
    private float mMaxZoom;
    /**
     * Crop region of the preview template, put back when the scaled zoom is exactly 1.
     */
    private Rect mInitialCropRegion;

    /**
     * True while a session configuration is in flight; createCameraPreviewSession returns early
     * while it is set.
     */
    private Boolean mSessionOpening = false;
    /**
     * Set by setupAutoSettings for fixed-focus lenses so lockCamera does not wait on an AF state.
     */
    private boolean mNoAFRun = false;

    /**
     * Timer that pushes preview metadata to bitmapUtils every 100 ms; null when stopped.
     */
    private Timer mPreviewProcessingLoop;

    // Latest preview metadata, updated by the preview capture callback
    public Map mPreviewInfo = Collections.synchronizedMap(new HashMap());

    /**
     * Completed with true when the device opens; closeCamera, onDisconnected and onError replace
     * it with a fresh incomplete future, so code that reads the field again waits for the next
     * open.
     */
    public CompletableFuture<Boolean> cameraReadyFuture = new CompletableFuture<>();

    /**
     * A {@link CameraCaptureSession } for camera preview.
     */
    private CameraCaptureSession mCaptureSession;

    /**
     * A reference to the opened {@link CameraDevice}.
     */
    private CameraDevice mCameraDevice;

    /**
     * Result captured at the moment of lock; non-null means locked. doCapture needs it, and
     * startPreviewLocked copies exposure, frame duration and ISO from it.
     */
    private TotalCaptureResult mLockedResult;

    /**
     * A {@link Semaphore} guarding camera opening and closing.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * Surface of mImageReader; every burst request targets it, so it must be in the session's
     * outputs.
     */
    private Surface mCaptureSurface;
    /**
     * Supplied by the view; a new one must be set after closeCamera clears it and before the next
     * session.
     */
    private Surface mPreviewSurface;
    /**
     * Shared preview builder, rebuilt by createPreviewRequest and startPreviewLocked. updateZoom,
     * lockCamera and createCaptureRequest read or change it, so it must exist before any of them
     * runs.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * JPEG reader recreated on each openCamera at getLargestSize; it can hold at most 10 unclosed
     * images at once.
     */
    private ImageReader mImageReader;

    /**
     * True from the start of a burst until its last frame completes; keeps captureHDR from
     * starting a second burst.
     */
    private boolean mIsCapturing = false;

    /**
     * FIFO of bursts waiting to run; each entry holds an "exposures" ReadableArray and a
     * "listener" for the images.
     */
    private List<HashMap<String, Object>> mCaptureListPending = new ArrayList<>();

    private ThemedReactContext mContext;

    /**
     * mRequestedCameraId is still null here, so chooseCamera picks the first camera that is not
     * front facing.
     */
    public Camera2Capture(ThemedReactContext context) {
        setContext(context);
        chooseCamera();
    }

    public static Camera2Capture getInstance() {
        return ourInstance;
    }

    public static Boolean isAvailable() {
        return (ourInstance != null);
    }

    /**
     * Replaces any earlier instance without closing its camera or threads.
     */
    public static void createInstance(ThemedReactContext context) {
        ourInstance = new Camera2Capture(context);
    }

    public void setContext(ThemedReactContext context) {
        mContext = context;
    }

    /**
     * Example: timer started at 5000 ms, now 6001 ms, 1001 > 1000, so true; at exactly 6000 it is
     * still false.
     */
    private boolean hitTimeoutLocked() {
        return (SystemClock.elapsedRealtime() - mCaptureTimer) > PRECAPTURE_TIMEOUT_MS;
    }

    private void startTimerLocked() {
        mCaptureTimer = SystemClock.elapsedRealtime();
    }

    /**
     * Given {@code choices} of {@code Size}s supported by a camera, chooses the largest one that
     * fits within {@code maxWidth} x {@code maxHeight}, has the aspect ratio of {@code aspectRatio}
     * and is strictly smaller than the requested width and height. If there is none, the largest
     * fitting size with another aspect ratio is chosen.
     *
     * @param choices     The list of sizes that the camera supports for the intended output class
     * @param width       The exclusive upper bound for the width of a matching-ratio size
     * @param height      The exclusive upper bound for the height of a matching-ratio size
     * @param maxWidth    The maximum width of any candidate
     * @param maxHeight   The maximum height of any candidate
     * @param aspectRatio The aspect ratio
     * @return The optimal {@code Size}, or the first choice if none fit
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int maxHeight, Size aspectRatio) {
        // Supported resolutions with the same aspect ratio, smaller than the requested size
        List<Size> smallerSameRatio = new ArrayList<>();
        // Supported resolutions with another aspect ratio
        List<Size> otherRatio = new ArrayList<>();
        // The ratio test below uses integer arithmetic: with aspect 1920x1080, option 1280x720
        // gives 1280*1080/1920 = 720, a match. The division truncates, so a height one short of
        // the exact ratio can fail while a rounded-down one passes.
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();

        // Only consider resolutions of at most maxWidth & maxHeight
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight) {
                if (option.getHeight() == option.getWidth() * h / w) {
                    // Matching-ratio sizes must be strictly smaller on both sides; an equal size
                    // goes to neither list.
                    if (option.getWidth() < width && option.getHeight() < height) {
                        smallerSameRatio.add(option);
                    }
                } else {
                    otherRatio.add(option);
                }
            }
        }

        // Pick the largest matching-ratio size. If there is none, pick the
        // largest of the other ratios.
        if (smallerSameRatio.size() > 0) {
            // Largest by area, using CompareSizesByArea.
            return Collections.max(smallerSameRatio, new CompareSizesByArea());
        } else if (otherRatio.size() > 0) {
            return Collections.max(otherRatio, new CompareSizesByArea());
        } else {
            // Reached when nothing fits within the maximum bounds; an empty choices array would
            // throw here.
            Log.e(TAG, "Couldn't find any suitable preview size, using " + choices[0].toString());
            return choices[0];
        }
    }

    /**
     * Needs mImageReader, which exists only between openCamera and closeCamera or a device error.
     */
    public Size getCaptureSize() {
        return new Size(mImageReader.getWidth(), mImageReader.getHeight());
    }

    /**
     * Called under the open/close lock just before the device is opened, so each open gets a fresh
     * reader and surface matching the current camera's JPEG sizes.
     */
    private void setupCaptureSurface() {
        Size largest = getLargestSize();
        Log.v(TAG, "Largest size: " + largest.toString());

        mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(),
                ImageFormat.JPEG, 10);
        mCaptureSurface = mImageReader.getSurface();
    }

    public void setPreviewSurface(Surface previewSurface) {
        mPreviewSurface = previewSurface;
    }

    /**
     * Only reloads the camera choice; an already open device keeps running, and the new id is used
     * on the next openCamera.
     */
    public void setCameraId(String cameraId) {
        if (mRequestedCameraId != cameraId) {
            mRequestedCameraId = cameraId;
            if (mCameraId != cameraId) {
                chooseCamera();
            }
        }
    }

    /**
     * With no session the value is only stored and is applied when createPreviewRequest next runs.
     * Otherwise the crop is recomputed and the preview request resubmitted, and on
     * CameraAccessException mZoom goes back to its previous value.
     */
    public void setZoom(float newZoom) {
        float oldZoom = mZoom;
        if (oldZoom == newZoom) {
            return;
        }
        mZoom = newZoom;
        if (mCaptureSession != null) {
            updateZoom();

            try {
                // Rebuilt without a callback or handler, so this replaces the current repeating
                // request as it is.
                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                mZoom = oldZoom;
            }
        }
    }

    /**
     * Same flow as setZoom, for the cap that getMaxZoom applies.
     */
    public void setMaxZoom(float maxZoom) {
        float oldMaxZoom = mMaxZoom;
        if (oldMaxZoom == maxZoom) {
            return;
        }
        mMaxZoom = maxZoom;

        if (mCaptureSession != null) {
            updateZoom();

            try {
                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                mMaxZoom = oldMaxZoom;
            }
        }
    }

    /**
     * Two paths: a non-empty requested id is loaded directly, and if that throws, the previous id
     * and characteristics stay. With no requested id, an already chosen camera is kept; otherwise
     * the first camera that is not front facing is taken.
     */
    private void chooseCamera() {

        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        if (mRequestedCameraId != null && !mRequestedCameraId.isEmpty()) {
            try {
                mCharacteristics = manager.getCameraCharacteristics(mRequestedCameraId);
                mCameraId = mRequestedCameraId;
                Log.v(TAG, "Camera id: " + mCameraId);
            } catch (Exception e) {
                Log.e(TAG, "Failed to get camera characteristics", e);
            }

        } else {
            try {
                // Without a requested id, any camera already chosen stays chosen.
                if (mCameraId != null) return;
                for (String cameraId : manager.getCameraIdList()) {
                    mCharacteristics = manager.getCameraCharacteristics(cameraId);

                    // We don't use a front facing camera
                    Integer facing = mCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    // facing is unboxed here, so a null LENS_FACING throws NullPointerException,
                    // which the catch below turns into a log line.
                    if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        // Cleared so a skipped front camera's characteristics are not left behind;
                        // if every camera faces front, the loop ends with this null and mCameraId
                        // unchanged.
                        mCharacteristics = null;
                        continue;
                    }

                    Log.v(TAG, "Capacity: INFO_SUPPORTED_HARDWARE_LEVEL ->" + mCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL).intValue());

                    // The capability checks only log what the camera offers; none of them affects
                    // the choice.
                    int[] availableCapabilities = mCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    for (int capability : availableCapabilities) {
                        if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                            Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE ->" + capability);
                        } else if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE) {
                            Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE ->" + capability);
                        } else if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO) {
                            Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO ->" + capability);
                        } else if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT) {
                            Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT ->" + capability);
                        } else if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING) {
                            Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING ->" + capability);
                        } else if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                            Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR ->" + capability);
                        } else if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING) {
                            Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING ->" + capability);
                        } else if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW) {
                            Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_RAW ->" + capability);
                        } else if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS) {
                            Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS ->" + capability);
                        } else if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING) {
                            Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING ->" + capability);
                        }

                    }

                    // The first qualifying camera wins and the loop stops.
                    mCameraId = cameraId;
                    Log.v(TAG, "Camera id: " + mCameraId);
                    return;
                }

            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                // Currently an NPE is thrown when the Camera2API is used but not supported on the
                // device this code runs.
                Log.e(TAG, "This device doesn't support Camera2 API.");
            }
        }
    }

    /**
     * Determine the preview size.
     *
     * @param width  The width of the whole space available for the preview
     * @param height The height of the whole space available for the preview
     */
    public Size getPreviewSize(int width, int height) {
        // Requires mCharacteristics; call only after a camera has been chosen.
        StreamConfigurationMap map = mCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        int w, h;
        // Swaps portrait dimensions so the longer side is the width. Example: 1080x2160 becomes
        // w=2160, h=1080, a 2:1 target.
        if (height > width) {
            w = height;
            h = width;
        } else {
            w = width;
            h = height;
        }

        // Use the longer side as the width of the wanted aspect ratio.
        Size aspectRatio = new Size(w, h);

        // Candidates are capped at 2560x1080 and, for the target ratio, must be strictly smaller
        // than w x h. For the example above, 1920x960 qualifies and 2160x1080 does not.
        Size previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                w, h, 2560, 1080, aspectRatio);

        Log.v(TAG, "preview size: " + previewSize);
        return previewSize;
    }

    /**
     * Returns at once if a device is already open. Otherwise it takes the open/close semaphore and
     * leaves it held; mStateCallback releases it when the open succeeds or fails.
     */
    public void openCamera() {
        if (mCameraDevice != null) return;

        Log.v(TAG, "OPEN CAMERA");

        try {
            // Waits up to 2500 ms for a close or earlier open to finish, then gives up with a
            // RuntimeException without holding the lock.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            Log.v(TAG, "OPEN CAMERA, lock acquired");
            setupCaptureSurface();
            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            // Checked again after the wait, because an open that held the lock may have finished
            // meanwhile.
            if (mCameraDevice == null) {
                manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
            } else {
                // Another call opened the device while this one waited, so no callback will release
                // the lock
                mCameraOpenCloseLock.release();
            }
        } catch (CameraAccessException e) {
            // No state callback will come after this exception, so the lock is released here to
            // keep later opens and closes from blocking.
            mCameraOpenCloseLock.release();
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            // The lock was never acquired on interrupt, so nothing is released.
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Closes the current {@link CameraDevice}.
     */
    public void closeCamera() {
        // Tracks whether the semaphore was taken so the finally block releases only what this call
        // acquired.
        boolean locked = false;
        try {
            // Blocks with no timeout; if an open is pending, this waits until mStateCallback
            // releases the lock.
            mCameraOpenCloseLock.acquire();
            locked = true;
            Log.v(TAG, "Close camera");
            Log.v(TAG, "Acquire lock");
            // Fresh future so anything waiting for readiness waits for the next onOpened rather
            // than seeing the old completed value.
            if (cameraReadyFuture != null) {
                cameraReadyFuture = new CompletableFuture<Boolean>();
            }

            // Session, then device, then reader: the session stops using the reader's surface
            // before the reader is closed.
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }

            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }

            if (null != mImageReader) {
                mImageReader.close();
                mImageReader = null;
            }

            // Only the reference is dropped; the view must call setPreviewSurface again before the
            // next session.
            if (null != mPreviewSurface) {
                mPreviewSurface = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            if (locked) mCameraOpenCloseLock.release();
            Log.v(TAG, "Release lock");
        }
    }

    /**
     * Starts a background thread and its {@link Handler}.
     */
    public void startBackgroundThread() {
        // Restarting stops the old thread first, so at most one background looper exists.
        if (mBackgroundThread != null) {
            stopBackgroundThread();
        }

        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    public void stopBackgroundThread() {
        if (mBackgroundThread == null) return;

        // quitSafely lets messages already due run, then join waits for the thread to end. If the
        // join is interrupted, the fields keep pointing at the quitting thread.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a capture thread and its {@link Handler}.
     */
    public void startCaptureThread() {
        // Same restart rule as startBackgroundThread.
        if (mCaptureThread != null) {
            stopCaptureThread();
        }

        mCaptureThread = new HandlerThread("CameraBackground");
        mCaptureThread.start();
        mCaptureHandler = new Handler(mCaptureThread.getLooper());
    }

    /**
     * Stops the capture thread and its {@link Handler}.
     */
    public void stopCaptureThread() {
        if (mCaptureThread == null) return;

        mCaptureThread.quitSafely();
        try {
            mCaptureThread.join();
            mCaptureThread = null;
            mCaptureHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a image processing thread and its {@link Handler}.
     */
    public void startImageProcessingThread() {
        if (mImageProcessingThread != null) {
            stopImageProcessingThread();
        }

        mImageProcessingThread = new HandlerThread("ImageProcessingBackground");
        mImageProcessingThread.start();
        mImageProcessingHandler = new Handler(mImageProcessingThread.getLooper());
    }

    /**
     * Stops the image processing thread and its {@link Handler}.
     */
    public void stopImageProcessingThread() {
        if (mImageProcessingThread == null) return;

        mImageProcessingThread.quitSafely();
        // The preview timer runs on its own Timer thread, not this looper, so it is cancelled
        // separately.
        if (mPreviewProcessingLoop != null) {
            stopPreviewProcessing();
        }
        try {
            mImageProcessingThread.join();
            mImageProcessingThread = null;
            mImageProcessingHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * True from onConfigured until closeCamera.
     */
    public Boolean isSessionConfigured() {
        return (mCaptureSession != null);
    }

    /**
     * Creates a new {@link CameraCaptureSession} for camera preview.
     */
    public void createCameraPreviewSession() {
        // mSessionOpening blocks a second session request while one is being configured. It is
        // cleared once the configuration ends, whether it succeeded or not.
        if (null == mCameraDevice || mSessionOpening) return;
        // Set before the asynchronous call and cleared in both session callbacks and on exception,
        // so a failure does not block later attempts.
        mSessionOpening = true;

        Log.v(TAG, "Configuring session");
        try {
            // Create a CameraCaptureSession for camera preview.
            List<Surface> outputSurfaces = new ArrayList<Surface>();

            // Both surfaces must exist: the preview surface from setPreviewSurface and the capture
            // surface from openCamera. Every surface a later request targets has to be listed
            // here.
            outputSurfaces.add(mPreviewSurface);

            outputSurfaces.add(mCaptureSurface);

            mCameraDevice.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The callback runs on the background handler; the device may have been closed
                    // while configuration was pending, in which case the new session is not kept.
                    mSessionOpening = false;
                    // The camera is already closed
                    if (null == mCameraDevice) {
                        return;
                    }

                    Log.v(TAG, "CaptureSession configured");

                    // When the session is ready, we start displaying the preview.
                    mCaptureSession = cameraCaptureSession;

                    startPreviewRequest();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    mSessionOpening = false;

                    Log.e(TAG, "Session configuration failed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            mSessionOpening = false;
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Builds one still frame with auto-exposure off. The exposure is in nanoseconds and is also
     * used as the frame duration, so each frame lasts as long as its exposure. The ISO comes from
     * the caller.
     */
    private CaptureRequest createCaptureRequest(long exposure, int ISO) throws CameraAccessException {
        CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

        captureBuilder.addTarget(mCaptureSurface);
        captureBuilder.addTarget(mPreviewSurface);

        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposure);
        captureBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, exposure);
        captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, ISO);

        // Idle trigger so a burst frame does not start a new focus scan on a locked lens.
        captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

        captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getCameraRotation());
        captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 90);

        // Copies the preview's current crop so captured frames match the zoom shown on screen;
        // requires mPreviewRequestBuilder to exist.
        captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION));

        return captureBuilder.build();
    }

    /**
     * Queues a burst capture request
     *
     * @param exposureValues           exposure and iso of each shot
     * @param onImageAvailableListener listener receiving the captured images
     */
    public void captureHDR(ReadableArray exposureValues, ImageReader.OnImageAvailableListener onImageAvailableListener) {

        HashMap<String, Object> lCapture = new HashMap<>();
        lCapture.put("exposures", exposureValues);
        lCapture.put("listener", onImageAvailableListener);

        // Every request is queued first; doCapture then starts it only if the camera is open,
        // locked and idle. Otherwise it waits until lockCamera or the end of the current burst
        // calls doCapture.
        mCaptureListPending.add(lCapture);

        if (!mIsCapturing) {
            doCapture();
        }
    }

    private List<CaptureRequest> prepareCapture(HashMap<String, Object> captureInfo) throws CameraAccessException {
        ReadableArray exposureValues = (ReadableArray) captureInfo.get("exposures");
        List<CaptureRequest> captureReqs = new ArrayList<>();

        ImageReader.OnImageAvailableListener listener = (ImageReader.OnImageAvailableListener) captureInfo.get("listener");

        // Set the listener for our image callbacks
        mImageReader.setOnImageAvailableListener(listener, mCaptureHandler);

        Log.v(TAG, "ISO Range:" + mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).toString());
        Log.v(TAG, "HARDWARE SUPPORT: " + mCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
        Log.v(TAG, "MAX ANALOG SENSITIVITY: " + mCharacteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY));


        for (int i = 0; i < exposureValues.size(); i++) {
            ReadableMap map = exposureValues.getMap(i);
            // Seconds to nanoseconds, truncated: 0.01 s gives 10,000,000 ns, and 1/3 s gives
            // 333,333,333 ns.
            long reqExposure = (long) (map.getDouble("exposure") * 1000000000);
            int reqISO = map.getInt("iso");

            Log.v(TAG, "Real exposure: " + reqExposure);
            Log.v(TAG, "Real iso: " + reqISO);

            CaptureRequest request = createCaptureRequest(reqExposure, reqISO);
            captureReqs.add(request);
        }

        return captureReqs;
    }

    /**
     * Starts the head of the queue when nothing is capturing, the device is open, work is pending
     * and the camera is locked. Any one unmet condition makes it a no-op.
     */
    private void doCapture() {
        try {
            if (!mIsCapturing &&
                    mContext != null &&
                    mCameraDevice != null &&
                    mCaptureListPending.size() != 0 &&
                    mLockedResult != null) {
                mIsCapturing = true;
                Log.v(TAG, "doCapture");
                // FIFO: the oldest queued burst runs first.
                HashMap<String, Object> captureInfo = mCaptureListPending.remove(0);

                List<CaptureRequest> requests = prepareCapture(captureInfo);

                final int nbRequests = requests.size();
                CameraCaptureSession.CaptureCallback myCaptureCallback = new CameraCaptureSession.CaptureCallback() {
                    // Counts completed frames of this burst only; each burst gets its own callback
                    // instance.
                    private int mCounter = 0;

                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session,
                                                   CaptureRequest request,
                                                   TotalCaptureResult result) {

                        Log.v(TAG, "Result Exposure: " + result.get(CaptureResult.SENSOR_EXPOSURE_TIME) + "/" + request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
                        Log.v(TAG, "Result ISO: " + result.get(CaptureResult.SENSOR_SENSITIVITY) + "/" + request.get(CaptureRequest.SENSOR_SENSITIVITY));

                        mCounter++;
                        // With three exposures, the third completion ends the burst. An empty
                        // queue then restores the locked preview, and anything queued meanwhile
                        // starts at once.
                        if (mCounter >= nbRequests) {
                            mIsCapturing = false;
                            // If no pending captures, restart camera preview
                            if (mCaptureListPending.size() == 0) {
                                startPreviewLocked();
                            } else {
                                doCapture();
                            }
                        }
                    }
                };

                // Stop any repeating request or previewRequest
                mCaptureSession.stopRepeating();
                stopPreviewProcessing();

                // Start burst capture
                mCaptureSession.captureBurst(requests, myCaptureCallback, mBackgroundHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    private CaptureRequest createPreviewRequest() throws CameraAccessException {
        // Builds the auto preview; unlike startPreviewLocked it clears AE/AWB locks and cancels
        // any pending AF trigger.
        mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        mPreviewRequestBuilder.addTarget(mPreviewSurface);

        // Unlock Exposure and Whitebalance
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

        // Save initial Crop region
        mInitialCropRegion = mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        updateZoom();

        return mPreviewRequestBuilder.build();
    }

    public void startPreviewRequest() {
        // Needs both an open device and a configured session; otherwise it does nothing.
        if (mCameraDevice == null || mCaptureSession == null) {
            return;
        }
        Log.v(TAG, "startPreviewRequest");
        try {
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    // Runs on the image processing thread for every preview frame. Exposure is
                    // converted from nanoseconds to seconds, e.g. 33,333,333 ns gives 0.0333 s.
                    mPreviewInfo.put("brightness", Camera2View.getInstance().bitmapUtils.getBrightness());
                    if (result.get(CaptureResult.SENSOR_EXPOSURE_TIME) != null) {
                        mPreviewInfo.put("exposure", result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000000d);
                    }
                    mPreviewInfo.put("iso", result.get(CaptureResult.SENSOR_SENSITIVITY));
                    mPreviewInfo.put("fNumber", result.get(CaptureResult.LENS_APERTURE));
                    mPreviewInfo.put("fLength", result.get(CaptureResult.LENS_FOCAL_LENGTH));
                }
            };

            // Start preview image processing loop
            startPreviewProcessing();

            // Finally, we start displaying the camera preview.
            mCaptureSession.setRepeatingRequest(createPreviewRequest(), captureCallback, mImageProcessingHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void startPreviewProcessing() {
        Log.v(TAG, "startPreviewProcessing");
        if (mPreviewProcessingLoop != null) {
            stopPreviewProcessing();
        }

        // Clears bitmapUtils state before a new run of frames, so values from an earlier run are
        // not mixed in.
        Camera2View.getInstance().bitmapUtils.resetValues();

        mPreviewProcessingLoop = new Timer();
        // Fires at once, then every 100 ms on the Timer's own thread, forwarding the latest
        // exposure and ISO only when both keys are present.
        mPreviewProcessingLoop.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (mPreviewInfo.containsKey("exposure") && mPreviewInfo.containsKey("iso")) {
                        Camera2View.getInstance().bitmapUtils.newFrame((Double) mPreviewInfo.get("exposure"), (Integer) mPreviewInfo.get("iso"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 100);
    }

    public void stopPreviewProcessing() {
        Log.v(TAG, "stopPreviewProcessing");
        if (mPreviewProcessingLoop == null) {
            return;
        }
        // A cancelled Timer cannot be reused, so the field is cleared and startPreviewProcessing
        // makes a new one.
        mPreviewProcessingLoop.cancel();
        mPreviewProcessingLoop = null;
    }

    /**
     * Start the camera preview with the locked exposure.
     */
    private void startPreviewLocked() {
        // Without a lock there are no fixed values to apply, so it falls back to the auto preview.
        if (mLockedResult == null) {
            Log.v(TAG, "Camera is not locked, can't start previewLocked");
            startPreviewRequest();
            return;
        }
        try {
            Log.v(TAG, "StartCameraPreviewLocked");
            // We set up a CaptureRequest.Builder with the output Surface.
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);

            Log.v(TAG, "Locked iso: " + mLockedResult.get(CaptureResult.SENSOR_SENSITIVITY));
            Log.v(TAG, "Locked shutter_speed: " + mLockedResult.get(CaptureResult.SENSOR_EXPOSURE_TIME));

            // Apply the locked exposure manually
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            mPreviewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mLockedResult.get(CaptureResult.SENSOR_EXPOSURE_TIME));
            mPreviewRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, mLockedResult.get(CaptureResult.SENSOR_FRAME_DURATION));
            mPreviewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mLockedResult.get(CaptureResult.SENSOR_SENSITIVITY));
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

            // Reapplies the current zoom; mInitialCropRegion still holds the value from the last
            // createPreviewRequest.
            updateZoom();

            // No callback, so mPreviewInfo is not updated during the locked preview.
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * A null array, such as a missing characteristic, counts as not containing the mode.
     */
    private static boolean contains(int[] modes, int mode) {
        if (modes == null) {
            return false;
        }
        for (int i : modes) {
            if (i == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares the builder for the lock sequence in lockCamera: 3A in auto mode, AF started when
     * the lens can focus, AE on, and AWB auto if offered.
     */
    private void setupAutoSettings(CaptureRequest.Builder afRequestBuilder) {
        afRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        Float minFocusDist =
                mCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

        // If MINIMUM_FOCUS_DISTANCE is 0, lens is fixed-focus and we need to skip the AF run.
        mNoAFRun = (minFocusDist == null || minFocusDist == 0);

        if (!mNoAFRun) {
            // If there is a "continuous picture" mode available, use it, otherwise default to AUTO.
            int[] availableAFModes = mCharacteristics.get(
                    CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (contains(availableAFModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                afRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                afRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
            }

            // Trigger an auto-focus scan.
            afRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);
        }
        // Use auto-exposure in the "on" mode, which is guaranteed to always be available.

        afRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON);

        // If there is an auto-magical white balance control mode available, use it.
        int[] availableAWBModes = mCharacteristics.get(
                CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        if (contains(availableAWBModes, CaptureRequest.CONTROL_AWB_MODE_AUTO)) {
            // Allow AWB to run auto-magically if this device supports this
            afRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
    }

    /**
     * True on LEGACY hardware, where lockCamera does not wait for AE/AWB convergence.
     */
    private boolean isLegacyLocked() {
        return mCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) ==
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }

    /**
     * Precondition: a configured session and an existing mPreviewRequestBuilder, i.e.
     * startPreviewRequest has run; only CameraAccessException is caught here. The promise resolves
     * once the lock is applied and rejects if it fails.
     */
    public void lockCamera(final Promise promise) {
        try {
            CameraCaptureSession.CaptureCallback myCaptureCallback = new CameraCaptureSession.CaptureCallback() {

                // Frames already in flight keep arriving after stopRepeating; this flag makes them
                // return at once, so the lock happens once per lockCamera call.
                private Boolean isLocked = false;

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {

                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Log.v(TAG, "CONTROL_AF_STATE: " + result.get(CaptureResult.CONTROL_AF_STATE));
                    Log.v(TAG, "CONTROL_AE_STATE: " + result.get(CaptureResult.CONTROL_AE_STATE));
                    Log.v(TAG, "CONTROL_AWB_STATE: " + result.get(CaptureResult.CONTROL_AWB_STATE));
                    Log.v(TAG, "LOCKED: " + isLocked);
                    Log.v(TAG, "-------------------------------");
                    if (isLocked) {
                        return;
                    }

                    boolean readyToCapture = true;
                    if (!mNoAFRun) {
                        // No AF state on this frame; the check is retried on the next repeating
                        // result.
                        if (afState == null) {
                            return;
                        }

                        // If auto-focus has reached locked state, we are ready to capture
                        readyToCapture =
                                (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                                        afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                                        afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
                    }

                    // If we are running on an non-legacy device, we should also wait until
                    // auto-exposure and auto-white-balance have converged as well before
                    // taking a picture.
                    if (!isLegacyLocked()) {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
                        // Missing AE or AWB state means waiting for another frame.
                        if (aeState == null || awbState == null) {
                            return;
                        }

                        readyToCapture = readyToCapture &&
                                aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED &&
                                awbState == CaptureResult.CONTROL_AWB_STATE_CONVERGED;
                    }

                    // If we haven't finished the pre-capture sequence but have hit our
                    // maximum wait timeout, don't wait any longer. Proceed
                    // with the lock anyway.
                    if (!readyToCapture && hitTimeoutLocked()) {
                        Log.w(TAG, "Timed out waiting for pre-capture sequence to complete.");
                        readyToCapture = true;
                    }

                    if (readyToCapture && !isLocked) {
                        Log.v(TAG, "--------->>>>>>> Camera LOCKED <<<<<<<<<<-------------");
                        isLocked = true;

                        try {
                            // Save result
                            mLockedResult = result;

                            // Stop any repeating request or previewRequest
                            mCaptureSession.stopRepeating();
                            stopPreviewProcessing();

                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                    CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

                            // One capture with AE/AWB locks set and AF idle; startPreviewLocked
                            // then replaces the preview with manual settings.
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);

                            mCaptureSession.capture(
                                    mPreviewRequestBuilder.build(),
                                    null, null);

                            // Resolved before the locked preview starts and queued bursts run; an
                            // exception after this point still calls reject on the already
                            // resolved promise.
                            promise.resolve(true);
                            // Finally, we start displaying the camera preview locked.
                            startPreviewLocked();
                            // Captures queued before the lock start now
                            doCapture();
                        } catch (Exception e) {
                            promise.reject(e);
                        }
                    }
                }
            };

            // Turns the current preview builder into the lock request, then repeats it on the
            // background handler so the callback sees every frame.
            setupAutoSettings(mPreviewRequestBuilder);
            // Timer starts just before the first lock frame is submitted.
            startTimerLocked();
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), myCaptureCallback, mBackgroundHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    /**
     * Clearing mLockedResult stops doCapture from starting new bursts, and queued ones stay in the
     * list until the next lock. The auto preview is then rebuilt.
     */
    public void unlockCamera(final Promise promise) {
        Log.v(TAG, "--------->>>>>>> Camera UNLOCKED <<<<<<<<<<-------------");
        mLockedResult = null;
        startPreviewRequest();
        promise.resolve(true);
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * CameraDevice.StateCallback is called when {@link CameraDevice} changes its status.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.v(TAG, "Camera opened");
            // The open/close lock taken in openCamera is released here, on the camera callback
            // thread, or in onDisconnected or onError when the open fails, so openCamera and
            // closeCamera pair up. The device is kept first, for an open that waits on the lock.
            mCameraDevice = cameraDevice;
            mCameraOpenCloseLock.release();
            Log.v(TAG, "Release lock onOpened");

            // Completes whatever future is current; a future replaced by closeCamera before this
            // point is not the one completed.
            cameraReadyFuture.complete(true);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Releases the lock still held by an open that did not complete, so a later open or
            // close does not time out. After onOpened the lock is already released.
            if (mCameraDevice == null) mCameraOpenCloseLock.release();
            Log.v(TAG, "Release lock onDisconnected");
            stopPreviewProcessing();
            cameraDevice.close();
            mImageReader.close();
            mCameraDevice = null;
            // A new incomplete future so readiness waiters wait for a reopen.
            cameraReadyFuture = new CompletableFuture<>();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // Same lock rule as onDisconnected: release only when the open never completed.
            if (mCameraDevice == null) mCameraOpenCloseLock.release();
            Log.v(TAG, "Release lock onError");
            stopPreviewProcessing();
            cameraDevice.close();
            mImageReader.close();
            mCameraDevice = null;
            cameraReadyFuture = new CompletableFuture<>();

            String errorMsg = "Unknown camera error";
            switch (error) {
                case ERROR_MAX_CAMERAS_IN_USE:
                    errorMsg = "Max number of cameras are open, close previous cameras first.";
                    break;
                case ERROR_CAMERA_DISABLED:
                    errorMsg = "Camera is disabled, e.g. due to device policies.";
                    break;
                case ERROR_CAMERA_DEVICE:
                    errorMsg = "Camera device has encountered a fatal error, please try again.";
                    break;
                case ERROR_CAMERA_IN_USE:
                    errorMsg = "Camera is already in use.";
                    break;
                case ERROR_CAMERA_SERVICE:
                    errorMsg = "Camera service has encountered a fatal error, please try again.";
                    break;
                default:
                    break;
            }
            Log.e(TAG, errorMsg);
            // Device and service errors are thrown on the background handler thread, outside any
            // caller's try; the other codes are only logged.
            if (error == ERROR_CAMERA_DEVICE || error == ERROR_CAMERA_SERVICE) {
                throw new RuntimeException(errorMsg);
            }
        }
    };

    public WritableNativeMap getExposureTimeBoundaries() {
        Range<Long> exposureRange = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        WritableNativeMap boundaries = new WritableNativeMap();
        // Nanoseconds to seconds, e.g. 13,000 ns gives 0.000013 s and 1,000,000,000 ns gives 1.0
        // s.
        boundaries.putDouble("min", (double) exposureRange.getLower() / 1000000000);
        boundaries.putDouble("max", (double) exposureRange.getUpper() / 1000000000);
        return boundaries;
    }

    public WritableNativeMap getISOBoundaries() {
        Range<Integer> ISORange = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        WritableNativeMap boundaries = new WritableNativeMap();
        boundaries.putInt("min", ISORange.getLower());
        boundaries.putInt("max", ISORange.getUpper());
        return boundaries;
    }

    /**
     * JPEG orientation is (sensor orientation minus display rotation + 360) mod 360. Example:
     * sensor 90 with display at 270 gives (90 - 270 + 360) % 360 = 180; sensor 90 with display at
     * 90 gives 0.
     */
    public Integer getCameraRotation() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int deviceRotation = windowManager.getDefaultDisplay().getRotation();

        int rotationCompensation = 0;
        switch (deviceRotation) {
            case Surface.ROTATION_0:
                rotationCompensation = 0;
                break;
            case Surface.ROTATION_90:
                rotationCompensation = 90;
                break;
            case Surface.ROTATION_180:
                rotationCompensation = 180;
                break;
            case Surface.ROTATION_270:
                rotationCompensation = 270;
        }

        int sensorOrientation = getSensorOrientation();
        return (sensorOrientation - rotationCompensation + 360) % 360;
    }

    public int getSensorOrientation() {
        // Unboxes the characteristic, so it needs mCharacteristics to be set.
        return mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    public double getFNumber() {
        float[] apertures = mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
        // Returns the first aperture in the list the camera reports.
        return apertures[0];
    }


    /**
     * Picks the JPEG capture size in order: an exact 2108 wide size in 3:2 or 4:3; the smallest
     * exact 3:2 of at least 2108x1405; the smallest exact 4:3 of at least 2108x1581; the largest
     * size within 3500x3500 with a ratio strictly between 1.2 and 1.8; and finally 1920x1080,
     * which is returned without checking it against the supported list.
     */
    public Size getLargestSize() {
        StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        for (Size t : map.getOutputSizes(ImageFormat.JPEG)) {
            Log.v(TAG, t.toString() + " (" + (double) t.getWidth() / t.getHeight() + ")");
        }

        List<Size> preferenceSizes = Arrays.asList(map.getOutputSizes(ImageFormat.JPEG));

        // Prefer a 2108 wide size in 3:2 or 4:3
        Optional<Size> res = preferenceSizes.stream()
                .filter(x -> x.getWidth() == 2108)
                .filter(x -> x.getHeight() == 1405 || x.getHeight() == 1581)
                .findFirst();
        if (res.isPresent()) {
            return res.get();
        }

        // Try to find the smallest 3:2 size of at least 2108x1405
        res = preferenceSizes.stream()
                .filter(x -> {
                    double ratio = ((double) x.getWidth()) / ((double) x.getHeight());
                    boolean wEnough = x.getWidth() >= 2108;
                    boolean hEnough = x.getHeight() >= 1405;
                    // Exact double equality: 3000/2000 gives exactly 1.5, while a size like
                    // 2112x1408 also passes because its ratio is 1.5 too.
                    return ratio == 1.5 && wEnough && hEnough;
                })
                .sorted(new CompareSizesByArea())
                .findFirst();
        if (res.isPresent()) {
            return res.get();
        }

        // Try to find the smallest 4:3 size of at least 2108x1581
        res = preferenceSizes.stream()
                .filter(x -> {
                    double ratio = ((double) x.getWidth()) / ((double) x.getHeight());
                    boolean wEnough = x.getWidth() >= 2108;
                    boolean hEnough = x.getHeight() >= 1581;
                    // 4000/3000 and 4.0/3.0 round to the same double, so true 4:3 sizes pass this
                    // equality test.
                    return ratio == (4.0 / 3.0) && wEnough && hEnough;
                })
                .sorted(new CompareSizesByArea())
                .findFirst();
        if (res.isPresent()) {
            return res.get();
        }

        // Biggest fallback
        return preferenceSizes.stream()
                .filter(x -> {
                    double ratio = ((double) x.getWidth()) / ((double) x.getHeight());
                    // Example: 4032x3024 has ratio 1.333 but is wider than 3500, so it is
                    // excluded; 3264x2448 would qualify.
                    boolean wEnough = x.getWidth() <= 3500;
                    boolean hEnough = x.getHeight() <= 3500;
                    boolean wRatio = ratio < 1.8;
                    boolean hRatio = ratio > 1.2;
                    return wEnough && hEnough && wRatio && hRatio;
                })
                .max(new CompareSizesByArea())
                .orElse(new Size(1920, 1080));
    }

    private float getMaxZoom() {
        // Example: device maximum 8 and cap 4 give 4; cap 10 gives 8; a cap of 0 or 1 gives 8.
        return mMaxZoom > 1
                ? Math.min(mMaxZoom, mCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM))
                : mCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }


    /**
     * Writes a centered crop into mPreviewRequestBuilder only; callers still build and submit a
     * request for it to take effect.
     */
    private void updateZoom() {
        float maxZoom = getMaxZoom();
        Log.v(TAG, "maxZoom: " + maxZoom);
        // Maps mZoom linearly: with maxZoom 4, mZoom 0 gives 1x, 0.5 gives 2.5x and 1 gives 4x.
        float zoom = (maxZoom - 1.0f) * mZoom + 1.0f;
        Log.v(TAG, "scaledZoom: " + zoom);

        Rect rect = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Without an active array size the builder keeps its current crop.
        if (rect == null) return;

        int currentWidth = rect.width();
        int currentHeight = rect.height();
        int zoomWidth = (int) (currentWidth / zoom);
        int zoomHeight = (int) (currentHeight / zoom);
        int zoomLeft = (currentWidth - zoomWidth) / 2;
        int zoomTop = (currentHeight - zoomHeight) / 2;
        // Example: a 4000x3000 array at 2.5x gives a 1600x1200 window, inset 1200 from each side
        // and 900 from top and bottom.
        Rect newRect = new Rect(rect.left + zoomLeft, rect.top + zoomTop, rect.right - zoomLeft, rect.bottom - zoomTop);

        Log.v(TAG, "currentWidth: " + currentWidth);
        Log.v(TAG, "currentHeight: " + currentHeight);
        Log.v(TAG, "zoomedWidth: " + zoomWidth);
        Log.v(TAG, "zoomedHeight: " + zoomHeight);

        // At exactly 1x the template crop saved in createPreviewRequest is restored instead of the
        // full active array.
        if (zoom != 1.0f) {
            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
        } else {
            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mInitialCropRegion);
        }
    }

}
