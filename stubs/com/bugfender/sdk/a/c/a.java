/* Replacement for the Bugfender SDK's encoder (not served by the registries here). */
package com.bugfender.sdk.a.c;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class a {
    /**
     * Encodes a value for one URL path segment: UTF-8, with a space as %20.
     */
    public static String a(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
