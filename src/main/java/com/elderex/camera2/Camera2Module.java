/*
 * Every bridge method first runs isAvailable. When no Camera2Capture instance exists, isAvailable
 * rejects the promise with E_CAMERA_UNAVAILABLE and the method goes no further. Lock, unlock and
 * HDR capture pass their promise on to Camera2Capture, which settles it later. The boundary and
 * camera-id calls resolve at once, and preview info is copied from the capture's shared map. For
 * HDR, a listener sized to the number of exposures collects the saved JPEG URIs and resolves with
 * them.
 */
package com.elderex.camera2;

import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.ImageReader;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Hands the JS calls on to the shared Camera2Capture, which exists once a Camera2 view does.
 */
public class Camera2Module extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "Camera2";
    private static final String ERROR = "E_CAMERA_UNAVAILABLE";
    private static final String ERROR_MESSAGE = "Camera2 is not available: no Camera2 view has been created";
    /**
     * This field is static and every new module overwrites it, so all instances read the context
     * of the module built most recently.
     */
    private static ReactApplicationContext reactContext;

    public Camera2Module(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /**
     * The promise is already rejected when this returns false, so callers must not settle it
     * again.
     */
    private static boolean isAvailable(Promise promise) {
        if (!Camera2Capture.isAvailable()) {
            promise.reject(ERROR, ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    @ReactMethod
    public void getCameraIds(Promise promise) {
        if (isAvailable(promise)) promise.resolve(Camera2View.getCameraIds(reactContext));
    }

    @ReactMethod
    public void lockCamera(Promise promise) {
        if (isAvailable(promise)) Camera2Capture.getInstance().lockCamera(promise);
    }

    @ReactMethod
    public void unlockCamera(Promise promise) {
        if (isAvailable(promise)) Camera2Capture.getInstance().unlockCamera(promise);
    }

    /**
     * Each entry of exposures holds "exposure" in seconds and "iso"; resolves with the saved
     * images' URIs, one per entry.
     */
    @ReactMethod
    public void captureHDR(ReadableArray exposures, Promise promise) {
        if (isAvailable(promise)) {
            // The listener expects exposures.size() images and resolves only after that many have
            // been saved.
            Camera2Capture.getInstance().captureHDR(exposures, new HDRImageListener(exposures.size(), promise));
        }
    }

    @ReactMethod
    public void getExposureTimeBoundaries(Promise promise) {
        if (isAvailable(promise)) promise.resolve(Camera2Capture.getInstance().getExposureTimeBoundaries());
    }

    @ReactMethod
    public void getISOBoundaries(Promise promise) {
        if (isAvailable(promise)) promise.resolve(Camera2Capture.getInstance().getISOBoundaries());
    }

    /**
     * The latest preview metadata: brightness, exposure in seconds, iso, fNumber and fLength.
     */
    @ReactMethod
    public void getPreviewInfo(Promise promise) {
        // isAvailable has already rejected the promise in this case.
        if (!isAvailable(promise)) return;
        WritableMap info = Arguments.createMap();
        Map<?, ?> previewInfo = Camera2Capture.getInstance().mPreviewInfo;
        // Iteration holds the map's monitor, so writers that synchronize on the same map cannot
        // change it mid-loop.
        synchronized (previewInfo) {
            for (Object entry : previewInfo.entrySet()) {
                Map.Entry<?, ?> value = (Map.Entry<?, ?>) entry;
                // Only numeric values are copied, each one as a double. Keys are cast to String,
                // so a key of another type would throw ClassCastException.
                if (value.getValue() instanceof Number) {
                    info.putDouble((String) value.getKey(), ((Number) value.getValue()).doubleValue());
                }
            }
        }
        promise.resolve(info);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Saves each JPEG that the capture reader delivers; once one image per exposure is saved, the
     * promise resolves with their URIs.
     */
    private static class HDRImageListener implements ImageReader.OnImageAvailableListener {
        /**
         * The number of images to wait for, one per requested exposure.
         */
        private final int mExpected;
        private final Promise mPromise;
        private final ImageSaver mImageSaver = new ImageSaver();
        private final WritableArray mUris = Arguments.createArray();

        HDRImageListener(int expected, Promise promise) {
            mExpected = expected;
            mPromise = promise;
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            // try-with-resources closes each Image and hands it back to the reader, even when
            // decoding or saving fails.
            try (Image image = reader.acquireNextImage()) {
                // The bytes are copied out of the single plane of the JPEG image before the Image
                // is closed.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] jpeg = new byte[buffer.remaining()];
                buffer.get(jpeg);
                // The JPEG is decoded to a Bitmap and saved again through ImageSaver, and the
                // string it returns is added as this image's URI.
                mUris.pushString(mImageSaver.save(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));
            } catch (IOException e) {
                // A failed save rejects the promise and returns before the completion check for
                // this image.
                mPromise.reject(e);
                return;
            }
            // Resolution happens when the count reaches mExpected exactly. For example, with two
            // exposures the promise resolves on the second saved image.
            if (mUris.size() == mExpected) mPromise.resolve(mUris);
        }
    }
}
