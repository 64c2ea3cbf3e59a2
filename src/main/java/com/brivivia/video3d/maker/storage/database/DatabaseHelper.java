package com.brivivia.video3d.maker.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivivia.video3d.maker.App;

/**
 * Opens "Flipbook.db" and keeps its schema at the current version.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Flipbook.db";
    public static final int DATABASE_VERSION = 63;

    public static interface UpgradeListener {
        public void onUpgradeStart();

        public void onUpgradeComplete();
    }

    private static DatabaseHelper instance;

    private final Context context;
    private UpgradeListener upgradeListener;
    private int pendingUpgradeFrom;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * @return the helper of the current application context
     */
    public static synchronized DatabaseHelper getInstance() {
        Context appContext = App.getAppContext();
        if (instance == null || instance.context != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    /**
     * Open (and create if needed) the database.
     */
    public static SQLiteDatabase openDatabase() {
        return getInstance().getWritableDatabase();
    }

    public void setUpgradeListener(UpgradeListener listener) {
        upgradeListener = listener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Finished by upgrade(), which reports progress to the listener.
        pendingUpgradeFrom = oldVersion;
    }

    /**
     * Bring a database of an older version to the current schema. Runs on a worker thread.
     */
    public void upgrade() {
        SQLiteDatabase db = getWritableDatabase();
        synchronized (this) {
            if (pendingUpgradeFrom == 0) {
                return;
            }
            pendingUpgradeFrom = 0;
        }
        if (upgradeListener != null) {
            upgradeListener.onUpgradeStart();
        }
        createTables(db);
        if (upgradeListener != null) {
            upgradeListener.onUpgradeComplete();
        }
    }

    private static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS projects ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "canvasWidth INTEGER,"
                + "canvasHeight INTEGER,"
                + "fps INTEGER,"
                + "toolsState TEXT,"
                + "layersState TEXT,"
                + "tracksState TEXT,"
                + "backgroundData TEXT,"
                + "backgroundType TEXT)");
        // frameNumber is the 0-based timeline position; -1 marks a frame taken off the timeline
        // whose row and images are kept until flushed.
        db.execSQL("CREATE TABLE IF NOT EXISTS frames ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "projectId INTEGER NOT NULL,"
                + "frameNumber INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS frames_project ON frames (projectId, frameNumber)");
    }
}
