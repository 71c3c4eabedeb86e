/*
 * Drives the app from launch through its screens in one Robolectric test, saving each screen as a
 * PNG. Each pass of the loop advances the main looper by 1.1 s, takes the Intent the current
 * activity started, builds that activity with the Intent and saves its screen. The loop ends when
 * no activity was started, or after screen 9. The location is fed once, right after the second
 * screen is built, and then the looper is drained for 3 s of real time so replies can arrive. The
 * backend is stopped in finally, so it is also stopped when a step fails.
 */
package com.calretia.rootin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.calretia.rootin.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * The app's start on this machine (see README): starts the backend stand-in, launches SplashActivity as the
 * device would, feeds the device location given as -Dstart.location=LAT,LON and writes each screen it reaches
 * as target/screens/N-Name.png. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        String given = System.getProperty("start.location");
        // A property that is absent, empty or begins with "$" falls back to the default pair; the
        // text is split on the comma into latitude, then longitude.
        String[] at = (given == null || given.isEmpty() || given.startsWith("$") ? "19.0544,72.8402" : given).split(",");
        File screens = new File("target/screens");
        BackendServer backend = Device.startBackend();
        try {
            Device.setLocationOn(true);
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Bitmap shown = Device.savePng(activity, null, new File(screens, "1-SplashActivity.png"));
            Bitmap under = null;
            for (int n = 2; n < 10; n++) {
                ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) break;
                // If the previous activity stays open, its saved screen becomes the background
                // passed to savePng for the next one; a finishing activity leaves the background
                // as it was.
                if (!activity.isFinishing()) under = shown;
                // The class comes from the started Intent's component, and building with that
                // Intent hands the new activity the same extras.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                if (n == 2) {
                    Device.feedLocation(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                    // Waits in wall-clock time, not looper time: draining the looper every 50 ms
                    // lets callbacks posted by other threads, such as network replies, run.
                    long end = System.currentTimeMillis() + 3000;
                    while (System.currentTimeMillis() < end) {
                        ShadowLooper.idleMainLooper();
                        Thread.sleep(50);
                    }
                }
                File png = new File(screens, n + "-" + activity.getClass().getSimpleName() + ".png");
                shown = Device.savePng(activity, under, png);
                System.out.println("screen: " + png);
            }
        } finally {
            backend.stop();
        }
    }
}
