/* Stand-in for React Native's ReactContextBaseJavaModule (host API). */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * Ignores the context; React Native keeps it for getReactApplicationContext().
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    public Map<String, Object> getConstants() {
        return null;
    }
}
