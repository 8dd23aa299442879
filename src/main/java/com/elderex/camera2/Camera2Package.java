package com.elderex.camera2;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Exposes the Camera2 module and the Camera2 view manager under the same React name.
 */
public class Camera2Package implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The module rejects every call until the view manager below has built a Camera2View.
        return Arrays.<NativeModule>asList(
                new Camera2Module(reactContext)
        );
    }


    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The view manager builds the Camera2View, which creates the shared Camera2Capture.
        return Collections.<ViewManager>singletonList(
                new Camera2ViewManager()
        );
    }


}
