package com.brivivia.video3d.maker.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.brivivia.video3d.maker.canvas.history2.HistoryEvent;
import com.brivivia.video3d.maker.canvas.tool.DrawTool;
import com.brivivia.video3d.maker.canvas.tool.EraseTool;
import com.brivivia.video3d.maker.canvas.tool.TransformTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The canvas engine as the stage drives it: a 100x80 document in a 200x160 view (scale 2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class CanvasEngineTest {

    private Workspace workspace;
    private ToolManager tools;
    private final List<HistoryEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        HandlerThread drawThread = new HandlerThread("draw");
        drawThread.start();
        workspace = new Workspace(drawThread.getLooper());
        tools = new ToolManager(RuntimeEnvironment.getApplication(), workspace, new ToolManager.Host() {
            @Override public void addHistoryEvent2(HistoryEvent event) { events.add(event); }
            @Override public void refreshCanvas() {}
        });
        workspace.setToolManager(tools);
        assertEquals(0, workspace.getPixel(100, 80));
        workspace.setCanvasSize(200, 160);
    }

    /** A drag through view points (x0,y0), (x1,y1), ... */
    private void drag(float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 8, action, xy[i], xy[i + 1], 0);
            tools.onTouchEvent(e);
            e.recycle();
        }
    }

    private int[] pixels() {
        Bitmap b = workspace.frameBitmap;
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test
    public void penStrokeDrawsOnActiveLayerAndUndoRedo() throws Exception {
        tools.selectTool(9);
        int[] before = pixels();
        drag(40, 40, 80, 60, 120, 90, 160, 120);
        int[] after = pixels();
        // view (40, 40) is canvas (20, 20)
        assertNotEquals(0, Color.alpha(workspace.frameBitmap.getPixel(21, 21)));
        assertEquals(1, events.size());

        workspace.lock();
        events.get(0).undo(workspace);
        assertArrayEquals(before, pixels());
        events.get(0).redo(workspace);
        assertArrayEquals(after, pixels());
        workspace.unlock();
    }

    @Test
    public void eraserClearsPixels() {
        workspace.frameBitmap.eraseColor(Color.BLACK);
        ((DrawTool) tools.selectTool(9)).setInverted(true);
        drag(40, 40, 80, 60, 120, 90, 160, 120);
        assertEquals(0, Color.alpha(workspace.frameBitmap.getPixel(40, 30)));
        assertEquals(Color.BLACK, workspace.frameBitmap.getPixel(90, 10));
    }

    @Test
    public void fillFillsTheClosedRegionOnly() throws Exception {
        Paint outline = new Paint();
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2);
        new Canvas(workspace.frameBitmap).drawRect(20, 20, 60, 60, outline);
        EraseTool fill = (EraseTool) tools.selectTool(5);
        fill.setColor(Color.RED);
        drag(80, 80, 80, 80);
        for (int i = 0; i < 200 && fill.isInteractive(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(fill.isInteractive());
        assertEquals(Color.RED, workspace.frameBitmap.getPixel(40, 40));
        assertEquals(0, workspace.frameBitmap.getPixel(70, 70));
        assertEquals(Color.BLACK, workspace.frameBitmap.getPixel(20, 40));
        assertEquals(1, events.size());
    }

    @Test
    public void lassoMovesARegion() {
        Paint black = new Paint();
        new Canvas(workspace.frameBitmap).drawRect(10, 10, 20, 20, black);
        tools.selectTool(7);
        drag(10, 10, 50, 10, 50, 50, 10, 50, 10, 12);
        assertEquals(8, tools.getActiveToolId());
        assertTrue(((TransformTool) tools.getActiveTool()).moveBy(30, 0));
        assertEquals(0, workspace.frameBitmap.getPixel(15, 15));
        assertEquals(Color.BLACK, workspace.frameBitmap.getPixel(45, 15));
    }
}
