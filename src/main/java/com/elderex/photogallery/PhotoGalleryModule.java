package com.elderex.photogallery;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

import java.util.HashMap;
import java.util.Map;

public class PhotoGalleryModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "PhotoGallery";
    private static final String ERROR = "Could not open photo gallery";
    /**
     * Static, so each new module instance replaces the context that every instance starts
     * activities from.
     */
    private static ReactApplicationContext reactContext;


    public PhotoGalleryModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        return constants;
    }


    /**
     * Method to open the device photo gallery
     */
    @ReactMethod
    public void openPhotoGallery(final Promise promise) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setType("image/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// Started from a non-activity context
            // If no app can handle the intent, startActivity throws ActivityNotFoundException,
            // which rejects the promise.
            reactContext.startActivity(intent);
            // Resolves once the launch request is accepted, not when the user leaves the gallery
            // app.
            promise.resolve("Success");
        } catch (IllegalViewOperationException | ActivityNotFoundException e) {
            promise.reject(ERROR, e);
        }

    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }


}
