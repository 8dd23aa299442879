/*
 * Registers the orientation module with React Native. Each call to createNativeModules builds one
 * new SpecificOrientationModule bound to the given context, and the package contributes no view
 * managers.
 */
package com.elderex.orientation;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SpecificOrientationPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh module per call, which also replaces the module class's static context.
        return Arrays.<NativeModule>asList(
                new SpecificOrientationModule(reactContext)
        );
    }

    
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }


}
