/*
 * Checks that openPhotoGallery starts a view intent for images and resolves "Success", and that it
 * rejects when no activity can handle the intent.
 */
package com.elderex.photogallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryModuleTest {

    @Test
    public void openPhotoGalleryStartsAnImageViewerAndResolves() throws Exception {
        ReactHost host = new ReactHost(new PhotoGalleryPackage());
        assertEquals("Success", host.call("PhotoGallery", "openPhotoGallery").await());

        Intent started = shadowOf(host.application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("image/*", started.getType());
        // The flags must equal NEW_TASK alone. Android requires that flag when an activity is
        // started from the application context rather than from an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void openPhotoGalleryRejectsWhenNoAppViewsImages() throws Exception {
        ReactHost host = new ReactHost(new PhotoGalleryPackage());
        // With activity checking on, Robolectric throws when no activity resolves the intent. The
        // rejection must be settled by the time the call returns.
        shadowOf(host.application).checkActivities(true);
        ReactHost.JsPromise promise = host.call("PhotoGallery", "openPhotoGallery");
        assertTrue(promise.isSettled());
        assertNotNull(promise.rejection);
    }
}
