package com.elderex.bluesky;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Environment;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

/* BlueSkyModule masks an image according to the following rules:
   - Load base image from given URL.
   - Load pre-rendered alpha-mask image from given URL
   - Load replacement image from the assets under the given "blueSkyId"
   - Scale replacement image so it covers the base image, cropped horizontally centered.
   - Produce a composite image where the base image has the replacement image masked onto it
     according to the mask matte.
   - Save the composite image out to the file system
   - Resolve the promise with the local file name of the output image
 */
public class BlueSkyModule extends ReactContextBaseJavaModule {

    public static final String REACT_CLASS = "BlueSky";
    public static final String TAG = "BlueSkyModule";

    private static ReactApplicationContext mReactContext;

    public BlueSkyModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public Map<String, Object> getConstants() {
        return new HashMap<>();
    }

    @ReactMethod
    public void applyMask(final ReadableMap options, final Promise promise) {
        Log.v(TAG, "beginning apply mask");

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Pick off the image URLs from passed args
                String imageUrl = options.getString("imageUrl");
                String alphaMaskUrl = options.getString("alphaMaskUrl");
                String blueSkyAsset = options.getString("blueSkyId") + ".jpg";

                // Now download all needed images
                CountDownLatch doneSignal = new CountDownLatch(3);
                // We will run a thread for each image download
                DownloaderUrl dlmgrBmp = new DownloaderUrl(doneSignal, imageUrl, false);
                DownloaderUrl dlmgrMask = new DownloaderUrl(doneSignal, alphaMaskUrl, true);
                DownloaderAsset dlmgrSky = new DownloaderAsset(doneSignal, blueSkyAsset);

                new Thread(dlmgrBmp).start();
                new Thread(dlmgrMask).start();
                new Thread(dlmgrSky).start();

                try {
                    // Wait until the latch reaches 0, then render
                    doneSignal.await();
                    Bitmap bmp = dlmgrBmp.bmp;
                    Bitmap mask = dlmgrMask.bmp;
                    // A failed download or asset load leaves a null bitmap
                    if (bmp == null || mask == null || dlmgrSky.bmp == null) {
                        promise.reject("E_LOAD_FAILED", "Could not load the image, the mask or the sky asset");
                        return;
                    }
                    Bitmap sky = resizeImage(dlmgrSky.bmp, bmp.getWidth(), bmp.getHeight());
                    Bitmap masked = maskImage(bmp, mask, sky);
                    String savedMaskFileName = saveImage(masked);
                    if (savedMaskFileName == null) promise.reject("E_SAVE_FAILED", "Could not save the masked image");
                    else promise.resolve(savedMaskFileName);
                }
                catch (InterruptedException e) {
                     promise.reject(e);
                }
            }
        }).start();
    }


    // Reads a named image file from the APK assets, typically a prepared replacement sky image.
    // Returns null if the file cannot be opened.
    public static Bitmap getBitmapFromAsset(String fileNameInAssets) {
        Log.v(TAG, "getBitmapFromAsset START");

        // Reads the static context, set by the latest constructed module.
        AssetManager assetManager = mReactContext.getAssets();
        Bitmap bmp = null;
        try (InputStream istr = assetManager.open(fileNameInAssets)) {
          bmp = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
        }

        Log.v(TAG, "getBitmapFromAsset END");
        return bmp;
    }

    // Draws the base image, then paints the sky image through the mask onto it.
    private Bitmap maskImage(Bitmap bmp, Bitmap mask, Bitmap sky) {

        Log.v(TAG, "START maskImage");


        // Mutable base bitmap wherein we return our results
        Bitmap workBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

        // create a BitmapShader and Paint for the upcoming transformation
        BitmapShader shader;
        // CLAMP repeats edge pixels, but resizeImage already sizes sky to match bmp exactly, so
        // nothing outside it is sampled.
        shader = new BitmapShader(sky, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        // paint the bitmap with the shader
      Canvas canvas = new Canvas(workBitmap);
      canvas.drawBitmap(bmp, 0, 0, null);
      // Drawing an ALPHA_8 bitmap with a shader paint fills the shader's colours where the mask is
      // opaque, so sky shows only through the matte.
      canvas.drawBitmap(mask, 0, 0, paint);

        Log.v(TAG, "END maskImage");

        return workBitmap;
    }

    private String saveImage(Bitmap bitmap){
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        // Millisecond timestamp names keep successive outputs distinct; two saves in the same
        // millisecond would overwrite each other.
        String fileName = s.format(new Date());

        File file = new File(mReactContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
          "JPEG_MASKED_" + fileName + ".jpg");
        try (FileOutputStream outStream = new FileOutputStream(file)) {
          if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream)) throw new IOException("JPEG not written");
          Log.v(TAG, "saved image");
        }
        catch (IOException e){
          e.printStackTrace();
          // No path when writing failed
          return null;
        }
        return file.getPath();
    }

    // Expose a bitmap as its pixel buffer
    private int[] bitmapToPixelBuffer(Bitmap bitmap) {
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        int bitmapSize = bitmapWidth * bitmapHeight;

        // Create space for the bitmap's pixels, and then pull them out
        int[] replacePixels = new int[bitmapSize];
        bitmap.getPixels(replacePixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        return replacePixels;
    }

    // Scales the sky bitmap so that it covers the wanted size, then crops it horizontally
    // centered to exactly that size. The source bitmap is recycled.
    public Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        int nWidth = bitmap.getWidth();
        int nHeight = bitmap.getHeight();
        float ratio = 0;

        // Use whichever of the height and width ratios is larger
        float verticalRatio   = (float)height/(float)nHeight;
        float horizontalRatio = (float)width/(float)nWidth;

        ratio = (horizontalRatio > verticalRatio) ? horizontalRatio : verticalRatio;

        Log.v(TAG, "Scale factor: " + ratio);
        Log.v(TAG, "BlueSky size: " + nWidth + "x" + nHeight);
        Log.v(TAG, "Wanted size: " + width + "x" + height);

        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        Bitmap scaledBitMap = Bitmap.createBitmap(bitmap, 0, 0, nWidth, nHeight, matrix, false);
        // The input bitmap is recycled and must not be used by the caller afterwards.
        bitmap.recycle();

        Log.v(TAG, "Scaled size: " + scaledBitMap.getWidth() + "x" + scaledBitMap.getHeight());

        // Integer division happens before round, so odd differences drop half a pixel; 1200-800
        // gives offset 200. Vertical crop always starts at 0, since after covering, any excess
        // height is cut from the bottom.
        int centerX = Math.round((scaledBitMap.getWidth() - width) / 2);
        Log.v(TAG, "Center X: " + centerX);

        // Rounding in the scale can leave the scaled size a pixel short, in which case this crop
        // throws.
        Bitmap cropped = Bitmap.createBitmap(scaledBitMap,
          centerX, 0, width, height);
        scaledBitMap.recycle();

        return cropped;
    }


    // Downloads a bitmap over HTTPS. For a mask image it requests an alpha-only decode
    // instead of generating a normal bitmap. Returns null on I/O failure or for a URL that is not HTTPS.
    private Bitmap getBitmapFromURL(String src, boolean toAlpha) {
        Log.v(TAG, "getBitmapFromURL start");

        try {
            URL url = new URL(src);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();

            BitmapFactory.Options options = new BitmapFactory.Options();
            if (toAlpha) {
                options.outConfig = Bitmap.Config.ALPHA_8;
                // ALPHA_8 keeps only the alpha channel, which maskImage draws through the shader
                // paint.
                options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            }
            Bitmap myBitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            connection.disconnect();

            Log.v(TAG, "getBitmapFromURL end");

            return myBitmap;
        } catch (IOException | ClassCastException e) {
            // I/O failures and a non-HTTPS URL, which fails the cast, give null.
            return null;
        }
    }


    @Override
    public String getName() {
        return REACT_CLASS;
    }

    // Loads a bitmap on its own thread and counts down the shared latch when done.
    abstract class Downloader implements Runnable {

      private final CountDownLatch doneSignal;
      protected final String path;
      /**
       * Written by the downloader thread and read after the latch await, which gives the needed
       * visibility.
       */
      public Bitmap bmp;

      Downloader(CountDownLatch doneSignal, String path) {
        this.doneSignal = doneSignal;
        this.path = path;
      }

      @Override
      public void run() {
        // Counted down even if download throws, so applyMask's await always returns.
        try {
          bmp = download();
        } finally {
          doneSignal.countDown();
        }
      }

      abstract Bitmap download();
    }

    class DownloaderUrl extends Downloader {
      private boolean toAlpha;

      public DownloaderUrl(CountDownLatch doneSignal, String path, boolean toAlpha) {
        super(doneSignal, path);
        this.toAlpha = toAlpha;
      }

      @Override
      public Bitmap download() {
        return getBitmapFromURL(path, this.toAlpha);
      }
    }

    class DownloaderAsset extends Downloader {

      public DownloaderAsset(CountDownLatch doneSignal, String path) {
        super(doneSignal, path);
      }

      @Override
      public Bitmap download() {
        return getBitmapFromAsset(path);
      }
    }
}
