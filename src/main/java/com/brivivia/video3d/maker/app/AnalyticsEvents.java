/*
 * Holds string constants only: analytics event names grouped by the screen that reports them, and
 * the property keys with their fixed values, so that every caller uses the same spelling of each
 * name.
 */
package com.brivivia.video3d.maker.app;

/**
 * Names of the analytics events and of their property keys and values. Nothing sends them: the
 * screens only name the event they would report.
 */
public class AnalyticsEvents {

    // Property keys and values
    public static final String SOURCE_KEY = "source";
    /**
     * Value for SOURCE_KEY.
     */
    public static final String SOURCE_STAGE = "stage";
    public static final String ERROR_KEY = "error";
    /**
     * ONION_KEY takes one of the two values below, ONION_ON or ONION_OFF.
     */
    public static final String ONION_KEY = "onion";
    public static final String ONION_ON = "on";
    public static final String ONION_OFF = "off";
    /**
     * These keys have no fixed values here, and their constant names start with KEY_ rather than
     * ending in _KEY.
     */
    public static final String KEY_POSITION = "position";
    public static final String KEY_COUNT = "count";

    // Stage
    public static final String LOAD_FAILED = "stage_load_failed";
    /**
     * Most stage events share the "stage_" value prefix. EDIT_PROJECT, MAKE_MOVIE and
     * FRAMES_VIEWER do not, so a filter on that prefix misses them.
     */
    public static final String BACK_TO_HOME = "stage_back_to_home";
    public static final String PREVIEW = "stage_preview";
    public static final String RESET_ZOOM = "stage_reset_zoom";
    public static final String UNDO = "stage_undo";
    public static final String REDO = "stage_redo";
    public static final String PEN = "stage_pen";
    public static final String FILL = "stage_fill";
    public static final String ERASER = "stage_eraser";
    public static final String TEXT = "stage_text";
    public static final String LASSO = "stage_lasso";
    public static final String RULER = "stage_ruler";
    public static final String RULER_PANEL = "stage_ruler_panel";
    public static final String LAYER = "stage_layer";
    public static final String ONION_TOGGLE = "stage_onion_toggle";
    public static final String ONION_SETTINGS = "stage_onion_settings";
    public static final String EDIT_PROJECT = "edit_project";
    public static final String MAKE_MOVIE = "make_movie";
    public static final String FRAMES_VIEWER = "frames_viewer";
    public static final String COPY = "stage_copy";
    public static final String PASTE = "stage_paste";

    // Project editor
    public static final String IMPORT_BACKGROUND = "import_background";
    public static final String PROJECT_CREATED = "project_created";

    // Frames viewer
    public static final String EVENT_INSERT_FRAME = "frames_insert";
    /**
     * These constant names carry an EVENT_ prefix, and their values start with "frames_".
     */
    public static final String EVENT_MOVE_FRAMES = "frames_move";
    public static final String EVENT_DELETE_FRAMES = "frames_delete";
    public static final String EVENT_COPY_FRAMES = "frames_copy";
    public static final String EVENT_PASTE_FRAMES = "frames_paste";
    public static final String EVENT_SHARE_FRAMES = "frames_share";
}
