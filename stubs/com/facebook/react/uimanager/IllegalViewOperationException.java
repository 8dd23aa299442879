/* Stand-in for React Native's IllegalViewOperationException (host API). */
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException {
}
