/* Stand-in for React Native's WritableNativeMap (host API): a plain map, readable as JSON-like text. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * A plain insertion-ordered Java map, unlike React Native's, which keeps its data in native code.
 */
public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) get(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }
}
