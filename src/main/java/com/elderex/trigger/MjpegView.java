/*
 * Shows a stream of JPEG frames on a SurfaceView and reports how bright they are. Each frame given
 * to setData is decoded on its own short-lived thread, scaled to the canvas width and centred
 * vertically. Frames that arrive while a frame is being drawn, or while the surface is missing,
 * are dropped. Every tenth decoded frame, the view estimates the frame's brightness and may fire a
 * "luminance" property change to registered listeners. The SurfaceHolder callbacks track whether
 * the surface exists and how large it is.
 */
package com.elderex.trigger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * destRect compares displayMode with ==, so exactly one of these modes applies at a time.
     */
    public final static int SIZE_STANDARD = 1;
    public final static int SIZE_BEST_FIT = 4;
    public final static int SIZE_FULLSCREEN = 8;

    SurfaceHolder holder;
    /**
     * surfaceDone is true from surfaceCreated to surfaceDestroyed, and setData drops frames
     * outside that window. surfaceReady is cleared while a worker draws, so overlapping frames are
     * dropped rather than queued.
     */
    private boolean surfaceDone = false;
    private boolean surfaceReady = true;
    private int displayMode;
    /**
     * getWidth and getHeight are still 0 when init runs before layout, so these hold real values
     * only after surfaceChanged.
     */
    private int dispWidth;
    private int dispHeight;
    /**
     * The last brightness estimate, on a 0 to 255 scale, which getLuminance returns.
     */
    private int luminance;


    Context saved_context;

    public static final String TAG = "MJPEG";

    public int IMG_WIDTH = 640;
    public int IMG_HEIGHT = 480;

    /**
     * The estimate runs only on every tenth successfully decoded frame, because it reads every
     * pixel of the frame.
     */
    private int luminanceThrottle = 10;
    private int luminanceCounter = 0;

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(String name, PropertyChangeListener listener){
        pcs.addPropertyChangeListener(name, listener);
    }
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }


    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MjpegView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        holder = getHolder();
        saved_context = context;
        holder.addCallback(this);
        setFocusable(true);
        displayMode = SIZE_STANDARD;
        dispWidth = getWidth();
        dispHeight = getHeight();
    }

    /**
     * Standard mode centres the bitmap at its own size. For example, a 640x480 bitmap on a
     * 1080x1920 display gives tempx 540-320=220 and tempy 960-240=720, so Rect(220,720,860,1200).
     */
    private Rect destRect(int bmw, int bmh) {
        int tempx;
        int tempy;
        if (displayMode == SIZE_STANDARD) {
            tempx = (dispWidth / 2) - (bmw / 2);
            tempy = (dispHeight / 2) - (bmh / 2);
            return new Rect(tempx, tempy, bmw + tempx,
                    bmh + tempy);
        }
        // Fits width first and switches to height-limited only if the scaled height overflows. For
        // example, 640x480 (aspect 1.333) on 1080x1920 gives 1080x810, centred at
        // Rect(0,555,1080,1365). An unknown mode returns null.
        if (displayMode == SIZE_BEST_FIT) {
            float bmasp = (float) bmw / (float) bmh;
            bmw = dispWidth;
            bmh = (int) (dispWidth / bmasp);
            if (bmh > dispHeight) {
                bmh = dispHeight;
                bmw = (int) (dispHeight * bmasp);
            }
            tempx = (dispWidth / 2) - (bmw / 2);
            tempy = (dispHeight / 2) - (bmh / 2);
            return new Rect(tempx, tempy, bmw + tempx,
                    bmh + tempy);
        }
        if (displayMode == SIZE_FULLSCREEN)
            return new Rect(0, 0, dispWidth, dispHeight);
        return null;
    }


    /**
     * Copies all pixels in row-major order, then averages Color.luminance, which is 0 to 1, over
     * every pixelSpacing-th index. With spacing 8, a 640x480 frame of 307200 pixels gives 38400
     * samples.
     */
    public int calculateBrightnessEstimate(Bitmap bitmap, int pixelSpacing)
    {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int n = 0;
        float luminance = 0;
        int length = width*height;

        int pixels[] = new int[length];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Sample every pixelSpacing-th pixel and average the luminance
        for (int i = 0; i < length; i+=pixelSpacing) {
            float l = Color.luminance(pixels[i]);
            luminance += l;
            n++;
        }

        // Scales the mean from 0..1 to 0..255. For example, a mean of 0.5 gives 128.
        return Math.round(255 * (luminance / n));



    }

    public void setData(final byte[] bmpData) {

        // This gate makes callers lose frames instead of waiting, so the producer never blocks on
        // drawing.
        if (!surfaceDone || !surfaceReady)
            return;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                    surfaceReady = false;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.outWidth = IMG_WIDTH;
                    options.outHeight = IMG_HEIGHT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        options.outConfig = Bitmap.Config.HARDWARE;
                    }
                    Bitmap b = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length, options);
                    // A frame that cannot be decoded reopens the gate and is skipped without
                    // touching the canvas or the throttle counter.
                    if (b == null) {
                        surfaceReady = true;
                        return;
                    }
                    destRect(IMG_WIDTH, IMG_HEIGHT);
                    // lockCanvas can return null when the surface cannot be drawn. The frame is
                    // then not shown, but it still counts toward the brightness throttle.
                    Canvas c = holder.lockCanvas();
                    if (c != null) {
                        synchronized (holder) {
                            // Scale to canvas width and center vertically
                            float imageSize = b.getWidth();
                            float scaledImageSize = c.getWidth();
                            // For example, a 640x480 frame on a 1080x1920 canvas gives scaleRate
                            // 1.6875 and a scaled half-height of 405, so moveDy = 960-405 = 555.
                            float scaleRate = (scaledImageSize) / (imageSize);
                            float y = b.getHeight();
                            float halfImageY = y / 2;
                            float halfViewY = c.getHeight() / 2.0f;
                            float moveY = halfImageY * scaleRate;
                            float moveDy = halfViewY - moveY;
                            Matrix m = new Matrix();
                            m.postTranslate(0, moveDy);
                            // preScale is applied before the earlier postTranslate, so points are
                            // scaled first and then shifted down by moveDy.
                            m.preScale(scaleRate, scaleRate);
                            Paint paint = new Paint();
                            paint.setFilterBitmap(true);
                            // Fills the whole canvas first so the bands above and below the scaled
                            // frame do not keep older pixels.
                            c.drawColor(Color.rgb(14, 12, 12));
                            c.drawBitmap(b, m, paint);
                        }
                        holder.unlockCanvasAndPost(c);
                    }


                // The gate reopens before the brightness work so the next frame can start drawing
                // meanwhile.
                surfaceReady = true;

                    if(++luminanceCounter >= luminanceThrottle)
                    {
                        int oldLum = luminance;
                        // firePropertyChange delivers only when old and new differ. The old value
                        // -1 never equals an estimate in 0..255, so every passing check notifies.
                        luminance = calculateBrightnessEstimate(b, 8);

                        // Notify when near the rails or when the value changed
                        if(luminance < 10 || luminance > 245 || oldLum != luminance)
                            pcs.firePropertyChange("luminance", -1, luminance);
                        Log.v(TAG, "luminance " + luminance);
                        luminanceCounter = 0;
                    }

                    // Recycled only after the estimate, which still reads the bitmap's pixels.
                    b.recycle();

            }
        });
        thread.start();

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // These sizes feed destRect's layout for the modes that depend on the display.
        dispWidth = width;
        dispHeight = height;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceDone = false;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        surfaceDone = true;
    }

    public void setResolution(int w, int h) {
        // These values are put into the decode options of each later frame and passed to destRect.
        IMG_WIDTH = w;
        IMG_HEIGHT = h;
    }

    public int getLuminance()
    {
        return luminance;
    }
}
