package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Surface;
import android.view.WindowManager;

import com.elderex.orientation.SpecificOrientationPackage;
import com.elderex.photogallery.PhotoGalleryPackage;
import com.facebook.react.bridge.WritableMap;
import com.vallabex.reactnative.commonlib.ErrorBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts every part of the library the way its host would and prints what comes back.
 * Run it with: mvn -q test -Dtest=example.Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        orientationAndGallery();
        errorsAndUrls();
    }

    private void orientationAndGallery() throws Exception {
        ReactHost host = new ReactHost(new SpecificOrientationPackage(), new PhotoGalleryPackage());
        host.context.onHostResume();

        WindowManager windowManager = host.application.getSystemService(WindowManager.class);
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.call("SpecificOrientation", "getOrientation").await();

        host.call("PhotoGallery", "openPhotoGallery").await();
        Intent started = shadowOf(host.application).getNextStartedActivity();
        System.out.println("Started activity: " + started);
    }

    private void errorsAndUrls() {
        ErrorBuilder errors = new ErrorBuilder();
        for (WritableMap error : new WritableMap[]{
                errors.toJavaScriptError(new IllegalStateException("camera busy")), errors.toJavaScriptError("no camera")}) {
            String[] stack = error.getString("stack").split("\n");
            System.out.println("JS error: name=" + error.getString("name") + " message=" + error.getString("message")
                    + " stack=" + stack[0] + " " + stack[1].trim() + " ...");
        }

        com.bugfender.sdk.a.c.k.a urls = new com.bugfender.sdk.a.c.k.a("app key", "https://dashboard.bugfender.com");
        System.out.println("Device URL: " + urls.a("device-1"));
        System.out.println("Issue URL: " + urls.b("issue-1"));
        System.out.println("Session URL: " + urls.c("session-1"));
    }
}
