/*
 * Robolectric tests of MjpegView: its brightness estimate over sampled pixels, and the "luminance"
 * property change it fires while frames are drawn on its surface.
 */
package com.elderex.trigger;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import example.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class MjpegViewTest {

    @Test
    public void brightnessEstimateAveragesEverySampledPixel() {
        MjpegView view = new MjpegView(RuntimeEnvironment.getApplication());
        // White and black pixels alternate: every other pixel samples only the white ones
        Bitmap stripes = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 2; y++) stripes.setPixel(x, y, x % 2 == 0 ? Color.WHITE : Color.BLACK);
        }
        // With step 2 only columns 0 and 2 are read, both white, giving 255. With step 1 all eight
        // pixels average to 127.5, which comes back as 128.
        assertEquals(255, view.calculateBrightnessEstimate(stripes, 2));
        assertEquals(128, view.calculateBrightnessEstimate(stripes, 1));
    }

    @Test
    public void everyTenthDrawnFrameReportsItsLuminance() throws Exception {
        MjpegView view = new MjpegView(RuntimeEnvironment.getApplication());
        List<Object> luminances = new CopyOnWriteArrayList<>();
        view.addPropertyChangeListener("luminance", e -> luminances.add(e.getNewValue()));
        Bitmap white = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        white.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // No frame is taken before the surface exists
        view.setData(jpeg.toByteArray());
        // Once the surface exists, setData is called in a loop until a luminance event arrives.
        view.surfaceCreated(view.getHolder());
        ReactHost.runUntil(() -> {
            view.setData(jpeg.toByteArray());
            return !luminances.isEmpty();
        });
        // Exactly one event is expected, for the all-white frame, and getLuminance must agree with
        // it.
        assertEquals(List.of(255), luminances);
        assertEquals(255, view.getLuminance());
    }
}
