/*
 * Robolectric tests of the BlueSky module, called by name through a React host that returns a
 * promise. For applyMask, a photo and a greyscale mask are served by a local HTTPS helper. The
 * saved file is then decoded and sampled to see where the sky or the photo shows, and a mask that
 * cannot be fetched or a plain-HTTP photo must make the call reject. resizeImage is called
 * directly to check that a sky bitmap is scaled to cover a target size and cropped around its
 * centre.
 */
package com.elderex.bluesky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import example.LoopbackHttps;
import example.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class BlueSkyModuleTest {
    /**
     * The two colours are far apart, so within the tolerance of assertColor a sampled pixel can
     * match only one of them.
     */
    private static final int SKY = Color.rgb(135, 206, 235);
    private static final int GRASS = Color.rgb(34, 139, 34);

    private static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 95 still shifts colours slightly, which is why pixels are compared with
        // a tolerance and not exactly.
        bitmap.compress(format, 95, out);
        return out.toByteArray();
    }

    private static int[] filled(int length, int value) {
        int[] values = new int[length];
        Arrays.fill(values, value);
        return values;
    }

    /**
     * Shifts 0, 8 and 16 compare the blue, green and red bytes and skip alpha. Each channel may
     * differ by at most 9, and a failure message shows the actual colour in hex.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 10);
        }
    }

    @Test
    public void applyMaskShowsTheSkyWhereTheMaskIsOpaqueAndThePhotoElsewhere() throws Exception {
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(GRASS);
        // The matte is a grey image: white is opaque, black is clear
        BufferedImage mask = new BufferedImage(300, 200, BufferedImage.TYPE_BYTE_GRAY);
        // Rows 0 to 99 are filled with 255 and rows 100 to 199 keep the raster's initial 0, so the
        // top half is opaque and the bottom half is clear.
        mask.getRaster().setPixels(0, 0, 300, 100, filled(300 * 100, 255));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", png);

        try (LoopbackHttps https = new LoopbackHttps()) {
            WritableMap options = Arguments.createMap();
            options.putString("imageUrl", https.serve("/photo.jpg", encode(photo, Bitmap.CompressFormat.JPEG)));
            options.putString("alphaMaskUrl", https.serve("/mask.png", png.toByteArray()));
            options.putString("blueSkyId", "sky");
            // The resolved value is read as the file path of the saved image.
            String path = (String) new ReactHost(new BlueSkyPackage()).call("BlueSky", "applyMask", options).await();

            Bitmap saved = BitmapFactory.decodeFile(path);
            assertEquals(300, saved.getWidth());
            assertEquals(200, saved.getHeight());
            // The samples lie well inside the top half (y 10 and 90) and the bottom half (y 110
            // and 190), away from row 100 where the mask switches.
            assertColor(SKY, saved.getPixel(150, 10));
            assertColor(SKY, saved.getPixel(10, 90));
            assertColor(GRASS, saved.getPixel(150, 110));
            assertColor(GRASS, saved.getPixel(290, 190));
        }
    }

    @Test
    public void applyMaskRejectsWhenTheImageOrTheMaskCannotBeLoaded() throws Exception {
        try (LoopbackHttps https = new LoopbackHttps()) {
            String photo = https.serve("/photo.jpg", encode(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG));
            // A mask that the server does not have, and a photo asked for over plain HTTP
            String[][] urls = {{photo, photo.replace("photo.jpg", "missing.png")}, {photo.replace("https:", "http:"), photo}};
            for (String[] imageAndMask : urls) {
                WritableMap options = Arguments.createMap();
                options.putString("imageUrl", imageAndMask[0]);
                options.putString("alphaMaskUrl", imageAndMask[1]);
                options.putString("blueSkyId", "sky");
                ReactHost.JsPromise promise = new ReactHost(new BlueSkyPackage()).call("BlueSky", "applyMask", options);
                // runUntil waits only for the promise to settle, because this test reads the
                // rejection and not a resolved value.
                ReactHost.runUntil(promise::isSettled);
                assertNotNull(promise.rejection);
            }
        }
    }

    @Test
    public void resizeImageCoversTheSizeAndCentresTheCrop() {
        // Columns 100 to 499 are the centre that a 600x300 sky keeps when it covers 800x600
        Bitmap sky = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        sky.eraseColor(Color.RED);
        // A 400x300 green block is written at x = 100 into the 600x300 red image, with a source
        // stride of 400.
        sky.setPixels(filled(400 * 300, Color.GREEN), 0, 400, 100, 0, 400, 300);

        BlueSkyModule module = new BlueSkyModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        // To cover 800x600 from 600x300, the scale is max(800/600, 600/300) = 2, giving 1200x600.
        // Cropping 200 from each side keeps source columns 100 to 499, so both corners must be
        // green.
        Bitmap covered = module.resizeImage(sky, 800, 600);
        assertEquals(800, covered.getWidth());
        assertEquals(600, covered.getHeight());
        assertEquals(Color.GREEN, covered.getPixel(0, 0));
        assertEquals(Color.GREEN, covered.getPixel(799, 599));
    }
}
