/*
 * Registers Camera2View with React Native under the component name "Camera2" and passes JavaScript
 * props to the view's setters. Only one native view exists at a time: each new instance first
 * destroys the one held in Camera2View's static field, then creates and returns a new one. Several
 * props are accepted but have no effect on the native side, either because the setter has an empty
 * body or because the view's method is empty.
 */
package com.elderex.camera2;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class Camera2ViewManager extends ViewGroupManager<Camera2View> {
    private static final String REACT_CLASS = "Camera2";

    @Override
    public Camera2View createViewInstance(ThemedReactContext reactContext) {
        if (Camera2View.getInstance() != null) {
            // Destroy existing native view
            Camera2View.getInstance().onHostDestroy();
        }

        Camera2View.createInstance(reactContext);

        return Camera2View.getInstance();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "cameraId")
    public void setCameraId(Camera2View view, String inCameraId) {
        view.setCameraId(inCameraId);
    }

    @ReactProp(name = "aspect")
    public void setAspect(Camera2View view, int inAspect) {
        view.setAspect(inAspect);
    }

    @ReactProp(name = "type")
    public void setType(Camera2View view, int inType) {
        view.setCameraType(inType);
    }

    @ReactProp(name = "captureMode")
    public void setCaptureMode(Camera2View view, int inCaptureMode) {
        // not used
    }

    @ReactProp(name = "captureTarget")
    public void setCaptureTarget(Camera2View view, int inCaptureTarget) {
    }

    @ReactProp(name = "captureQuality")
    public void setCaptureQuality(Camera2View view, String quality) {
        view.setCaptureQuality(quality);
    }

    @ReactProp(name = "captureAudio")
    public void setCaptureAudio(Camera2View view, boolean inCaptureAudio) {
    }

    @ReactProp(name = "torchMode")
    public void setTorchMode(Camera2View view, int torchMode) {
        view.setTorchMode(torchMode);
    }

    @ReactProp(name = "flashMode")
    public void setFlashMode(Camera2View view, int flashMode) {
        view.setFlashMode(flashMode);
    }

    @ReactProp(name = "orientation")
    public void setOrientation(Camera2View view, int orientation) {
        view.setOrientation(orientation);
    }

    @ReactProp(name = "zoom")
    public void setZoom(Camera2View view, float zoom) {
        view.setZoom(zoom);
    }

    @ReactProp(name = "maxZoom")
    public void setMaxZoom(Camera2View view, float maxZoom) {
        view.setMaxZoom(maxZoom);
    }
}
