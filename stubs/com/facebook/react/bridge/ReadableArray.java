/* Stand-in for React Native's ReadableArray (host API). */
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);
}
