/*
 * Runs the drawing stage for one project. onCreate checks the project id and its files, then
 * builds the canvas, the timeline and the tool buttons. It loads the project record in the
 * background, and only after that record arrives does it allocate layers and start the frames
 * loader. Cursor loaders feed FramesAdapter, and reaching a timeline position loads that frame
 * into CanvasHelper together with its onion-skin neighbours. Buttons, keys and popups drive
 * ToolManager, whose listener keeps the button highlights in step. Layer and tool state are
 * written back through AutoSaveHandler, and the loader id tells onFramesLoaded how to reposition
 * after frames are inserted or removed.
 */
package com.brivivia.video3d.maker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivia.video3d.maker.app.AnalyticsEvents;
import com.brivivia.video3d.maker.prefs.AppPrefs;
import com.brivivia.video3d.maker.app.AppSession;
import com.brivivia.video3d.maker.app.AppState;
import com.brivivia.video3d.maker.canvas.CanvasView;
import com.brivivia.video3d.maker.canvas.ToolManager;
import com.brivivia.video3d.maker.canvas.helper.CanvasHelper;
import com.brivivia.video3d.maker.canvas.popup.PopupManager;
import com.brivivia.video3d.maker.canvas.popup.ToolSettingsPopup;
import com.brivivia.video3d.maker.canvas.tool.DrawTool;
import com.brivivia.video3d.maker.canvas.tool.Tool;
import com.brivivia.video3d.maker.canvas.tool.TransformTool;
import com.brivivia.video3d.maker.clipboard.Clipboard;
import com.brivivia.video3d.maker.clipboard.Snapshot;
import com.brivivia.video3d.maker.device.DeviceUtils;
import com.brivivia.video3d.maker.dialog.DialogHelper;
import com.brivivia.video3d.maker.drawable.BackgroundDrawable;
import com.brivivia.video3d.maker.projects.FileStorage;
import com.brivivia.video3d.maker.projects.ProjectsManager;
import com.brivivia.video3d.maker.projects.loaders.FramesCursorLoader;
import com.brivivia.video3d.maker.storage.provider.ProjectStorageHelper;
import com.brivivia.video3d.maker.projects.db.model.ProjectInfo;
import com.brivivia.video3d.maker.task.FrameOperationTask;
import com.brivivia.video3d.maker.util.StringUtils;
import com.brivivia.video3d.maker.widget.adapter.FramesAdapter;
import com.brivivia.video3d.maker.widget.timeline.TimelineItemDecoration;
import com.brivivia.video3d.maker.widget.timeline.TimelineLayoutManager;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.Layer;
import com.vblast.fclib.layers.LayersManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own LoaderCallbacks for frame cursors and as the host of FramesViewerFragment,
 * which reads frames through getFramesManager and reports a choice back through onFrameSelected.
 */
public class ActivityStage extends BaseStorageActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, FramesViewerFragment.FramesViewerHost {

    public static String TAG = "ActivityStage";
    //------------------------------------------------------
    // Inner classes

    @SuppressLint("NewApi")
    final class AsyncTaskLoadProject extends AsyncTask<Long, Void, ProjectInfo> {
        /**
         * Set to 0 by load or 1 by reload before execution. Mode 0 sizes the frame cache, builds
         * the thumbnail background and sets up the canvas. Mode 1 only refreshes mProject and the
         * title. An AsyncTask runs only once, so every load or reload needs a new instance.
         */
        private int mMode;

        /**
         * Thumbnail-sized background filled on the worker thread in mode 0 and handed to the
         * adapter in onProjectLoaded.
         */
        private Bitmap mMainBackground;

        /**
         * Indeterminate dialog that the user cannot dismiss. It is shown from onPreExecute and
         * closed when the result or the cancellation arrives.
         */
        private ProgressDialog mLoadingDialog;
        /**
         * Read on the worker thread so that onProjectLoaded can apply it to the canvas and to the
         * onion button at the same time.
         */
        private boolean mOnionEnabled;

        public AsyncTaskLoadProject() {
            // Create dialog
            mLoadingDialog = new ProgressDialog(ActivityStage.this);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setIndeterminate(true);
            mLoadingDialog.setMessage(getString(R.string.dialog_progress_loading));
        }

        public void load(long projectId) {
            mMode = 0;
            // The thread-pool executor lets the load run in parallel with other AsyncTasks instead
            // of queueing behind them on the serial default executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, projectId);
        }

        public void reload(long projectId) {
            mMode = 1;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, projectId);
        }

        @Override
        protected void onPreExecute() {
            mLoadingDialog.show();
        }

        @Override
        protected ProjectInfo doInBackground(Long... params) {
            return loadProject(params);
        }

        @Override
        protected void onCancelled(ProjectInfo result) {
            // Handle cancellation
            onLoadCancelled(result);
        }

        @Override
        protected void onPostExecute(ProjectInfo result) {
            onProjectLoaded(result);
        }

        protected ProjectInfo loadProject(Long... params) {
            // Attempt to load project.
            final long projectId = params[0];
            // A null project is returned unchanged, and onProjectLoaded reacts to it by closing
            // the stage.
            ProjectInfo instance = ProjectsManager.getProject(projectId);

            // Initialize background bitmap
            if (mMode == 0) {
                if (instance != null) {
                    int height = getResources().getDimensionPixelSize(R.dimen.stage_timeline_height);
                    // The thumbnail width follows the project aspect ratio at the timeline height.
                    // For example, a 120 px timeline with a ratio of 1.5 gives 180 px, truncated
                    // by the int cast.
                    int width = (int)((float)height * instance.getAspectRatio());
                    int memory = CacheConfig.getMaxImageCacheSize();
                    // Bytes needed for one full-size canvas image at four bytes per pixel. A
                    // 1280x720 canvas needs 3,686,400 bytes.
                    int imageSize = instance.canvasHeight * instance.canvasWidth * 4;

                    // Integer division gives how many full images fit in the cache budget. A
                    // budget of 33,554,432 bytes with the 1280x720 canvas above caches 9 images,
                    // and a budget smaller than one image gives 0.
                    mFramesManager.setCacheImageCount(memory / imageSize);

                    mMainBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // FramesManager fills this bitmap from the project path that onCreate set
                    // before starting the task.
                    mFramesManager.loadMainBackground(mMainBackground);
                }
                // Read even when the project is null; the value is only used if layer allocation
                // later succeeds.
                mOnionEnabled = AppSession.isOnionEnabled(true);
            }

            return instance;
        }

        /**
         * Runs instead of onProjectLoaded when the task is cancelled. The stage cannot work
         * without a project, so the activity closes.
         */
        protected void onLoadCancelled(ProjectInfo result) {
            // Dismiss loading dialog
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            Toast.makeText(ActivityStage.this, "Load project canceled!", Toast.LENGTH_SHORT).show();
            ActivityStage.this.finish();
        }

        protected void onProjectLoaded(ProjectInfo info) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            if (null != info) {
                // Set before the rest of this method so that later calls see this project. One
                // example is onCreateLoader, which falls back to -1 when mProject is null.
                mProject = info;

                if (mTitle != null) {
                    mTitle.setText(info.name);
                }

                // Load frame 0.
                if (mMode == 0) {
                    // Layers are sized to the canvas. A result of 0 continues the setup, -7 shows
                    // the memory warning dialog whose button closes the stage, and any other value
                    // closes the stage with a toast.
                    int result = mCanvasHelper.allocateLayers(info.canvasWidth, info.canvasHeight);
                    if (0 == result) {
                        mCanvasHelper.setProjectId(info.id);
                        mCanvasHelper.setToolsState(info.toolsState);
                        // The saved layer state is loaded before the adapter asks for the visible
                        // layers two lines below, so the thumbnails use the project's own layers.
                        mLayersManager.loadState(info.layersState);
                        mCanvasHelper.setOnionVisible(mOnionEnabled);
                        mFramesAdapter.setAspectRatio(info.getAspectRatio());
                        mFramesAdapter.setLayers(mLayersManager.getVisibleLayers());
                        mFramesAdapter.setBackground(mMainBackground);
                        mOnionButton.setSelected(mOnionEnabled);

                        // Select pen tool
                        // Do not show panels
                        selectPen(TOOL_SETTINGS_NONE);

                        // The pen is selected first, with TOOL_SETTINGS_NONE so that no panel
                        // opens. The timeline loader then starts last, when both mProject and the
                        // canvas are ready. Its cursor reaches onFramesLoaded as LOADER_TIMELINE,
                        // which selects a first frame.
                        initLoader(LOADER_TIMELINE);
                    } else if (-7 == result) {
                        new AlertDialog.Builder(ActivityStage.this)
                                .setTitle(R.string.dialog_title_memory_warning)
                                .setMessage(R.string.dialog_warn_memory)
                                .setNegativeButton(R.string.dialog_action_dismiss, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityStage.this.finish();
                                    }
                                })
                                .show();
                    } else {
                        Toast.makeText(ActivityStage.this, R.string.toast_warn_unable_to_open_project, Toast.LENGTH_SHORT).show();
                        ActivityStage.this.finish();
                    }
                }
            } else {
                Log.e(TAG, "AsyncTaskLoadProject.onPostExecute() -> Unable to load project!");
                Toast.makeText(ActivityStage.this, R.string.toast_warn_unable_to_open_project, Toast.LENGTH_SHORT).show();
                ActivityStage.this.finish();
            }
        }
    }

    /**
     * Rebuilds the timeline thumbnail background after the project editor reports a layout change.
     * start takes the size from mProject, so it needs a project that has already loaded.
     */
    final class AsyncTaskLoadMainBackground extends AsyncTask<Void, Void, Bitmap> {
        private int width;
        private int height;
        /**
         * Written on the worker thread and read in onPostExecute. AsyncTask makes writes from
         * doInBackground visible to onPostExecute.
         */
        private boolean loaded;

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            loaded = mFramesManager.loadMainBackground(result);
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onBackgroundCreated(result);
        }

        public void start() {
            int height = getResources().getDimensionPixelSize(R.dimen.stage_timeline_height);

            this.height = height;
            this.width = (int)((float)height * mProject.getAspectRatio());

            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        protected void onBackgroundCreated(Bitmap result) {
            mFramesAdapter.setBackground(result);
            // The bitmap goes to the adapter even when loading failed, so the timeline still gets
            // a background of the right size, and the toast reports the failure.
            if (!loaded) {
                Toast.makeText(ActivityStage.this, "Failed to load background!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Auto save handler
     */
    final class AutoSaveHandler extends Handler {

        /**
         * MESSAGE_SAVE_LAYERS is posted by scheduleLayersSave. saveToolsState removes any queued
         * MESSAGE_SAVE_CANVAS before it saves directly.
         */
        private static final int MESSAGE_SAVE_CANVAS = 101;
        private static final int MESSAGE_SAVE_LAYERS = 100;

        private static final String TAG = "AutoSaveHandler";
        /**
         * Set by onCreate only after the id is checked. It stays 0 after a failed start, and
         * saveToolsState does nothing while it is not positive.
         */
        private long projectId;

        public void setProjectId(long value) {
            projectId = value;
        }

        /**
         * Saves at once instead of going through the message queue, because onPause calls it. The
         * state string is read on the calling thread, and only the database write runs on a new
         * thread.
         */
        public void saveToolsState() {
            Log.i(TAG, "Saving tools state...");
            removeMessages(MESSAGE_SAVE_CANVAS);
            if (null != mCanvasHelper && 0 < projectId) {
                final String state = mCanvasHelper.getToolsState();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ProjectsManager.updateProjectToolsState(projectId, state);
                        Log.i(TAG, "Saving tools state complete!");
                    }
                }).start();
            }
        }

        public void scheduleLayersSave() {
            Log.i(TAG, "Layers state changed hint received...");
            removeMessages(MESSAGE_SAVE_LAYERS);
            // Debounce: each call cancels the pending save and restarts the one-second delay.
            // Hints at 0, 400 and 900 ms therefore produce a single save at about 1900 ms.
            sendEmptyMessageDelayed(MESSAGE_SAVE_LAYERS, 1000); // 1 sec
        }

        /**
         * The handler is created in onCreate with no looper argument, so it runs on the UI thread.
         * Layer and tool state are read here, and only the write moves to a background thread.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SAVE_LAYERS:
                    Log.i(TAG, "Saving layers state...");
                    // Captured before the thread starts, so the write stores the layer state as it
                    // was when the message was handled.
                    final String state = mLayersManager.saveState();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ProjectsManager.updateProjectLayersState(projectId, state);
                            Log.i(TAG, "Saving layers state complete!");
                        }
                    }).start();
                    break;
                case MESSAGE_SAVE_CANVAS:
                    Log.i(TAG, "Saving tools state...");
                    final String toolsState = mCanvasHelper.getToolsState();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ProjectsManager.updateProjectToolsState(projectId, toolsState);
                            Log.i(TAG, "Saving tools state complete!");
                        }
                    }).start();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Loader ids. onFramesLoaded switches on them to decide how to scroll and which frame to
     * select once the new cursor arrives.
     */
    private static final int LOADER_TIMELINE = 1;
    private static final int LOADER_FRAME_POSITION = 3;
    private static final int LOADER_FRAME_SELECTED = 4;
    private static final int LOADER_FRAME_ADDED = 5;
    private static final int LOADER_FRAME_REMOVED = 6;
    /**
     * Intent extras read in onCreate. A missing or non-positive project id ends the activity.
     */
    private static final String EXTRA_PROJECT_ID = "project_id";
    private static final String EXTRA_ACTION = "req_action";

    //------------------------------------------------------

    private static final String STATE_HANDLED_REQUEST = "req_handled"; // Boolean
    /**
     * Kept across recreation by onSaveInstanceState, so a recreated activity does not open the
     * build screen a second time.
     */
    private boolean mRequestHandled;
    /**
     * Set on every failure path in onCreate. onPause checks it because mCanvasHelper is created
     * only by initViews, which runs only on the success path.
     */
    private boolean mLoadFailed;
    /**
     * While true, the options menu is not inflated and item selections are ignored.
     * showFramesViewer sets it, and onFrameSelected clears it.
     */
    private boolean mActionsHidden;
    /**
     * Limits the coach-mark tour to the first timeline load of this activity instance.
     */
    private boolean mCoachMarksShown;

    //------------------------------------------------------
    private AutoSaveHandler mAutoSave;
    private PopupManager mPopups;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;

	private ImageButton mPenButton;
    private ImageButton mFillButton;
    private ImageButton mLassoButton;
    private ImageButton mTextButton;
    private ImageButton mRulerButton;
    private ImageButton mEraserButton;
    private ImageButton mLayerButton;
	private ImageButton mPlayButton;
	private ImageButton mOnionButton;
	private ImageButton mPasteButton;
    private ImageButton mFirstFrameButton;
    private ImageButton mLastFrameButton;

	private ImageButton mUndo;
	private ImageButton mRedo;

	private TextView mTitle;
	private TextView mInfo;
	private TextView mZoom;
	private TextView mLayerNumText;

	private FramesManager mFramesManager;
	private FramesAdapter mFramesAdapter;
	private TimelineLayoutManager mTimelineLayoutManager;
	private RecyclerView mTimelineView;
	private CanvasView mCanvasView;
	private CanvasHelper mCanvasHelper;
	private LayersManager mLayersManager;
	/**
	 * Becomes true when the canvas surface reports that it is ready. setActiveFrame ignores frame
	 * loads until then.
	 */
	private boolean mCanvasReady = false;

	private View mColorPickerButton;
	private View mColorPickerCurrentColor;

	private ProjectInfo mProject;
	/**
	 * Row count of the latest frames cursor. It feeds the frame label, the position clamps and the
	 * first/last frame buttons.
	 */
	private int mFrameCount;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save request information
		outState.putBoolean(STATE_HANDLED_REQUEST, mRequestHandled);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stage);

		// Keep screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Plain handler on the UI thread, used to delay the coach-mark tour.
		mHandler = new Handler();
		mAutoSave = new AutoSaveHandler();

		// Both managers are created before the checks below, so onPause can clear the frame cache
		// even after a failed start.
		mFramesManager = new FramesManager();
		mLayersManager = new LayersManager();

		// Read intent parameters
        final Intent screenIntent = getIntent();
		// The default of 0 applies when the extra is absent, and the check below treats it as
		// invalid.
		final long projectId = screenIntent.getLongExtra(EXTRA_PROJECT_ID, 0L);
        final int requestAction = screenIntent.getIntExtra(EXTRA_ACTION, 0);
        // A restored instance keeps its saved flag, so the build action below runs at most once
        // for each launch.
        mRequestHandled = (savedInstanceState != null) ? savedInstanceState.getBoolean(STATE_HANDLED_REQUEST, false) : false;

        if (0 >= projectId) {
            Log.e(TAG, "Invalid project Id!");
            mLoadFailed = true;

            Toast.makeText(this, R.string.toast_error_invalid_project_id, Toast.LENGTH_SHORT).show();

            HashMap<String, String> data = new HashMap<String, String>(1);
            data.put("reason", "invalid project id");
            String event = AnalyticsEvents.LOAD_FAILED;
            // No views or canvas helper exist on this path, which is why mLoadFailed guards
            // onPause.
            finish();
        } else {
            final File baseDir = FileStorage.getDataDir(this);

            // A null data directory means storage is unavailable. The dialog cannot be cancelled,
            // so only its button closes the activity.
            if (null == baseDir) {
                Log.e(TAG, "External storage not accessible!");

                mLoadFailed = true;

                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_no_external_storage)
                        .setMessage(R.string.dialog_message_no_external_storage)
                        .setCancelable(false)
                        .setNeutralButton(R.string.dialog_action_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
                HashMap<String, String> data = new HashMap<String, String>(1);
                data.put("reason", "no external storage");
                String event = AnalyticsEvents.LOAD_FAILED;
            } else {
                final File projectDir = FileStorage.resolveProjectDir(baseDir,  projectId);

                // Both the project directory and its background image must exist. If either is
                // missing, the same dialog appears, and it cannot be cancelled.
                if (!projectDir.exists()) {
                    Log.e(TAG, "Project dir is missing!");

                    mLoadFailed = true;

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_title_missing_files)
                            .setMessage(R.string.dialog_warn_missing_files)
                            .setCancelable(false)
                            .setNeutralButton(R.string.dialog_action_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();

                    HashMap<String, String> data = new HashMap<String, String>(1);
                    data.put("reason", "project dir missing");
                    String event = AnalyticsEvents.LOAD_FAILED;
                } else if (!FileStorage.getBackgroundImageFile(baseDir, projectId).exists()) {
                    Log.e(TAG, "Project background is missing!");

                    mLoadFailed = true;

                    new AlertDialog.Builder(ActivityStage.this)
                            .setTitle(R.string.dialog_title_missing_files)
                            .setMessage(R.string.dialog_warn_missing_files)
                            .setCancelable(false)
                            .setNeutralButton(R.string.dialog_action_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();

                    HashMap<String, String> data = new HashMap<String, String>(1);
                    data.put("reason", "missing bg");
                    String event = AnalyticsEvents.LOAD_FAILED;
                } else {
                    // Attempt to find project.
                    String projectPath = projectDir.getAbsolutePath();

                    // Initialize some things
                    mAutoSave.setProjectId(projectId);
                    // Both managers read frames and layers from this path, so it has to be set
                    // before initViews builds the canvas helper on top of them.
                    mFramesManager.setProjectPath(projectPath);
                    mFramesManager.setImageFileFormat(0);
                    mLayersManager.setProjectPath(projectPath);
                    // Layer change callbacks refresh the thumbnails, update the layer number label
                    // and schedule the debounced layer save.
                    mLayersManager.addOnLayersManagerListener(mLayersListener);

                    // initViews creates mCanvasHelper, so the save directory can only be set after
                    // this call.
                    initViews();

                    mCanvasHelper.setSaveDirectory(baseDir);

                    // Load project
                    AsyncTaskLoadProject loadProject = new AsyncTaskLoadProject();
                    // The load runs in the background. The canvas and the timeline are filled in
                    // later, by onProjectLoaded.
                    loadProject.load(projectId);

                    // Launch app action?
                    if (!mRequestHandled) {
                        // REQ_ACTION_BUILD opens the build screen on top of the stage, passing on
                        // all of this intent's extras plus the project id. newIntent always passes
                        // action 0, so launches made through it never take this branch.
                        if (REQ_ACTION_BUILD == requestAction) {
                            Intent buildIntent = new Intent(this, ActivityBuildMovie.class);
                            buildIntent.setAction("com.brivivia.video3d.maker.action.BUILD");
                            buildIntent.putExtras(screenIntent.getExtras());
                            buildIntent.putExtra("projectId", projectId);
                            startActivity(buildIntent);
                        }

                        // Marked as handled even when no action was requested, so a recreated
                        // activity skips this whole block.
                        mRequestHandled = true;
                    }
                }
            }
        }
    }

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Purchase support is checked again on every resume. canShowPopups in mPopupHost reads the
		// resulting flag.
		if (DeviceUtils.isPurchaseSupported(getApplicationContext())) {
			AppState.setPurchasesEnabled(true);
		} else {
			AppState.setPurchasesEnabled(false);
		}

		// Registered here and removed in onPause, so the paste button follows the clipboard only
		// while the stage is in the foreground. initViews sets the button's first state.
		Clipboard.addListener(mClipboardListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Skipped after a failed start, because mCanvasHelper was never created.
        if (!mLoadFailed) {
            // Stop preview before saving
            mCanvasHelper.stopPreview();
            // Saving the canvas and the tools state on every pause keeps the project current even
            // if the activity is never resumed.
            mCanvasHelper.saveCanvas();
            mAutoSave.saveToolsState();
        }

        // Clear cache
        mFramesManager.clearCachedImages();

		Clipboard.removeListener(mClipboardListener);

		ProjectStorageHelper.flushPending(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onDestroy() {
		super.onDestroy();

		// Remove listener
        if (null != mCanvasView) {
            // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean). Older versions
            // use the deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION_CODES.JELLY_BEAN > Build.VERSION.SDK_INT) {
                mCanvasView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            } else {
                mCanvasView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            }
        }

		// Release canvas helper
        if (null != mCanvasHelper) {
            // Null when onCreate stopped before initViews.
            mCanvasHelper.release();
        }

		// Dismiss global progress dialog
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult() -> requestCode: "+requestCode);
		switch (requestCode) {
			case REQ_EDIT_PROJECT:
				// resultCode is read as a bit set. Bit 4 (REQ_EDIT_PROJECT_LAYOUT) reloads the
				// canvas and the thumbnail background, and any of bits 1, 2 or 4 reloads the
				// project record. For example, 4 runs both blocks, 2 runs only the reload, and 0
				// runs neither.
				if (0 != (REQ_EDIT_PROJECT_LAYOUT & resultCode)) {
					// Update FramesManager
					mFramesManager.clearCachedMainBackground();
					// Sync loader
					mCanvasHelper.reloadCanvas();

					// Reload project background.
					new AsyncTaskLoadMainBackground().start();
				}
				// Any project change
				if (0 != (7 & resultCode)) {
					// Reload current project
                    if (null != mProject) {
                        AsyncTaskLoadProject loadProject = new AsyncTaskLoadProject();
                        // reload uses mode 1, which refreshes mProject and the title without
                        // allocating the canvas again.
                        loadProject.reload(mProject.id);
                    } else {
                        Log.e(TAG, "onActivityResult() -> Null project instance!");
                        Toast.makeText(this, "Something went wrong! :/ Null project instance!", Toast.LENGTH_SHORT).show();
                        ActivityStage.this.finish();
                    }
				}
				break;
			case REQ_EDIT_FRAMES:
				// The onion settings screen is started with REQ_EDIT_FRAMES, so a RESULT_OK from
				// it rebuilds the onion frames with the new settings.
				if (RESULT_OK == resultCode) {
					refreshFrames();
				}
				break;
            case REQ_COACH_MARKS:
                // When the coach-mark tour ends, the timeline returns to the first position.
                mTimelineLayoutManager.scrollToPosition(0);
                break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the menu hidden while the frames viewer is shown.
		if (mActionsHidden) {
			return false;
		}
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.action_bar_stage, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mActionsHidden) {
			return false;
		}
		// Handle item selection
		int id = item.getItemId();
		if (R.id.action_settings == id) {
			editProject();
		} else if (R.id.action_frames_viewer == id) {
			showFramesViewer();
		} else if (R.id.action_export == id) {
			buildMovie();
		} else if (android.R.id.home == id) {
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onStorageStateChanged(boolean isMounted) {
	}

	@Override
	public void onBackPressed() {
		// Handle custom popup dismiss
		if (mPopups.isPopupShowing()) {
			// An open popup takes the first back press. Only the next press reaches the fragment
			// or the activity.
			mPopups.dismissPopup();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			BaseFragment handler = (BaseFragment) fm.findFragmentById(R.id.container);

			// Back reaches the activity only when the container holds no BaseFragment or
			// that fragment declines the press.
			if (null == handler || !handler.handlesBackPress()) {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// When tool 8, which is cast to TransformTool, is active, the arrow keys nudge the
				// transform by 5 units. Otherwise, up and down change the active layer, and left
				// and right step through the frames.
				if (8 == mCanvasHelper.getToolManager().getActiveToolId()) {
					((TransformTool)mCanvasHelper.getToolManager().getTool(8)).moveBy(0, -5);
				} else {
					int index = mLayersManager.getActiveLayerNumber() + 1;
					// Up moves to the layer above while one exists. With 3 layers and layer 2
					// active, index 3 is out of range and nothing changes.
					if (mLayersManager.getLayersCount() > index) {
						mLayersManager.setActiveLayer(mLayersManager.getLayerId(index));
					}
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (8 == mCanvasHelper.getToolManager().getActiveToolId()) {
					((TransformTool)mCanvasHelper.getToolManager().getTool(8)).moveBy(0, 5);
				} else {
					int index = mLayersManager.getActiveLayerNumber() - 1;
					// Down stops at layer 0.
					if (0 <= index) {
						mLayersManager.setActiveLayer(mLayersManager.getLayerId(index));
					}
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (8 == mCanvasHelper.getToolManager().getActiveToolId()) {
					((TransformTool)mCanvasHelper.getToolManager().getTool(8)).moveBy(-5, 0);
				} else {
					scrollToPreviousFrame();
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (8 == mCanvasHelper.getToolManager().getActiveToolId()) {
					((TransformTool)mCanvasHelper.getToolManager().getTool(8)).moveBy(5, 0);
				} else {
					scrollToNextFrame();
				}
				return true;

			// These keys are consumed on key down so the default handling never sees them. Their
			// actions run once each, in onKeyUp.
			case KeyEvent.KEYCODE_B:
			case KeyEvent.KEYCODE_E:
			case KeyEvent.KEYCODE_O:
			case KeyEvent.KEYCODE_SPACE:
				return true;
			default: {
				return super.onKeyDown(keyCode, event);
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_B:
				selectPen(TOOL_SETTINGS_NONE);
				break;
			case KeyEvent.KEYCODE_E:
				selectEraser(TOOL_SETTINGS_NONE);
				break;
			case KeyEvent.KEYCODE_O:
				toggleOnion();
				break;
			case KeyEvent.KEYCODE_SPACE:
				// Space toggles the preview, the same way the play button does.
				if (mCanvasHelper.isPreviewing()) {
					stopMoviePreview();
				} else {
					startMoviePreview();
				}
				break;
			default:
                return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnBackToHome: {
					String event = AnalyticsEvents.BACK_TO_HOME;
					finish();
					break;
				}
				case R.id.btnEditProject:
					editProject();
					break;
				case R.id.btnFramesViewer:
					showFramesViewer();
					break;
				case R.id.btnRenderMovie:
					buildMovie();
					break;
				case R.id.btnPreview:
					if (mCanvasHelper.isPreviewing()) {
						stopMoviePreview();
					} else {
						mTimelineView.stopScroll();
						startMoviePreview();
						String event = AnalyticsEvents.PREVIEW;
					}
					break;
				case R.id.subTitle2: {
					mCanvasHelper.resetZoom();
					String event = AnalyticsEvents.RESET_ZOOM;
					break;
				}
				case R.id.btnUndo: {
					mCanvasHelper.undo();
					String event = AnalyticsEvents.UNDO;
					break;
				}
				case R.id.btnRedo: {
					mCanvasHelper.redo();
					String event = AnalyticsEvents.REDO;
					break;
				}
				case R.id.btnCopy:
					copySelection();
					break;
				case R.id.btnPaste:
					pasteSelection();
					break;
				case R.id.btnPen: {
					selectPen(TOOL_SETTINGS_SHOW);
					String event = AnalyticsEvents.PEN;
					break;
				}
				case R.id.btnFill: {
					selectFillTool();
					String event = AnalyticsEvents.FILL;
					break;
				}
				case R.id.btnEraser: {
					selectEraser(TOOL_SETTINGS_SHOW);
					String event = AnalyticsEvents.ERASER;
					break;
				}
				case R.id.btnText: {
					selectTextTool();
					String event = AnalyticsEvents.TEXT;
					break;
				}
				case R.id.btnLasso: {
					selectLassoTool();
					String event = AnalyticsEvents.LASSO;
					break;
				}
				case R.id.btnRuler: {
					toggleRuler();
					String event = AnalyticsEvents.RULER;
					break;
				}
				case R.id.btnLayer: {
					toggleLayers();
					String event = AnalyticsEvents.LAYER;
					break;
				}
				case R.id.btnOnion:
					toggleOnion();
					break;
				case R.id.btnColorPicker:
					toggleColorPicker();
					break;
                case R.id.btnFirstFrame:
                    mTimelineLayoutManager.scrollToPosition(0);
                    break;
                case R.id.btnLastFrame:
                    // The code treats the adapter as holding one item after the last frame, the
                    // add-frame item that the coach marks look up. The last frame therefore sits
                    // at getItemCount() - 2: with 10 frames the count is 11 and the scroll goes to
                    // 9.
                    mTimelineLayoutManager.scrollToPosition(mFramesAdapter.getItemCount() - 2);
                    break;
			}
		}
	};

    /**
     * Returns true for every view, so a long press never also fires the click listener. A view
     * without a case, such as the layer button, does nothing on a long press.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch(v.getId()) {
                case R.id.btnPen:
                    // TOOL_SETTINGS_COLOR selects the tool and keeps its settings panel open, or
                    // opens it.
                    selectPen(TOOL_SETTINGS_COLOR);
                    break;
                case R.id.btnEraser:
                    selectEraser(TOOL_SETTINGS_COLOR);
                    break;
                case R.id.btnRuler:
                    toggleRulerPanel();
                    break;
                case R.id.btnOnion:
                    showOnionSettings();
                    break;
            }
            return true;
        }
    };

	private FramesAdapter.FramesAdapterListener mFramesAdapterListener =
			new FramesAdapter.FramesAdapterListener() {

		@Override
		public boolean onItemLongClick(int position, long id) {
            // Show item menu
            if (null != mProject) {
                showFrameMenu(id, position);
            } else {
                Log.e(TAG, "onItemLongClick() -> Null project instance!");
                Toast.makeText(ActivityStage.this, "Something went wrong! :/ Null project instance!", Toast.LENGTH_SHORT).show();
                ActivityStage.this.finish();
            }
			return true;
		}

		@Override
		public void onItemClick(int position, long id) {
            // The edge buttons hide at the ends of the timeline. Position 0 hides the first-frame
            // button, and position mFrameCount - 1 hides the last-frame button.
            mFirstFrameButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            mLastFrameButton.setVisibility(position == (mFrameCount - 1) ? View.GONE : View.VISIBLE);
            // This handler loads nothing itself; frames load through the mTimelineListener
            // callbacks.
            mTimelineLayoutManager.scrollTo(position, false);
		}

		@Override
		public void onAddFrameClick() {
		    // A tap on the add item appends a frame using the saved add-frame behaviour. A long
		    // press opens the dialog that changes that behaviour.
		    appendFrame();
		}

        @Override
        public boolean onAddFrameLongClick() {
            showAddFrameDialog();
            return true;
        }
    };

	private TimelineLayoutManager.OnFrameLoadListener mTimelineListener =
			new TimelineLayoutManager.OnFrameLoadListener() {

		@Override
		public void onLoadFrame(int position) {
			// onLoadFrame loads the frame fully into the editable canvas and updates the onion
			// window. onLoadFramePreview below only shows a frame by its id.
			Log.i(TAG, "onLoadFrame() -> position="+position);
			// Update timeline!
            setActiveFrame(position, mFramesAdapter.getItemId(position));
            mFirstFrameButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            mLastFrameButton.setVisibility(position == (mFrameCount - 1) ? View.GONE : View.VISIBLE);
		}

		@Override
		public void onLoadFramePreview(int position) {
			Log.i(TAG, "onLoadFramePreview() -> position="+position);
			showFrame(mFramesAdapter.getItemId(position));
            mFirstFrameButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            mLastFrameButton.setVisibility(position == (mFrameCount - 1) ? View.GONE : View.VISIBLE);
		}
	};

	/**
	 * Called on every layout pass, but the done flag limits the work to the first pass, once the
	 * canvas has a position on screen.
	 */
	ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        boolean done = false;

        @Override
        public void onGlobalLayout() {
            if (!done) {
                int[] xy = new int[2];
                mCanvasView.getLocationOnScreen(xy);

                TypedArray a = obtainStyledAttributes(new int[]{ R.attr.stage_background });
                Drawable bmp = a.getDrawable(0);
                a.recycle();

                if (null != bmp) {
                    // The drawable receives the negated on-screen position of the canvas. A canvas
                    // at (0, 120) gives offsets (0, -120).
                    BackgroundDrawable background = new BackgroundDrawable(
                            bmp, -xy[0], -xy[1]);
                    mCanvasHelper.setBackground(background);
                }

                done = true;
            }
        }
    };

	private CanvasView.CanvasListener mCanvasListener = new CanvasView.CanvasListener() {

		@Override
		public void onSurfaceReady() {
			Log.w(TAG, "OnCanvasListener.onSurfaceReady()");
			// setActiveFrame drops frame loads until this flag is set.
			mCanvasReady = true;
		}

		@Override
		public void onTransform(float zoom, float x, float y) {
			if (null != mZoom) {
				// The zoom factor is shown as a percentage padded to two digits. A factor of 1.5
				// gives 150%, and 0.05 gives 05%.
				mZoom.setText(String.format("%02d%%", (int) (100 * zoom)));
			}
		}

		@Override
		public void onHistoryStateChanged(final boolean canUndo, final boolean canRedo) {
			// Posting through the view runs the button update on the UI thread, whichever thread
			// reports the history change.
			mUndo.post(new Runnable() {
				@Override
				public void run() {
					mUndo.setEnabled(canUndo);
					mRedo.setEnabled(canRedo);
				}
			});
		}
	};

    /**
     * Request codes for startActivityForResult. onActivityResult switches on them.
     */
    private static final int REQ_COACH_MARKS = 4;
	private static final int REQ_EDIT_PROJECT = 2;
	private static final int REQ_EDIT_PROJECT_LAYOUT = 4;
	private static final int REQ_EDIT_FRAMES = 3;
	/**
	 * For the pen, when it is already active: NONE closes an open panel, SHOW toggles the panel,
	 * and COLOR keeps it open or opens it. When switching to the pen, only COLOR opens the panel.
	 */
	private static final int TOOL_SETTINGS_NONE = 0;
	private static final int TOOL_SETTINGS_SHOW = 1;
	private static final int TOOL_SETTINGS_COLOR = 2;

	/**
	 * The EXTRA_ACTION value that makes onCreate open the build screen.
	 */
	private static final int REQ_ACTION_BUILD = 1;

	/**
	 * Starts the stage with action 0, so no extra action runs after loading.
	 */
	public static Intent newIntent(Activity from, long projectId) {
		Intent launch = new Intent(from, ActivityStage.class);
		launch.putExtra(EXTRA_PROJECT_ID, projectId);
		launch.putExtra(EXTRA_ACTION, 0);
		return launch;
	}

    /**
     * Only records the flag. onCreateOptionsMenu and onOptionsItemSelected read it on their next
     * call.
     */
    private void setActionsHidden(boolean hidden) {
        if (mActionsHidden != hidden) {
            mActionsHidden = hidden;
        }
    }

	/**
	 * Called from onCreate only after the project files were found, and before the project
	 * finishes loading. It connects the views to their listeners, creates the canvas helper, the
	 * popups and the timeline, and sets the first button states.
	 */
	private void initViews() {

		CanvasView canvasView = (CanvasView) findViewById(R.id.canvas);
		// This layout listener places the stage background once the canvas position is known.
		// onDestroy removes it.
		canvasView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		canvasView.setOnCanvasListener(mCanvasListener);
		canvasView.getToolManager().addListener(mToolListener);
		mCanvasView = canvasView;

        // Create and setup canvas helper
		mCanvasHelper = new CanvasHelper(canvasView, mLayersManager, mFramesManager);
		// The helper shares with the canvas the layer and frame managers that onCreate configured.
		mCanvasHelper.setListener(mHelperListener);

        // Adjust some things based on user preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Limit the input type
        int inputId = Integer.parseInt(prefs.getString("draw_input_type_key", "0"));
        // The preference is stored as a string. The value 1 turns finger input off and 2 stylus
        // input, and any other value neither.
        if (0 != inputId) {
            if (1 == inputId) {
                mCanvasHelper.setInputFlags(0, 1);
            } else if (2 == inputId) {
                mCanvasHelper.setInputFlags(0, 2);
            }
        }

        // Add stylus pressure setting
        boolean stylusPressure = prefs.getBoolean("stylus_pressure_key", true);
        if (!stylusPressure) {
            mCanvasHelper.setInputFlags(0, 8);
        }

		// Create and setup popups manager
		mPopups = new PopupManager(this, mPopupHost);
		// The popups share the canvas's tool manager and data sources, so panel changes act on the
		// same tools and layers the canvas uses.
		mPopups.setToolManager(mCanvasHelper.getToolManager());
		mPopups.setSources(mFramesManager, mLayersManager);

        // Initialize timeline
		mFramesAdapter = new FramesAdapter(mFramesManager, mFramesAdapterListener);
        mTimelineLayoutManager = new TimelineLayoutManager(this);
		mTimelineLayoutManager.setFrameLoadListener(mTimelineListener);
		mTimelineLayoutManager.setPreviewEnabled(true);

        RecyclerView timeline = (RecyclerView) findViewById(R.id.timeline);
        timeline.setLayoutManager(mTimelineLayoutManager);
		timeline.addItemDecoration(new TimelineItemDecoration(getResources()));
        timeline.setAdapter(mFramesAdapter);
        mTimelineView = timeline;

		// Setup buttons click listeners
		findViewById(R.id.btnBackToHome).setOnClickListener(clickListener);
		findViewById(R.id.btnEditProject).setOnClickListener(clickListener);
		findViewById(R.id.btnFramesViewer).setOnClickListener(clickListener);
		findViewById(R.id.btnRenderMovie).setOnClickListener(clickListener);
		findViewById(R.id.subTitle2).setOnClickListener(clickListener);

		mTitle = (TextView) findViewById(R.id.title);
		mInfo = (TextView) findViewById(R.id.subTitle1);
		mZoom = (TextView) findViewById(R.id.subTitle2);

		// Custom initial text
		mInfo.setText("01-01");
		// Placeholders that updateFrameLabel and onTransform overwrite later.
		mZoom.setText("100%");

		mPlayButton = (ImageButton) findViewById(R.id.btnPreview);
		mPlayButton.setOnClickListener(clickListener);
		// Color picker
		mColorPickerButton = findViewById(R.id.btnColorPicker);
        mColorPickerButton.setOnClickListener(clickListener);
        mColorPickerCurrentColor = findViewById(R.id.colorPickerActiveColor);

        // Undo / redo
		mRedo = (ImageButton) findViewById(R.id.btnRedo);
		// Undo and redo start disabled. onHistoryStateChanged enables them.
		mRedo.setEnabled(false);
		mRedo.setOnClickListener(clickListener);

		mUndo = (ImageButton) findViewById(R.id.btnUndo);
		mUndo.setEnabled(false);
		mUndo.setOnClickListener(clickListener);

		// Drawing tools
        mPenButton = (ImageButton) findViewById(R.id.btnPen);
		mPenButton.setOnClickListener(clickListener);
        mPenButton.setOnLongClickListener(longClickListener);

		mFillButton = (ImageButton) findViewById(R.id.btnFill);
		mFillButton.setOnClickListener(clickListener);

        mLassoButton = (ImageButton) findViewById(R.id.btnLasso);
        mLassoButton.setOnClickListener(clickListener);

		mTextButton = (ImageButton) findViewById(R.id.btnText);
		mTextButton.setOnClickListener(clickListener);

		mRulerButton = (ImageButton) findViewById(R.id.btnRuler);
        mRulerButton.setOnClickListener(clickListener);
        mRulerButton.setOnLongClickListener(longClickListener);

		mEraserButton = (ImageButton) findViewById(R.id.btnEraser);
        mEraserButton.setOnClickListener(clickListener);
        mEraserButton.setOnLongClickListener(longClickListener);

		// Onion skin
		mOnionButton = (ImageButton) findViewById(R.id.btnOnion);
        mOnionButton.setOnClickListener(clickListener);
        mOnionButton.setOnLongClickListener(longClickListener);

		// Layers panel
        mLayerButton = (ImageButton) findViewById(R.id.btnLayer);
        mLayerButton.setOnClickListener(clickListener);
        mLayerButton.setOnLongClickListener(longClickListener);

		mLayerNumText = (TextView) findViewById(R.id.tvLayerNum);

		// Clipboard
		findViewById(R.id.btnCopy).setOnClickListener(clickListener);
        mPasteButton = (ImageButton) findViewById(R.id.btnPaste);
        // First paste state. Later changes arrive through mClipboardListener while the stage is
        // resumed.
        mPasteButton.setEnabled(!Clipboard.isEmpty());
        mPasteButton.setOnClickListener(clickListener);

        mFirstFrameButton = (ImageButton) findViewById(R.id.btnFirstFrame);
        mFirstFrameButton.setOnClickListener(clickListener);
        // Both edge buttons stay hidden until a frame position is clicked or loaded.
        mFirstFrameButton.setVisibility(View.GONE);

        mLastFrameButton = (ImageButton) findViewById(R.id.btnLastFrame);
        mLastFrameButton.setOnClickListener(clickListener);
        mLastFrameButton.setVisibility(View.GONE);
	}

    /**
     * Adds the screen rectangles of the main controls to the map, which may already hold the
     * add-frame rectangle, and starts the tour under REQ_COACH_MARKS. The draw-tools entry spans
     * from the colour picker to the ruler button through Rect.union.
     */
    public void showCoachMarks(HashMap<String, Rect> map) {
        map.put("reset_zoom", ActivityCoachMarks.getScreenRect(mZoom));
        map.put("title_buttons", ActivityCoachMarks.getScreenRect(findViewById(R.id.staticTitleButtons)));
        map.put("onions", ActivityCoachMarks.getScreenRect(mOnionButton));
        map.put("layers", ActivityCoachMarks.getScreenRect(mLayerButton));
        map.put("copy", ActivityCoachMarks.getScreenRect(findViewById(R.id.btnCopy)));
        Rect rect = ActivityCoachMarks.getScreenRect(mColorPickerButton);
        rect.union(ActivityCoachMarks.getScreenRect(mRulerButton));
        map.put("draw_tools", rect);
        map.put("undo", ActivityCoachMarks.getScreenRect(mUndo));
        map.put("redo", ActivityCoachMarks.getScreenRect(mRedo));
        startActivityForResult(ActivityCoachMarks.newIntent(ActivityStage.this, 102, map), REQ_COACH_MARKS);
    }

    private void setColorPickerEnabled(boolean enabled) {
        mColorPickerButton.setEnabled(enabled);
        // A disabled picker is drawn at half opacity.
        mColorPickerButton.setAlpha(enabled ? 1.f : .5f);
    }

    // Pen
    public void selectPen(int showTools) {
        ToolManager toolManager = mCanvasHelper.getToolManager();
        PopupManager popupManager = mPopups;
        // Pen and eraser are the same tool 9, cast to DrawTool. Its inverted flag selects eraser
        // mode.
        DrawTool pen = (DrawTool)toolManager.getTool(9);

        if (9 == toolManager.getActiveToolId()) {
            // This branch makes no selectTool call, so onToolActivated does not run; the buttons and
            // the colour picker are updated here by hand instead.
            if (pen.isInverted()) {
                mEraserButton.setSelected(false);
                mPenButton.setSelected(true);
                setColorPickerEnabled(true);
                popupManager.dismissPopup();
                pen.setInverted(false);

                if (TOOL_SETTINGS_COLOR == showTools) {
                    popupManager.showBrushPanel(mPenButton, 1);
                }
            } else {
                // The pen is already active and upright. With SHOW, an open brush panel closes and
                // a closed one opens. COLOR leaves an open panel alone, and NONE only closes it.
                if (popupManager.isBrushPanelShowing()) {
                    if (TOOL_SETTINGS_COLOR != showTools) {
                        popupManager.dismissPopup();
                    }
                } else if (TOOL_SETTINGS_NONE != showTools) {
                    popupManager.showBrushPanel(mPenButton, 1);
                }
            }
        } else {
            // Switching to the pen keeps an open colour panel but closes any other popup.
            if (!popupManager.isColorPanelShowing()) {
                popupManager.dismissPopup();
            }

            // The flag must be set before selectTool, because onToolActivated reads pen.isInverted()
            // to decide which button to highlight.
            pen.setInverted(false);
            toolManager.selectTool(9);

            if (TOOL_SETTINGS_COLOR == showTools) {
                popupManager.showBrushPanel(mPenButton, 1);
            }
        }
    }

    // Eraser
    public void selectEraser(int showTools) {

        ToolManager toolManager = mCanvasHelper.getToolManager();
        PopupManager popupManager = mPopups;
        DrawTool pen = (DrawTool)toolManager.getTool(9);

        if (9 == toolManager.getActiveToolId()) {
            // Check if pen is inverted (eraser mode)
            if (pen.isInverted()) {
                // The eraser is already active. A closed stroke panel opens for any showTools
                // value, even TOOL_SETTINGS_NONE from the E key. An open panel closes unless COLOR
                // was requested.
                if (popupManager.isStrokePanelShowing()) {
                    if (TOOL_SETTINGS_COLOR != showTools) {
                        popupManager.dismissPopup();
                    }
                } else {
                    popupManager.showStrokePanel(mEraserButton, 1);
                }
            } else {
                // Activate selected tool
                mEraserButton.setSelected(true);
                mPenButton.setSelected(false);
                setColorPickerEnabled(false);
                popupManager.dismissPopup();
                // No selectTool call follows, so onToolActivated will not fire, which is why the
                // buttons above are set by hand.
                pen.setInverted(true);

                if (TOOL_SETTINGS_COLOR == showTools) {
                    popupManager.showStrokePanel(mEraserButton, 1);
                }
            }
        } else {
            // Unlike selectPen, switching to the eraser closes every popup, including the colour
            // panel. onToolActivated then disables the picker for eraser mode.
            popupManager.dismissPopup();
            // This is set before selectTool so that onToolActivated sees eraser mode.
            pen.setInverted(true);
            toolManager.selectTool(9);

            if (TOOL_SETTINGS_COLOR == showTools) {
                popupManager.showStrokePanel(mEraserButton, 1);
            }
        }
    }

    // Fill
    public void selectFillTool() {

        ToolManager manager = mCanvasHelper.getToolManager();

        // Selecting fill while it is already active does nothing. Switching to fill keeps an open
        // colour panel.
        if (5 != manager.getActiveToolId()) {
            if (!mPopups.isColorPanelShowing()) {
                mPopups.dismissPopup();
            }
            manager.selectTool(5);
        }
    }

    // Lasso
    public void selectLassoTool() {
        ToolManager toolManager = mCanvasHelper.getToolManager();
        PopupManager popupManager = mPopups;

        // Any popup is closed and tool 7 is selected, even when it is already active.
        // onToolActivated then disables the colour picker for it.
        popupManager.dismissPopup();
        toolManager.selectTool(7);
    }

    // Ruler
    public void toggleRuler() {
        ToolManager toolManager = mCanvasHelper.getToolManager();
        DrawTool pen = (DrawTool)toolManager.getTool(9);
        // The ruler is an overlay flag on the pen tool, so it survives tool changes.
        // onToolActivated shows it on the ruler button again when tool 9 is reselected.
        if (pen.isOverlayEnabled()) {
            pen.setOverlayEnabled(false);
            mRulerButton.setSelected(false);
        } else {
            pen.setOverlayEnabled(true);
            mRulerButton.setSelected(true);
            String event = AnalyticsEvents.RULER_PANEL;
        }
    }

    public void toggleOnion() {
        // The new state is the opposite of the button's current selection. It is also stored in
        // AppSession, where the next project load reads it.
        boolean enable = !mOnionButton.isSelected();
        AppSession.setOnionEnabled(enable);

        mCanvasHelper.setOnionVisible(enable);
        mOnionButton.setSelected(enable);

        Map<String, String> properties = new HashMap<String, String>();
        properties.put(AnalyticsEvents.ONION_KEY, enable ? AnalyticsEvents.ONION_ON : AnalyticsEvents.ONION_OFF);
        String event = AnalyticsEvents.ONION_TOGGLE;
    }

    private void toggleColorPicker() {
        // Check if popup is showing....
        PopupManager popupManager = mPopups;
        if (popupManager.isColorPanelShowing()) {
            popupManager.dismissPopup();
        } else {
            popupManager.showColorPanel(mColorPickerButton, 1);
        }
    }

	// Text tool
	public void selectTextTool() {
		ToolManager toolManager = mCanvasHelper.getToolManager();

		// For tool 10, the first press selects the tool, and later presses toggle its text panel.
		if (10 == toolManager.getActiveToolId()) {
            if (mPopups.isTextPanelShowing()) {
                mPopups.dismissPopup();
            } else {
                mPopups.showTextPanel(mTextButton, 1);
            }
		} else {
            mPopups.dismissPopup();
			toolManager.selectTool(10);
		}
	}

	/**
	 * Passes the project's current values to the editor, whose result returns to onActivityResult
	 * under REQ_EDIT_PROJECT. Without a loaded project, the stage closes.
	 */
	private void editProject() {
        if (null != mProject) {
            Intent editProjectIntent = new Intent(this, ActivityProjectEditor.class);
            editProjectIntent.setAction("com.vblast.flipbook.ACTION_EDIT_PROJECT");
            editProjectIntent.putExtra("project_id", mProject.id);
            editProjectIntent.putExtra("project_name", mProject.name);
            editProjectIntent.putExtra("project_fps", mProject.fps);
            editProjectIntent.putExtra("canvas_width", mProject.canvasWidth);
            editProjectIntent.putExtra("canvas_height", mProject.canvasHeight);
            startActivityForResult(editProjectIntent, REQ_EDIT_PROJECT);
            Map<String, String> data = new HashMap<String, String>();
            data.put(AnalyticsEvents.SOURCE_KEY, AnalyticsEvents.SOURCE_STAGE);
            String event = AnalyticsEvents.EDIT_PROJECT;
		} else {
            Log.e(TAG, "showEditProject() -> Null project instance!");
            Toast.makeText(this, "Something went wrong! :/ Null project instance!", Toast.LENGTH_SHORT).show();
            ActivityStage.this.finish();
        }
	}

	/**
	 * The build screen is started without asking for a result, so the stage does not change when
	 * it closes.
	 */
	private void buildMovie() {
        if (null != mProject) {
            Intent intent = new Intent(this, ActivityBuildMovie.class);
            intent.setAction("com.brivivia.video3d.maker.action.BUILD");
            intent.putExtra("projectId", mProject.id);
            intent.putExtra("mediaTile", mProject.name);
            startActivity(intent);
            Map<String, String> data = new HashMap<String, String>();
            data.put(AnalyticsEvents.SOURCE_KEY, AnalyticsEvents.SOURCE_STAGE);
            String event = AnalyticsEvents.MAKE_MOVIE;
		} else {
            Log.e(TAG, "showMakeMovie() -> Null project instance!");
            Toast.makeText(this, "Something went wrong! :/ Null project instance!", Toast.LENGTH_SHORT).show();
            ActivityStage.this.finish();
        }
	}

    private void showFramesViewer() {
        if (null != mProject) {
            // The canvas is saved first, so the viewer sees the frame as it is currently drawn.
            mCanvasHelper.saveCanvas();
            setActionsHidden(true);

            if (mPopups.isPopupShowing()) {
                mPopups.dismissPopup();
            }

            // Pass layer ids as arguments
            List<Layer> layers = mLayersManager.getVisibleLayers();
            // Visible layers are passed as parallel arrays: index i holds layer id layerIds[i]
            // with opacity layerAlphas[i].
            int count = layers.size();
            int[] layerIds = new int[count];
            float[] layerAlphas = new float[count];

            for (int i = 0; i < count; ++i) {
                Layer layer = layers.get(i);
                layerIds[i] = layer.id;
                layerAlphas[i] = layer.opacity;
            }

            FramesViewerFragment f = FramesViewerFragment.newInstance(
                    mProject.id,
                    mCanvasHelper.getFrameNumber(),
                    mProject.getAspectRatio(),
                    layerIds,
                    layerAlphas);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, f, null);
            // Added to the back stack, so onFrameSelected can remove it with popBackStack and a
            // back press can close it.
            ft.addToBackStack(null);
            ft.commit();
            Map<String, String> data = new HashMap<String, String>();
            data.put(AnalyticsEvents.SOURCE_KEY, AnalyticsEvents.SOURCE_STAGE);
            String event = AnalyticsEvents.FRAMES_VIEWER;
		} else {
            Log.e(TAG, "showFramesViewer() -> Null project instance!");
            Toast.makeText(this, "Something went wrong! :/ Null project instance!", Toast.LENGTH_SHORT).show();
            ActivityStage.this.finish();
        }
	}

	/**
	 * The chosen list index is stored as the add-frame behaviour that appendFrame reads. Value 1
	 * adds a new frame, 2 pastes the clipboard, and any other value uses mode 0.
	 */
	private void showAddFrameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_add_frame_default_action);
        builder.setSingleChoiceItems(R.array.dialog_choices_add_frame_behavior,
                AppSession.getAddFrameBehavior(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSession.setAddFrameBehavior(which);

                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void showFrameMenu(final long id, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(R.array.dialog_choices_stage_timeline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Menu index 0 inserts a frame before the pressed one, 1 inserts after it, and 2
                // asks for confirmation before removing it.
                switch (which) {
                    case 0:
                        insertFrame(position);
                        break;
                    case 1:
                        insertFrame(position + 1);
                        break;
                    case 2:
                        showRemoveFrameDialog(id, position);
                        break;
                }
            }
        });

        builder.show();
    }

    private void showRemoveFrameDialog(final long frameId, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_warn_remove_frame));
        builder.setNegativeButton(R.string.dialog_action_cancel, null);
        builder.setPositiveButton(R.string.dialog_action_remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeFrame(frameId, position);
            }
        });
        builder.show();
    }

    private void showOnionSettings() {
        // Uses REQ_EDIT_FRAMES, so a RESULT_OK return refreshes the onion frames through
        // refreshFrames.
        startActivityForResult(new Intent(this, ActivityOnionSettings.class), REQ_EDIT_FRAMES);
        String event = AnalyticsEvents.ONION_SETTINGS;
    }

    private void toggleLayers() {
        // Auto save canvas before toggling the layers popup
        mCanvasHelper.saveCanvas();
        // The layers panel is the tool settings popup, and each press toggles it.
        if (!mPopups.isToolSettingsPanelShowing()) {
            mPopups.showToolSettingsPanel(mLayerButton, 2);
        } else {
            mPopups.dismissPopup();
        }
    }

    private void toggleRulerPanel() {
        // Opening the shape panel also turns the ruler overlay on if it is off. A second long
        // press only closes the panel and leaves the ruler on.
        if (!mPopups.isShapePanelShowing()) {
            DrawTool pen = (DrawTool) mCanvasHelper.getToolManager().getTool(9);
            if (!pen.isOverlayEnabled()) {
                pen.setOverlayEnabled(true);
                mRulerButton.setSelected(true);
            }
            mPopups.showShapePanel(mRulerButton, 1);
        }
        else {
            mPopups.dismissPopup();
        }
    }

	PopupManager.PopupHost mPopupHost = new PopupManager.PopupHost() {
		@Override
		public void onColorChanged(int color) {
			mColorPickerCurrentColor.setBackgroundColor(color);
		}

        @Override
        public boolean canShowPopups() {
            // Every popup request passes through here. When purchases are disabled, an upgrade
            // prompt appears and the popup is refused.
            if (AppState.isPurchasesEnabled()) {
                return true;
            } else {
                showUpgradePrompt();
            }
            return false;
        }

        @Override
        public void confirmLayerRemoval(final ToolSettingsPopup.ConfirmCallback callback) {
            // Show alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStage.this);
            builder.setMessage(R.string.dialog_warn_remove_layer);
            builder.setPositiveButton(R.string.dialog_action_remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onConfirm();
                }
            });
            builder.setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onCancel();
                }
            });
            // The cancel listener covers dismissal by back press or by a touch outside, so the
            // callback hears onCancel whenever removal is not confirmed.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.onCancel();
                }
            });
            builder.create().show();
        }
	};

    public void copySelection() {
        Bundle extras = new Bundle();
        // copyContent fills extras with the copy details read below. A null snapshot means nothing
        // was copied, and the clipboard keeps its old content.
        Snapshot copy = mCanvasView.copyContent(extras);

        if (null != copy) {
            Clipboard.setSnapshot(copy);
        } else {
            Toast.makeText(getBaseContext(), R.string.toast_error_copy_failed, Toast.LENGTH_LONG).show();
        }

        Map<String, String> data = new HashMap<String, String>();
        data.put(AnalyticsEvents.SOURCE_KEY, extras.getString("copy_from", ""));
        data.put(AnalyticsEvents.ERROR_KEY, ""+extras.getInt("error"));
        String event = AnalyticsEvents.COPY;
    }

    public void pasteSelection() {
        Snapshot snapshot = Clipboard.getSnapshot();
        int error;
        if (null != snapshot) {
            // Paste snapshot
            error = mCanvasView.paste(snapshot);
            // paste returns an error code. -227 shows a can't-paste-here toast, -218 a
            // paste-failed toast, and other codes show nothing. The empty-clipboard branch records
            // -228 in the same error field.
            if (-227 == error) {
                // Warn no space...
                Toast.makeText(getBaseContext(), "Can't paste here!", Toast.LENGTH_SHORT).show();
            } else if (-218 == error) {
                Toast.makeText(getBaseContext(), R.string.toast_error_paste_failed, Toast.LENGTH_LONG).show();
            }
            // Release snapshot
            snapshot.release();
        } else {
            // Warn empty clipboard
            error = -228;
            Toast.makeText(getBaseContext(), R.string.toast_error_clipboard_empty, Toast.LENGTH_LONG).show();
        }


        Map<String, String> data = new HashMap<String, String>();
        data.put(AnalyticsEvents.ERROR_KEY, ""+error);
        String event = AnalyticsEvents.PASTE;
    }

    public void showUpgradePrompt() {
        DialogHelper.showUpgradeDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting the dialog calls promptUpgrade.
                promptUpgrade();
            }
        });
	}

	/**
	 * Refresh all frames bitmaps
	 */
	private void refreshFrames() {
        // Rebuilds the onion frames around the current frame with notification, unlike
        // setActiveFrame, which rebuilds them without it.
        updateFrameWindow(mCanvasHelper.getFrameNumber(), true);
	}

	private void updateLayerNumber(int number) {
        // Converts the zero-based layer number to one-based for display, so layer 0 shows 1.
        if (null != mLayerNumText) mLayerNumText.setText(""+(number+1));
    }

    private LayersManager.OnLayersManagerListener mLayersListener =
			new LayersManager.OnLayersManagerListener() {

        @Override
        public void onPreLayerChanges(LayersManager manager) {
        }

        @Override
        public void onPostLayerChanges(LayersManager manager, int change) {
            // change is a bit set. Any of the low four bits refreshes the thumbnail layers, and
            // 0x10 updates the layer label. The 0x200 bit suppresses the layer save that otherwise
            // follows every change.
            if (0 < (0xf & change)) {
                mFramesAdapter.setLayers(manager.getVisibleLayers());
            }
            if (0 < (0x10 & change)) {
                updateLayerNumber(manager.getActiveLayerNumber());
            }
            // Auto save layers state
            if (0 == (0x200 & change)) {
                mAutoSave.scheduleLayersSave();
            }
        }

        @Override
        public void onLayerChanged(LayersManager manager, int layerId, int change) {
            // A per-layer change refreshes the thumbnails only when bit 0x40 is set, but it always
            // schedules a save.
            if (0 != (0x40 & change)) {
                mFramesAdapter.setLayers(manager.getVisibleLayers());
            }
            // Auto save layers state
            mAutoSave.scheduleLayersSave();
        }
	};

	private ToolManager.ToolListener mToolListener = new ToolManager.ToolListener() {


		@Override
		public void onToolStateChanged(Tool tool, boolean locked) {
			// The blocking dialog is created on first use and reused after that. onDestroy
			// dismisses it.
			if (null == mProgressDialog) {
				mProgressDialog = new ProgressDialog(ActivityStage.this);
				mProgressDialog.setCancelable(false);
			}

			if (locked) {
				mProgressDialog.show();
			} else {
				mProgressDialog.hide();
			}
		}

		@Override
		public void onToolActivated(Tool tool) {
			// Set all tool buttons to deselected...
			mFillButton.setSelected(false);
            mLassoButton.setSelected(false);
			mTextButton.setSelected(false);
            mRulerButton.setSelected(false);
            mEraserButton.setSelected(false);

            mPenButton.setSelected(false);
            // The ruler starts disabled and is re-enabled only for tool 9, because the ruler is an
            // overlay of that tool.
            mRulerButton.setEnabled(false);

            setColorPickerEnabled(true);

            if (null != tool) {
				int id = tool.getToolId();
				switch (id) {
					case 5:
						mFillButton.setSelected(true);
						break;
					case 7:
						mLassoButton.setSelected(true);
                        setColorPickerEnabled(false);
						break;
					case 10:
						mTextButton.setSelected(true);
						break;
                    case 9:
                        // In inverted mode the eraser button lights up and the colour picker is
                        // disabled. Otherwise the pen button lights up.
                        DrawTool pen = (DrawTool)tool;
                        if (pen.isInverted()) {
                            mEraserButton.setSelected(true);
                            setColorPickerEnabled(false);
                        } else {
                            mPenButton.setSelected(true);
                        }
                        mRulerButton.setEnabled(true);
                        mRulerButton.setSelected(pen.isOverlayEnabled());
                        break;
                	// Tool 8, which onKeyDown casts to TransformTool, only disables the colour
                	// picker.
                	case 8:
                        setColorPickerEnabled(false);
						break;
				}
			}
		}

		// Asks for text to place at the canvas point (x, y), prefilled with value.
		@Override
		public void onInputEvent(String value, final float x, final float y) {

			Resources resources = getResources();
			// Show insert text dialog
			LayoutInflater inflater = getLayoutInflater();
			View dialogInsertText = inflater.inflate(R.layout.popup_insert_text, null);
			final EditText inputText = (EditText) dialogInsertText.findViewById(R.id.text);
			inputText.setText(value);

			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStage.this);

			builder.setTitle(resources.getString(R.string.popup_insert_text_title));
			builder.setView(dialogInsertText);
			builder.setPositiveButton(resources.getString(R.string.popup_insert_text_accept), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The blank check uses a trimmed copy, but the text inserted is the field
					// content exactly as typed.
					String string = inputText.getText().toString().trim();
					if (!StringUtils.isBlank(string)) {
						mCanvasView.insertText(inputText.getText().toString(), x, y);
					} else {
						Toast.makeText(ActivityStage.this,
								R.string.tool_text_failed_to_insert,
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			builder.setNegativeButton(resources.getString(R.string.popup_insert_text_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			builder.create().show();
		}
	};

	private Clipboard.ChangeListener mClipboardListener = new Clipboard.ChangeListener() {
		@Override
		public void onChanged() {
			// Emptiness is read when the change is reported, and the button update is posted to
			// the UI thread.
			final boolean empty = Clipboard.isEmpty();
			mPasteButton.post(new Runnable() {
				@Override
				public void run() {
					mPasteButton.setEnabled(!empty);
				}
			});
		}
	};

	public CanvasHelper.CanvasHelperListener mHelperListener =
													new CanvasHelper.CanvasHelperListener() {
		@Override
		public void onPreviewStopped() {
			// Once the preview stops, the info label switches back from the frame rate to the
			// current frame index.
			mPlayButton.setSelected(false);
			updateFrameLabel(mCanvasHelper.getFrameNumber());
		}

		@Override
		public void onPreviewFrame(long frameId, long fps) {
			// During the preview the info label shows the frame rate, so 8 gives 08FPS.
			if (null != mInfo) {
				mInfo.setText(String.format("%02dFPS", fps));
			}
		}

		@Override
		public void onSaveResult(int result, int position, long frameId) {
			// A successful save that reports a position, as after appendFrame calls addFrame,
			// restarts LOADER_FRAME_ADDED so the timeline picks up the new frame.
			if (0 == result) {
                onFrameAdded(position);
			}
		}

		@Override
		public void onPreviewStarting() {
			mPlayButton.setSelected(true);
			if (null != mProject) {
				if (null != mInfo) {
					mInfo.setText(String.format("%02dFPS", mProject.fps));
				}
			} else {
                Log.e(TAG, "OnMoviePreviewInfo.onStart() -> Null project instance!");
                Toast.makeText(ActivityStage.this, "Something went wrong! :/ Null project instance!", Toast.LENGTH_SHORT).show();
                ActivityStage.this.finish();
            }
		}

		@Override
		public void onFrameLayerUpdated(int frameNumber, long frameId, long layerId) {
			Log.i(TAG, "onFrameLayerSaved() -> frameNumber="+frameNumber + " frameId=" + frameId + " layerId=" + layerId);
            // Keeps the adapter's id for that frame number in step after a layer is saved.
            mFramesAdapter.updateFrameId(frameNumber, frameId);
		}
	};

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onFramesLoaded(loader, data);
    }

    public void initLoader(int type) {
        // Uses restartLoader rather than initLoader, so each call discards the previous loader
        // with this id and queries again.
        getSupportLoaderManager().restartLoader(type, null, this);
    }

    /**
     * Puts the target frame into the args, which onFramesLoaded reads back from the loader.
     */
    public void loadFrame(int id, int position) {
        Bundle extra = new Bundle();
        extra.putInt("frame_number", position);
        getSupportLoaderManager().restartLoader(id, extra, this);
    }

    public void onFrameAdded(int position) {
        Bundle extra = new Bundle();
        extra.putInt("addedFramePosition", position);
        getSupportLoaderManager().restartLoader(LOADER_FRAME_ADDED, extra, this);
    }

    public void onFrameRemoved(int position) {
        Bundle extra = new Bundle();
        extra.putInt("removedFramePosition", position);
        getSupportLoaderManager().restartLoader(LOADER_FRAME_REMOVED, extra, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every loader queries _id and frameNumber for the current project, or -1 when no project
        // is loaded. The args carry the position that onFramesLoaded needs.
        return new FramesCursorLoader(
                ActivityStage.this,
                "_id,frameNumber",
                mProject == null ? -1 : mProject.id,
                args);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when a loader is reset.
        mFramesAdapter.swapCursor(null, true);
    }

    /**
     * Applies a new frames cursor and repositions the timeline according to the loader id.
     * TIMELINE selects a first frame, FRAME_POSITION only scrolls, and FRAME_SELECTED scrolls and
     * loads. FRAME_ADDED and FRAME_REMOVED keep the user on a sensible frame after the list
     * shifts.
     */
    public void onFramesLoaded(Loader<Cursor> loader, Cursor cursor) {

        final int loaderId = loader.getId();
        final FramesCursorLoader cursorLoader = (FramesCursorLoader) loader;

        final int oldFrameCount = mFrameCount;

        int position;
        Bundle extras;
        // A null cursor leaves an empty timeline with a frame count of 0.
        if (null == cursor) {
            Log.e(TAG, "onLoadFinished() -> Have no data must Got null cursor? What!?");
            mFramesAdapter.swapCursor(cursor, true);
            mFrameCount = 0;
        } else {
            // Store frame count
            mFrameCount = cursor.getCount();
            switch (loaderId) {
                case LOADER_TIMELINE:
                    mFramesAdapter.swapCursor(cursor, true);
                    if (!mCoachMarksShown && AppPrefs.shouldShowCoachMark(102)) {
                        // Show the coach marks once the timeline has finished loading.
                        final int activeFrame = Math.max(0, mFramesAdapter.getItemCount() - 2);
                        // For the tour, the timeline moves to the last frame so the add-frame item
                        // after it is on screen. With 10 frames the item count is 11, so the
                        // active frame is 9.
                        mTimelineLayoutManager.scrollToPosition(activeFrame);
                        selectFrame(activeFrame);

                        // The tour starts 350 ms later, when the item at activeFrame + 1 is looked
                        // up. If no view is found there, the tour runs without the add-frame
                        // rectangle.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HashMap<String, Rect> rects = new HashMap<String, Rect>();
                                View view = mTimelineLayoutManager.findViewByPosition(activeFrame + 1);
                                if (null != view) {
                                    rects.put("add_frame", ActivityCoachMarks.getScreenRect(view));
                                }

                                showCoachMarks(rects);
                            }
                        }, 350L);

                        mCoachMarksShown = true;
                    } else {
                        // Normally scroll to position zero.
                        mTimelineLayoutManager.scrollToPosition(0);
                        selectFrame(0);
                    }
                    break;
                case LOADER_FRAME_POSITION:
                    mFramesAdapter.swapCursor(cursor, true);
                    // Scroll to position passed by extra args
                    extras = cursorLoader.getArgs();
                    position = 0;
                    if (null != extras) {
                        // The requested frame is clamped to the cursor: 12 with 10 frames scrolls
                        // to 9, and -3 scrolls to 0.
                        position = Math.min(Math.max(extras.getInt("frame_number"), 0), mFrameCount - 1);
                    }
                    mTimelineLayoutManager.scrollToPosition(position);
                    break;
                case LOADER_FRAME_SELECTED:
                    mFramesAdapter.swapCursor(cursor, true);
                    // Scroll to position passed by extra args
                    extras = cursorLoader.getArgs();
                    position = 0;
                    if (null != extras) {
                        position = Math.min(Math.max(extras.getInt("frame_number"), 0), mFrameCount - 1);
                    }
                    mTimelineLayoutManager.scrollToPosition(position);
                    selectFrame(position);
                    break;
                case LOADER_FRAME_ADDED:
                    // Get extras
                    position = cursorLoader.getArgs().getInt("addedFramePosition", 0);
                    // Store current frame position
                    int activeFrame = mTimelineLayoutManager.getCurrentPosition();
                    // Swap cursor when add frame loader finishes
                    mFramesAdapter.swapCursor(cursor, false);

                    // swapCursor is called with false here, and a full notifyDataSetChanged
                    // follows.
                    mFramesAdapter.notifyDataSetChanged();

                    // Scroll to new position
                    mTimelineLayoutManager.scrollToPosition(position);
                    // When the new frame takes the active position, that position is loaded again.
                    // For example, inserting at 3 while frame 3 is active shows the new frame at
                    // 3.
                    if (position == activeFrame) {
                        selectFrame(activeFrame);
                    }
                    break;
                case LOADER_FRAME_REMOVED:
                    // Get extras
                    position = cursorLoader.getArgs().getInt("removedFramePosition", 0);
                    // Store current frame position
                    activeFrame = mTimelineLayoutManager.getCurrentPosition();
                    mFramesAdapter.swapCursor(cursor, false);

                    mFramesAdapter.notifyDataSetChanged();
                    // Removing a frame before the active one shifts it down by one, so scrolling
                    // to activeFrame - 1 stays on the same frame: with frame 4 active, removing
                    // frame 2 goes to 3. Removing the active frame reloads whichever frame now
                    // holds that index. Removing a frame after it needs no move.
                    if (position < activeFrame) {
                        // Scroll to current active frame - 1
                        mTimelineLayoutManager.scrollToPosition((activeFrame - 1));
                    } else if (position == activeFrame) {
                        // User removed selected frame...
                        selectFrame(activeFrame);
                    }
                    break;
                default:
                    mFramesAdapter.swapCursor(cursor, true);
                    break;
            }
        }
    }

	@Override
	public FramesManager getFramesManager() {
		return mFramesManager;
	}

	@Override
	public void onFrameSelected(int frameNumber, boolean needsRefresh) {
        // needsRefresh reloads the frames cursor through LOADER_FRAME_SELECTED. A negative frame
        // means the current one, clamped to the last frame: frame 9 after the count dropped to 7
        // becomes 6.
        if (needsRefresh) {
            // Reload current frame...
            if (0 > frameNumber) {
                frameNumber = mCanvasHelper.getFrameNumber();
                if (frameNumber >= mFrameCount) {
                    frameNumber = mFrameCount - 1;
                }
            }
            loadFrame(LOADER_FRAME_SELECTED, frameNumber);
        } else if (0 <= frameNumber) {
            // Without a refresh, a non-negative frame is scrolled to and loaded at once, and a
            // negative one does nothing.
            mTimelineLayoutManager.scrollToPosition(frameNumber);
            selectFrame(frameNumber);
        }

        // Remove frames viewer from back stack
        getSupportFragmentManager().popBackStack();
        // Show action bar
        setActionsHidden(false);
	}

    public void updateFrameLabel(long index) {
        if (null != mInfo) {
			// Shows the one-based index and the frame count, both padded to two digits. Index 4 of
			// 12 frames gives 05-12.
			mInfo.setText(String.format("%02d-%02d", index + 1, mFrameCount));
        }
    }

    /**
     * Collects the onion-skin frame ids around frameNumber and passes them, with the alphas from
     * AppSession, to the canvas helper.
     */
    private void updateFrameWindow(int frameNumber, boolean notifyChanges) {
        int i;
        int offset;
        FramesAdapter adapter = mFramesAdapter;

        // Number of past and future frames...
        final int onionBefore = AppSession.getOnionFramesBefore();
        final int onionAfter = AppSession.getOnionFramesAfter();
        final int onionStep = AppSession.getOnionStep();

        // Number of earlier frames: the frames reachable at this step, frameNumber / onionStep,
        // capped at onionBefore * onionStep, or at 1 when onionBefore is 1. At frame 5 with step 1
        // and 2 before, the count is min(5, 2) = 2. At frame 0 it is 0.
        int framesBefore = Math.max(0, Math.min(frameNumber / onionStep, onionBefore == 1 ? 1 : (onionBefore * onionStep)));
        // The same calculation for later frames, based on the frames after this one. With 10
        // frames, at frame 5 with step 1 and 1 after, the count is min(4, 1) = 1.
        int framesAfter = Math.max(0, Math.min((mFrameCount - frameNumber - 1) / onionStep, onionAfter == 1 ? 1 : (onionAfter * onionStep)));

        // Old frames
        long[] oldFrameIds = null;
        if (0 < framesBefore) {
            // Collect old frame ids
            oldFrameIds = new long[framesBefore];
            for (i = 1; i <= framesBefore; ++i) {
                offset = frameNumber - (i * onionStep);
                // Filled from the end so the array runs oldest first. At frame 5 with step 1 and a
                // count of 2, frame 3 goes to index 0 and frame 4 to index 1.
                oldFrameIds[framesBefore - i] = adapter.getItemId(offset);
            }
        }
        long[] newFrameIds = null;
        if (0 < framesAfter) {
            // Collect following frame ids
            newFrameIds = new long[framesAfter];
            for (i = 1; i <= framesAfter; ++i) {
                offset = frameNumber + (i * onionStep);
                // Later frames run nearest first. At frame 5 with step 2 and a count of 2, the ids
                // are those of frames 7 and 9.
                newFrameIds[i  - 1] = adapter.getItemId(offset);
            }
        }
        float[] alphasBefore = AppSession.getOnionAlphasBefore();
        float[] alphasAfter = AppSession.getOnionAlphasAfter();
        mCanvasHelper.setOnionFrames(
                oldFrameIds, alphasBefore,
                newFrameIds, alphasAfter,
                notifyChanges);
    }

	private void selectFrame(int frameNumber) {
		// The timeline position maps to a frame id through the adapter's cursor.
		long id = mFramesAdapter.getItemId(frameNumber);
		setActiveFrame(frameNumber, id);
	}

    private void setActiveFrame(int frameNumber, long frameId) {
        // Frame requests that arrive before onSurfaceReady are dropped, not queued.
        if (mCanvasReady) {
            // The onion window is updated without notification before the canvas loads the frame.
            updateFrameWindow(frameNumber, false);

            mCanvasHelper.loadCanvas(frameId, frameNumber);
            // The popups receive the same frame id that the canvas loads.
            mPopups.setActiveFrame(frameId);

            updateFrameLabel(frameNumber);
        }
    }

	public void startMoviePreview() {
		// Any open popup is closed before the preview runs at the project's frame rate.
		if (mPopups.isPopupShowing()) {
			mPopups.dismissPopup();
		}
        if (null != mProject) {
            mCanvasHelper.startPreview(mProject.fps);
        } else {
            Log.e(TAG, "startMoviePreview() -> Null project instance!");
            Toast.makeText(this, "Something went wrong! :/ Null project instance!", Toast.LENGTH_SHORT).show();
            ActivityStage.this.finish();
        }
	}

	public void stopMoviePreview() {
		mCanvasHelper.stopPreview();
	}

	public void showFrame(long frameId) {
		mCanvasHelper.showFrame(frameId);
	}

    public void appendFrame() {
        // Add frame behavior: 1 = new frame, 2 = paste clipboard
        int type = AppSession.getAddFrameBehavior();
        // The new frame goes after the last one. With 10 frames, frame 9's id is passed and the
        // onion window is built for position 10. Behaviour 2 with an empty clipboard falls back to
        // mode 0, and the result arrives through onSaveResult.
        int frameNumber = mFrameCount - 1;
        long frameId = mFramesAdapter.getItemId(frameNumber);
        int mode = 0;
        if (1 == type) {
            mode = 1;
        } else if (2 == type) {
            if (!Clipboard.isEmpty()) {
                mode = 2;
            }
        }

        updateFrameWindow(frameNumber + 1, false);
        mCanvasHelper.addFrame(frameNumber, frameId, mode);
    }

	/**
	 * Inserts through FrameOperationTask. On success, LOADER_FRAME_ADDED restarts with the insert
	 * position; on failure, only a toast appears.
	 */
	private void insertFrame(final int position) {
		FrameOperationTask.ResultListener resultListener = new FrameOperationTask.ResultListener() {
			@Override
			public void onResult(int result, FrameOperationTask.FrameTask data) {
				if (0 == result) {
                    onFrameAdded(position);
				} else {
					Toast.makeText(getBaseContext(),
							R.string.toast_error_inserting_new_frame, Toast.LENGTH_SHORT).show();
				}
			}
		};

		FrameOperationTask operation = new FrameOperationTask(this, resultListener, false);
		operation.insertFrame(mProject.id, position);
	}

	/**
	 * Removes one frame, keyed by its position in a one-entry SparseArray. On success,
	 * LOADER_FRAME_REMOVED restarts so onFramesLoaded can keep the active frame.
	 */
	private void removeFrame(long frameId, final int position) {
        FrameOperationTask.ResultListener resultListener = new FrameOperationTask.ResultListener() {
            @Override
            public void onResult(int result, FrameOperationTask.FrameTask data) {
                if (0 == result) {
                    onFrameRemoved(position);
                } else {
                    Toast.makeText(getBaseContext(),
							R.string.toast_error_removing_frame, Toast.LENGTH_SHORT).show();
                }
            }
        };

        FrameOperationTask operation = new FrameOperationTask(this, resultListener, false);
        SparseArray<Long> frames = new SparseArray<Long>(1);
        frames.append(position, frameId);
        operation.removeFrames(mProject.id, frames, true);
	}

	private void scrollToNextFrame() {
		int next = mCanvasHelper.getFrameNumber() + 1;
		// The bound leaves out the trailing add-frame item. With 10 frames the count is 11, so
		// from frame 9 the next index is 10 and nothing scrolls.
		if (next < mFramesAdapter.getItemCount() - 1) {
			mTimelineLayoutManager.scrollToPosition(next);
		}
	}

	private void scrollToPreviousFrame() {
		int previous = mCanvasHelper.getFrameNumber() - 1;
		// Stops at frame 0.
		if (0 <= previous) {
            mTimelineLayoutManager.scrollToPosition(previous);
        }
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While a preview plays, any touch anywhere stops it and is consumed, so the touch never
        // reaches the canvas or the buttons.
        if (mCanvasHelper.isPreviewing()) {
            stopMoviePreview();
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }
}
