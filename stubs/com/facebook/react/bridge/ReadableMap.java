/* Stand-in for React Native's ReadableMap (host API). */
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    double getDouble(String name);

    int getInt(String name);
}
