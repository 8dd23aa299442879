package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Surface;
import android.view.WindowManager;

import com.elderex.orientation.SpecificOrientationPackage;
import com.elderex.photogallery.PhotoGalleryPackage;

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
}
