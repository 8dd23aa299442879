package com.elderex.camera2;

import android.content.Context;
import android.graphics.Color;

/**
 * Measures the brightness of the camera preview as mean luminance on a 0-255 scale, averaged over
 * the consecutive frames taken at the same exposure and ISO.
 */
public class BitmapUtils {
    // Each side of the preview is shrunk by this before its pixels are read
    private static final int DIVISOR = 8;

    private final Camera2View mView;

    /**
     * -1 marks that no frame has been added yet, so the first real exposure and ISO start a fresh
     * average.
     */
    private double mExposure = -1;
    private int mIso = -1;
    private int mFrames = 0;
    private double mBrightness = 0;

    public BitmapUtils(Camera2View view, Context context) {
        mView = view;
    }

    /**
     * Adds the current preview frame; a new exposure or ISO starts the average again.
     */
    public synchronized void newFrame(double exposure, int iso) throws Exception {
        // The pixels are read before any reset, so a read that throws leaves the running average
        // as it was.
        int[] pixels = mView.buildPixelsBuffer(DIVISOR);

        if (exposure != mExposure || iso != mIso) {
            resetValues();
            mExposure = exposure;
            mIso = iso;
        }

        double luminance = 0;
        for (int pixel : pixels) {
            luminance += Color.luminance(pixel);
        }
        // Color.luminance gives 0 to 1 per pixel, and the mean is scaled to 0-255.
        double frameBrightness = 255 * luminance / pixels.length;

        // This is a running mean. A white frame (255) then a black one (0) at the same setting
        // give (255 * 1 + 0) / 2 = 127.5.
        mBrightness = (mBrightness * mFrames + frameBrightness) / (mFrames + 1);
        mFrames++;
    }

    public synchronized void resetValues() {
        mExposure = -1;
        mIso = -1;
        mFrames = 0;
        mBrightness = 0;
    }

    public synchronized double getBrightness() {
        return mBrightness;
    }
}
