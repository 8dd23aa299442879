/*
 * Exposes a React Native module named SpecificOrientation whose single JS method, getOrientation,
 * reads the default display's rotation through the window manager and resolves a promise with
 * PORTRAIT, LANDSCAPE-RIGHT or LANDSCAPE-LEFT. The context lives in a static field, so every new
 * instance replaces the one that getRotation reads.
 */
package com.elderex.orientation;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

import java.util.HashMap;
import java.util.Map;

public class SpecificOrientationModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "SpecificOrientation";
    private static final String ERROR = "Could not get orientation";
    /**
     * Static and reassigned by each constructor call, so the context of the most recently built
     * module is the one used.
     */
    private static ReactApplicationContext reactContext;


    public SpecificOrientationModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        return constants;
    }


    public String getRotation() {
        // 0: portrait
        // 1: landscape :  home button on right
        // 2: portrait upside down
        // 3: landscape :  home button on left
        WindowManager windowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
        // Both upright rotations collapse to PORTRAIT, while ROTATION_270 and any unlisted value
        // fall through to LANDSCAPE-LEFT, so the method never returns null.
        switch (windowManager.getDefaultDisplay().getOrientation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return "PORTRAIT";
            case Surface.ROTATION_90:
                return "LANDSCAPE-RIGHT";
            case Surface.ROTATION_270:
            default:
                return "LANDSCAPE-LEFT";
        }

    }


    /**
     * Method to get the current orientation
     */
    @ReactMethod
    public void getOrientation(final Promise promise) {
        // Only IllegalViewOperationException is caught and turned into a rejection carrying the
        // ERROR message.
        try {
            promise.resolve(getRotation());
        } catch (IllegalViewOperationException e) {
            promise.reject(ERROR, e);
        }

    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
