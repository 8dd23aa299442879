/*
 * Turns the shadow display through all four rotations and checks the label that getOrientation
 * resolves for each.
 */
package com.elderex.orientation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class SpecificOrientationModuleTest {

    @Test
    public void getOrientationLabelsEachDisplayRotation() throws Exception {
        // One host serves all four calls, and only the display rotation changes between them.
        ReactHost host = new ReactHost(new SpecificOrientationPackage());
        WindowManager windowManager = host.application.getSystemService(WindowManager.class);
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        // Both 0 and 180 degrees read PORTRAIT, 90 reads LANDSCAPE-RIGHT and 270 reads
        // LANDSCAPE-LEFT.
        String[] labels = {"PORTRAIT", "LANDSCAPE-RIGHT", "PORTRAIT", "LANDSCAPE-LEFT"};
        for (int i = 0; i < rotations.length; i++) {
            shadowOf(windowManager.getDefaultDisplay()).setRotation(rotations[i]);
            assertEquals(labels[i], host.call("SpecificOrientation", "getOrientation").await());
        }
    }
}
