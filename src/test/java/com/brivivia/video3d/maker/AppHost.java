package com.brivivia.video3d.maker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.VideoView;

import com.brivivia.video3d.maker.canvas.CanvasView;
import com.brivivia.video3d.maker.storage.database.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for tests and the start launcher: starts activities, ends videos as the
 * player would, waits for background work and takes screenshots.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Closes the process-wide database, as a process that ends does; the next test opens its own. */
    public static void reset() {
        if (App.getDatabase() != null) {
            App.getDatabase().close();
        }
        try {
            java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // The FileProvider keeps the folders of the process that first shared a file.
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Forgets what the process knew, as a new process start would; stored data stays. */
    public static void restartProcess() {
        reset();
        try {
            java.lang.reflect.Field ready = App.class.getDeclaredField("ready");
            ready.setAccessible(true);
            ready.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, letting background tasks finish meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** The manifest's MAIN/LAUNCHER intent, as the device's launcher sends it. */
    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** A device with its external storage mounted (the host's default here is none). */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the stage as the system would; as a device's SurfaceView does, the canvas's surface is made in the first draw pass. */
    public static ActivityController<ActivityStage> startStage(Intent intent) {
        ActivityController<ActivityStage> controller = Robolectric.buildActivity(ActivityStage.class, intent).create();
        final CanvasView canvas = (CanvasView) controller.get().findViewById(R.id.canvas);
        canvas.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                canvas.getViewTreeObserver().removeOnPreDrawListener(this);
                SurfaceHolder holder = canvas.getHolder();
                for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, canvas.getWidth(), canvas.getHeight());
                }
                return true;
            }
        });
        return controller.start().resume().visible();
    }

    /** Ends every video the screen plays, as the device's player does when a video is over. */
    public static void endVideos(View view) {
        if (view instanceof VideoView) {
            shadowOf((VideoView) view).getOnCompletionListener().onCompletion(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                endVideos(group.getChildAt(i));
            }
        }
    }

    /** Launches the app from its launcher entry, lets the splash finish, and returns the screen it opens. */
    public static Activity launchToHome() {
        mountStorage();
        final Activity splash = start(launcherIntent());
        endVideos(splash.getWindow().getDecorView());
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return start(next[0]);
    }

    /** Saves what the window shows as a PNG. */
    public static void screenshot(View root, File file) throws IOException {
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
