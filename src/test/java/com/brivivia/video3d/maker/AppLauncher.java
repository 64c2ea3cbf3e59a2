package com.brivivia.video3d.maker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start here: Robolectric is the device. It starts the manifest's launcher activity,
 * ends the splash video as the player would, follows each activity that gets started, and saves
 * a PNG of each screen to target/screens/. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHost.mountStorage();
        Activity activity = AppHost.start(AppHost.launcherIntent());
        for (int screen = 1; activity != null && screen <= 10; screen++) {
            // let the screen's background loads (thumbnails) arrive, as time passes on a device
            long settled = System.currentTimeMillis() + 1000;
            AppHost.waitFor(() -> System.currentTimeMillis() > settled);
            File png = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
            AppHost.screenshot(activity.getWindow().getDecorView(), png);
            System.out.println("screen " + screen + ": " + png);
            AppHost.endVideos(activity.getWindow().getDecorView());
            final Activity current = activity;
            final Intent[] next = new Intent[1];
            try {
                AppHost.waitFor(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
            } catch (AssertionError nothingStarted) {
                break;
            }
            activity = AppHost.start(next[0]);
        }
    }
}
