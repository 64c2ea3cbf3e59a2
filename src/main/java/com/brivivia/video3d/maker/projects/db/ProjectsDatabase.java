package com.brivivia.video3d.maker.projects.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivivia.video3d.maker.projects.db.model.ProjectInfo;

/**
 * The projects table.
 */
public class ProjectsDatabase {

    public static final String TABLE = "projects";

    /**
     * @param projection - comma separated column names
     * @return a cursor over the project row (empty if there is none)
     */
    public static Cursor queryProject(SQLiteDatabase db, String projection, long projectId) {
        return db.query(TABLE, projection.split(","), "_id=?",
                new String[]{Long.toString(projectId)}, null, null, null);
    }

    /**
     * @param projection - comma separated column names
     * @return a cursor over all projects, oldest first
     */
    public static Cursor queryProjects(SQLiteDatabase db, String projection) {
        return db.query(TABLE, projection.split(","), null, null, null, null, "_id");
    }

    /**
     * @return the new project id or -1 if the insert failed
     */
    public static long insertProject(SQLiteDatabase db, ProjectInfo project) {
        ContentValues values = toValues(project);
        values.put("layersState", project.layersState);
        values.put("toolsState", project.toolsState);
        values.put("tracksState", project.tracksState);
        return db.insert(TABLE, null, values);
    }

    /**
     * Update name, fps, canvas size and background of the project row.
     */
    public static boolean updateProject(SQLiteDatabase db, ProjectInfo project) {
        return 0 < update(db, project.id, toValues(project));
    }

    public static boolean updateLayersState(SQLiteDatabase db, long projectId, String layersState) {
        ContentValues values = new ContentValues(1);
        values.put("layersState", layersState);
        return 0 < update(db, projectId, values);
    }

    public static boolean updateToolsState(SQLiteDatabase db, long projectId, String toolsState) {
        ContentValues values = new ContentValues(1);
        values.put("toolsState", toolsState);
        return 0 < update(db, projectId, values);
    }

    public static boolean deleteProject(SQLiteDatabase db, long projectId) {
        return 0 < db.delete(TABLE, "_id=?", new String[]{Long.toString(projectId)});
    }

    private static int update(SQLiteDatabase db, long projectId, ContentValues values) {
        return db.update(TABLE, values, "_id=?", new String[]{Long.toString(projectId)});
    }

    private static ContentValues toValues(ProjectInfo project) {
        ContentValues values = new ContentValues();
        values.put("name", project.name);
        values.put("fps", project.fps);
        values.put("canvasWidth", project.canvasWidth);
        values.put("canvasHeight", project.canvasHeight);
        values.put("backgroundData", project.bgValue);
        values.put("backgroundType", project.bgType);
        return values;
    }
}
