/*
 * Holds one row of the projects table in public fields. It is filled either from a cursor in a
 * fixed column order or by copying another instance field by field.
 */
package com.brivivia.video3d.maker.projects.db.model;

import android.database.Cursor;

/**
 * A project row.
 */
public class ProjectInfo {

    public long id;
    public String name;
    public int fps;
    public int canvasWidth;
    public int canvasHeight;
    public String toolsState;
    public String layersState;
    public String tracksState;
    /** backgroundData column: preset name, ARGB int as decimal text or import marker */
    public String bgValue;
    /** backgroundType column: "preset", "color" or "import" */
    public String bgType;

    public ProjectInfo() {
    }

    /**
     * @param c - cursor over _id,name,canvasWidth,canvasHeight,fps,toolsState,layersState,
     *          tracksState,backgroundData,backgroundType
     */
    public ProjectInfo(Cursor c) {
        // Reads columns by position, so the cursor's projection must follow the javadoc order
        // exactly; canvas size comes before fps there.
        id = c.getLong(0);
        name = c.getString(1);
        canvasWidth = c.getInt(2);
        canvasHeight = c.getInt(3);
        fps = c.getInt(4);
        toolsState = c.getString(5);
        layersState = c.getString(6);
        tracksState = c.getString(7);
        bgValue = c.getString(8);
        bgType = c.getString(9);
    }

    public ProjectInfo(ProjectInfo other) {
        copyFrom(other);
    }

    public void copyFrom(ProjectInfo other) {
        // Copies all ten fields, id included, so the copy stands for the same row.
        id = other.id;
        name = other.name;
        fps = other.fps;
        canvasWidth = other.canvasWidth;
        canvasHeight = other.canvasHeight;
        toolsState = other.toolsState;
        layersState = other.layersState;
        tracksState = other.tracksState;
        bgValue = other.bgValue;
        bgType = other.bgType;
    }

    public float getAspectRatio() {
        // Width over height in float, e.g. 1920 by 1080 gives about 1.78; a zero height gives
        // infinity or NaN, not an exception.
        return (float) canvasWidth / (float) canvasHeight;
    }
}
