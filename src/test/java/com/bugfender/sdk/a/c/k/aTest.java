/*
 * Unit tests on the exact URL strings expected for a key and a base address, and on a null result
 * when the base cannot be parsed as a URL.
 */
package com.bugfender.sdk.a.c.k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class aTest {

    @Test
    public void urlsGoUnderIntentAndTheEncodedKey() {
        a urls = new a("key/1 é", "https://dashboard.example.com/app");
        // The expected path holds the key percent-encoded, so its slash, space and accented letter
        // cannot split the path.
        assertEquals("https://dashboard.example.com/app/intent/key%2F1%20%C3%A9/device/d1", urls.a("d1").toString());
        assertEquals("https://dashboard.example.com/app/intent/key%2F1%20%C3%A9/issue/i1", urls.b("i1").toString());
        assertEquals("https://dashboard.example.com/app/intent/key%2F1%20%C3%A9/session/s1", urls.c("s1").toString());
    }

    @Test
    public void trailingSlashAndIntentInTheBaseAreNotAddedTwice() {
        // Both bases must give the same URL: one ends in a slash, and the other already ends in
        // /intent.
        assertEquals("https://d.example.com/intent/k/device/d1", new a("k", "https://d.example.com/").a("d1").toString());
        assertEquals("https://d.example.com/intent/k/device/d1", new a("k", "https://d.example.com/intent").a("d1").toString());
    }

    @Test
    public void malformedBaseGivesNull() {
        assertNull(new a("k", "not a url").a("d1"));
    }
}
