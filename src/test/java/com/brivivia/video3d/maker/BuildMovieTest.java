package com.brivivia.video3d.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import com.brivivia.video3d.maker.projects.FileStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildMovieTest {

    @After
    public void closeDatabase() {
        AppHost.reset();
    }

    /** The demo: a red ball (radius 50) at (120 + 130 * frame, 180) on white, 4 frames at 4 fps. */
    private static final long DEMO_ID = 1;

    private static Activity build(long projectId) {
        Intent intent = new Intent(RuntimeEnvironmentHolder.app(), ActivityBuildMovie.class)
                .setAction("com.brivivia.video3d.maker.action.BUILD")
                .putExtra("projectId", projectId).putExtra("mediaTile", "Demo");
        Activity activity = AppHost.start(intent);
        AppHost.waitFor(() -> ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString().startsWith(
                activity.getString(R.string.build_movie_done, "").trim().substring(0, 5))
                || ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString().contains("error"));
        return activity;
    }

    private static int indexOf(byte[] data, String fourcc) {
        byte[] f = fourcc.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = 0; i + 4 <= data.length; i++) {
            for (int j = 0; j < 4; j++) {
                if (data[i + j] != f[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static List<Bitmap> pictures(byte[] avi) {
        ByteBuffer b = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
        List<Bitmap> pictures = new ArrayList<>();
        int p = indexOf(avi, "movi") + 4;
        while (new String(avi, p, 4, StandardCharsets.US_ASCII).equals("00dc")) {
            int size = b.getInt(p + 4);
            pictures.add(BitmapFactory.decodeByteArray(avi, p + 8, size));
            p += 8 + size + (size & 1);
        }
        return pictures;
    }

    private static boolean isRed(int c) {
        return Color.red(c) > 180 && Color.green(c) < 100 && Color.blue(c) < 100;
    }

    @Test
    public void exportsEveryFrameInOrderAtTheProjectFps() throws Exception {
        // TODO
    }
}
