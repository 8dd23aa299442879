/* Stand-in for React Native's NativeModule (host API). */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
