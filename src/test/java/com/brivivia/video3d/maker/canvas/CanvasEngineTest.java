/*
 * Drives a CanvasView under Robolectric the way its host would. setUp fires the surface callbacks
 * by hand, allocates the layers, sets a history id and fetches the Workspace. Each test then sends
 * synthetic touches, either through drag or as hand-built MotionEvents, and checks the frame
 * bitmap, tool state, zoom or the shared history bitmap store. drag maps document points through
 * the controller's matrix so that tests can name document pixels directly. pixels snapshots the
 * whole frame so undo and non-drawing gestures can be compared before and after.
 */
package com.brivivia.video3d.maker.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.brivivia.video3d.maker.canvas.element.BitmapElement;
import com.brivivia.video3d.maker.canvas.helper.BitmapHelper;
import com.brivivia.video3d.maker.canvas.history.HistoryBitmapCache;
import com.brivivia.video3d.maker.canvas.tool.DrawTool;
import com.brivivia.video3d.maker.canvas.tool.EraseTool;
import com.brivivia.video3d.maker.canvas.tool.TransformTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

/** A CanvasView hosted as the stage hosts it, with a 100x80 document. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasEngineTest {

    private CanvasView view;
    private Workspace workspace;

    @Before
    public void setUp() {
        // External storage is marked mounted before the view is created, so storage-state checks
        // made while it is built see it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        view = new CanvasView(RuntimeEnvironment.getApplication());
        SurfaceHolder holder = view.getHolder();
        // The fake holder only records callbacks, so each one is invoked by hand with a 200x160
        // surface, twice the document's size on each axis.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 200, 160);
        }
        // 0 is the result the test requires from allocating the 100x80 layers.
        assertEquals(0, view.allocateLayers(100, 80));
        view.setCanvasHistoryId("1_1");
        workspace = view.getCanvasSync();
    }

    /** A drag through canvas points (x0,y0), (x1,y1), ..., sent to the view in view coordinates. */
    private void drag(float... xy) {
        // mapPoints rewrites xy in place. For drag(40,40,40,40), the pair at index 0 becomes
        // ACTION_DOWN and index 2 is the last pair, so it becomes ACTION_UP; any pairs in between
        // are ACTION_MOVE.
        workspace.getController().matrix.mapPoints(xy);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The event time grows by i * 8 ms, and because i steps by 2 that gives 16 ms between
            // points.
            MotionEvent e = MotionEvent.obtain(t, t + i * 8, action, xy[i], xy[i + 1], 0);
            view.onTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * Reads the whole frame with a stride equal to its width, so arrays from two calls compare
     * pixel for pixel.
     */
    private int[] pixels() {
        Bitmap b = workspace.frameBitmap;
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test
    public void fillFillsTheClosedRegionOnly() throws Exception {
        Paint outline = new Paint();
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2);
        // The default Paint colour is black, so this draws a 2 px black outline from (20,20) to
        // (60,60). Its stroke covers x=20, which must survive the fill.
        new Canvas(workspace.frameBitmap).drawRect(20, 20, 60, 60, outline);
        // Tool 5 is cast to EraseTool and expected to fill; the one-point drag is a tap at
        // (40,40), inside the square.
        EraseTool fill = (EraseTool) view.getToolManager().selectTool(5);
        fill.setColor(Color.RED);
        drag(40, 40, 40, 40);
        // The fill finishes asynchronously, so the loop sleeps and drains queued main-looper work
        // until isBusy clears, for at most 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && fill.isBusy(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(fill.isBusy());
        // Red inside, transparent 0 outside at (70,70) and black on the outline at (20,40)
        // together show the fill stopped at the border.
        assertEquals(Color.RED, workspace.frameBitmap.getPixel(40, 40));
        assertEquals(0, workspace.frameBitmap.getPixel(70, 70));
        assertEquals(Color.BLACK, workspace.frameBitmap.getPixel(20, 40));
    }

    @Test
    public void textIsDrawnOnTheLayerAndUndone() {
        int[] before = pixels();
        // insertText places "Hi" at document point (50,40) and draws it at once, so the frame
        // changes.
        assertTrue(view.insertText("Hi", 50, 40));
        assertFalse(Arrays.equals(before, pixels()));
        drag(2, 2, 2, 2); // a tap outside the box ends editing
        assertEquals(10, view.getToolManager().getActiveToolId());
        // One undo must remove the whole text insertion and restore every pixel.
        view.undo();
        assertArrayEquals(before, pixels());
    }

    @Test
    public void toolSettingsSurviveSaveAndRestore() {
        // Tool 9's size and colour are set, then tool 10 is selected so the save happens with a
        // different tool active.
        DrawTool pen = (DrawTool) view.getToolManager().selectTool(9);
        pen.setSize(9f);
        pen.setColor(Color.BLUE);
        view.getToolManager().selectTool(10);
        String state = view.saveState();

        // The fresh view never gets a surface or layers, so the settings must come from the state
        // string alone.
        CanvasView next = new CanvasView(RuntimeEnvironment.getApplication());
        next.restoreState(state);
        DrawTool restored = (DrawTool) next.getToolManager().selectTool(9);
        assertEquals(9f, restored.getSize(), 0f);
        assertEquals(Color.BLUE, restored.getColor());
    }

    @Test
    public void pinchZoomsWithoutDrawing() {
        view.getToolManager().selectTool(9);
        int[] before = pixels();
        // Two pointers on y=80 spread by 20 px per step on each side, from x = 0 and 200 out to
        // -80 and 280, so the gap grows from 200 to 360 (1.8×).
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].y = 80;
        }
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone with tool 9 active, so a stroke could start before the
        // second finger arrives.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 80, 0));
        for (int k = 0; k < 5; k++) {
            pc[0].x = -20 * k;
            pc[1].x = 200 + 20 * k;
            // Step 0 is POINTER_DOWN for pointer index 1, encoded in the action's index bits;
            // later steps are plain moves.
            int action = k == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(MotionEvent.obtain(t, t + 20 * k + 20, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, -80, 80, 0));
        // A 1.8× spread must give a zoom above 1.2 while the frame stays identical, proving the
        // first finger drew nothing.
        assertTrue(workspace.getController().getZoom() > 1.2f);
        assertArrayEquals(before, pixels());
    }

    @Test
    public void aLassoedSelectionFreesItsImagesWhenDoneAndWhenItsStepIsDropped() {
        view.getToolManager().selectTool(9);
        // A horizontal stroke along y=40 gives the lasso pixels to lift.
        drag(20, 40, 40, 40, 60, 40);
        HistoryBitmapCache store = HistoryBitmapCache.getInstance();
        // The store's id counter is read before lassoing, so ids from before + 1 up to after - 1
        // can be checked later.
        int before = store.nextId();
        view.getToolManager().selectTool(7);
        // Tool 7 with a closed path around (10,30)-(70,50) that encloses the stroke. It ends at
        // (10,31), next to its start, and leaves a TransformTool active.
        drag(10, 30, 70, 30, 70, 50, 10, 50, 10, 31);
        TransformTool transform = (TransformTool) view.getToolManager().getActiveTool();
        BitmapHelper source = ((BitmapElement) transform.getTransformObject()).getSource();
        Bitmap lifted = source.getBitmap();
        // Releasing the source and switching tools ends the selection. The lifted bitmap must then
        // be recycled while the store still holds its image.
        source.release();
        view.getToolManager().selectTool(9);
        assertTrue(lifted.isRecycled());
        assertNotNull(store.getBitmap(before + 1));
        // a stroke after undo drops the lasso's step, and with it every image the step stored
        view.undo();
        int after = store.nextId();
        drag(20, 60, 60, 60);
        // The new stroke after undo replaces the undone lasso step, so every id in that range must
        // be gone from the store.
        for (int id = before + 1; id < after; id++) {
            assertNull(store.getBitmap(id));
        }
    }
}
