/*
 * Checks ErrorBuilder.toJavaScriptError: an exception's simple class name becomes "name", its
 * toString text becomes "message", and its stack trace text becomes "stack". A plain string is
 * wrapped as a RuntimeException first.
 */
package com.vallabex.reactnative.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableMap;

import org.junit.Test;

public class ErrorBuilderTest {

    @Test
    public void exceptionBecomesNameMessageAndStack() {
        WritableMap error = new ErrorBuilder().toJavaScriptError(new IllegalStateException("camera busy"));
        assertEquals("IllegalStateException", error.getString("name"));
        assertEquals("java.lang.IllegalStateException: camera busy", error.getString("message"));
        assertTrue(error.getString("stack").startsWith("java.lang.IllegalStateException: camera busy"));
        // The stack holds this test's frame because the exception is created here, so the text
        // comes from the exception's own trace.
        assertTrue(error.getString("stack").contains("at com.vallabex.reactnative.commonlib.ErrorBuilderTest"));
    }

    @Test
    public void plainMessageBecomesRuntimeException() {
        WritableMap error = new ErrorBuilder().toJavaScriptError("no camera");
        assertEquals("RuntimeException", error.getString("name"));
        assertEquals("java.lang.RuntimeException: no camera", error.getString("message"));
    }
}
