/*
 * Builds the module list that React Native reads from this package and creates the module on the
 * React application context the bridge supplies.
 */
package com.elderex.bluesky;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the blue sky module; no view managers.
 */
public class BlueSkyPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on each call, bound to the context passed in.
        return Arrays.<NativeModule>asList(
                new BlueSkyModule(reactContext)
        );
    }


    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }


}
