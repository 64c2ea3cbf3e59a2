/*
 * Running state of one touch stroke: its path, last point, distance, pressure and speed.
 */
package com.brivivia.video3d.maker.canvas.touch;

import android.graphics.Path;
import android.graphics.PointF;

public class TouchState {

    public float distance;
    public float pressure;
    public float speed;
    public final Path path;
    public final PointF point;

    public TouchState () {
        path = new Path();
        point = new PointF();
    }

    /**
     * The path and point are final, so reset clears them in place for reuse.
     */
    public void reset () {
        path.reset();
        point.set(0.0f, 0.0f);
        distance = 0.0f;
        pressure = 0.0f;
        speed = 0.0f;
    }
}
