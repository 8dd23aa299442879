/*
 * Turns a throwable, or a bare message wrapped in a RuntimeException, into a bridge map describing
 * a JavaScript error.
 */
package com.vallabex.reactnative.commonlib;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ErrorBuilder {
  public WritableMap toJavaScriptError(Throwable e) {
    WritableMap map = Arguments.createMap();
    map.putString("name", e.getClass().getSimpleName());
    // toString prefixes the full class name, so message reads e.g. "java.lang.RuntimeException:
    // boom", not just "boom".
    map.putString("message", e.toString());
    map.putString("stack", ExceptionUtils.getStackTrace(e));
    return map;
  }

  public WritableMap toJavaScriptError(String message) {
    return toJavaScriptError(new RuntimeException(message));
  }
}
