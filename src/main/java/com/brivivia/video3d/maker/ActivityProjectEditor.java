/*
 * Runs a dialog-style screen that creates a new project or edits an existing one's name, frame
 * rate and background. onCreate picks add or edit mode from the intent action. Edit mode reads the
 * stored project on a background AsyncTask and then fills the views. Every edit goes through the
 * ProjectData setters, which record which fields changed. Saving runs SaveProjectTask off the main
 * thread: it writes the project through ProjectsManager, redraws the thumbnail when the background
 * changed, and finishes the activity with a result code built from the change bits. A second panel
 * offers a colour wheel with loaded presets, and an imported image passes through a picker and
 * then ActivityImageEditor before it becomes the background.
 */
package com.brivivia.video3d.maker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivia.video3d.maker.app.AnalyticsEvents;
import com.brivivia.video3d.maker.prefs.AppPrefs;
import com.brivivia.video3d.maker.canvas.CanvasSettings;
import com.brivivia.video3d.maker.canvas.presets.Preset;
import com.brivivia.video3d.maker.canvas.presets.PresetLoadTask;
import com.brivivia.video3d.maker.graphics.TextureDrawable;
import com.brivivia.video3d.maker.projects.FileStorage;
import com.brivivia.video3d.maker.projects.PresetStorage;
import com.brivivia.video3d.maker.projects.ProjectsManager;
import com.brivivia.video3d.maker.projects.db.model.ProjectInfo;
import com.brivivia.video3d.maker.util.FontLoader;
import com.brivivia.video3d.maker.util.StringUtils;
import com.brivivia.video3d.maker.widget.ColorWheelView;
import com.brivivia.video3d.maker.widget.DialogActionBar;
import com.brivivia.video3d.maker.widget.adapter.BackgroundListAdapter;
import com.brivivia.video3d.maker.widget.adapter.ColorPresetAdapter;
import com.brivivia.video3d.maker.widget.adapter.FpsSpinnerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every edit lands in mProjectData. panelMode decides whether back and the action bar act on the
 * colour picker or on the whole editor.
 */
public class ActivityProjectEditor extends BaseFragmentActivity {
    private static final String TAG = "ActivityProjectEditor";
    /**
     * Package-private so other classes in the package can build the add intent; onCreate compares
     * the intent action against it and against ACTION_EDIT_PROJECT, and finishes on any other
     * action.
     */
    static final String ACTION_ADD_PROJECT =
            "com.vblast.flipbook.ACTION_ADD_PROJECT";
    private static final String ACTION_EDIT_PROJECT =
            "com.vblast.flipbook.ACTION_EDIT_PROJECT";
    /**
     * editProjectIntent puts only the id, so for its intents the name, fps and canvas extras fall
     * back to null, DEFAULT_FPS and 0 until LoadProjectTask fills the data in.
     */
    private static final String EXTRA_PROJECT_ID = "project_id";
    private static final String EXTRA_PROJECT_NAME = "project_name";
    private static final String EXTRA_PROJECT_FPS = "project_fps";
    private static final String EXTRA_CANVAS_WIDTH = "canvas_width";
    private static final String EXTRA_CANVAS_HEIGHT = "canvas_height";

    /**
     * Spinner positions map to fps as position + 1, so 12 fps is shown at position 11.
     */
    private static final int DEFAULT_FPS = 12;

    /**
     * Tags kept in backgroundType and bgType. A preset value is a name loaded from the
     * "bg_presets" storage, a color value is a decimal ARGB int string, and an import value is a
     * file URI string.
     */
    public static final String BG_TYPE_PRESET = "preset";
    public static final String BG_TYPE_COLOR = "color";
    private static final String BG_TYPE_IMPORT = "import";

    /**
     * The pick request's result starts the image editor, whose result returns under the edit
     * request; both arrive in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_EDIT_IMAGE = 2;
    private static final int COACH_MARKS_ID = 101;

    /**
     * One bit per editable field. ProjectData.changeFlags collects them and SaveProjectTask copies
     * the set bits into the activity result code, so a changed name and background give 1 | 4 = 5.
     */
    private static final int REQUEST_RESULT_NAME = 1 << 0;
    private static final int REQUEST_RESULT_FPS = 1 << 1;
    private static final int REQUEST_RESULT_BACKGROUND = 1 << 2;

    private static final int PANEL_MAIN = 0;
    private static final int PANEL_COLOR_PICKER = 1;

    private ProjectData mProjectData;
    private AppCompatSpinner fpsSpinner;
    private RecyclerView backgroundList;
    private BackgroundListAdapter backgroundAdapter;
    private TextView titleView;
    private DialogActionBar actionBar;
    private EditText nameEdit;
    private ImageButton clearTextButton;
    private View colorPicker;
    private ColorWheelView colorWheel;
    private RecyclerView colorPresetsList;
    /**
     * Created with the activity, so its posted runnables run on the main thread, where views may
     * be touched.
     */
    private Handler handler = new Handler();
    private Button actionButton;
    private int panelMode;
    private View rootView;
    /**
     * Non-null only while a load is running or after onStop cancelled it; onPostExecute sets it
     * back to null, so onStart restarts only an unfinished load.
     */
    private LoadProjectTask loadTask;
    private PresetLoadTask presetsTask;

    /**
     * Builds the intent for edit mode. The id must be positive, or onCreate shows an error toast
     * and finishes.
     */
    public static Intent editProjectIntent(Context context, long projectId) {
        Intent intent = new Intent(context, ActivityProjectEditor.class);
        intent.setAction(ACTION_EDIT_PROJECT);
        intent.putExtra(EXTRA_PROJECT_ID, projectId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_editor);

        // Must run first: the adapter, spinner and name field it creates are used by the project
        // setup below.
        initViews();

        // Starts with null fields and no change bits, so the setters below flag everything that
        // differs from that empty state.
        ProjectData projectData = new ProjectData();
        mProjectData = projectData;

        final Intent intent = getIntent();
        final String action = intent.getAction();
        if (ACTION_ADD_PROJECT.equals(action)) {
            final CanvasSettings canvasSettings = CanvasSettings.fromPreset(CanvasSettings.getDefaultPreset());
            // The default background is the adapter's first item; if the adapter has none, the
            // editor cannot start and closes.
            final BackgroundListAdapter.BackgroundItem firstPreset = backgroundAdapter.getItem(0);

            if (null == firstPreset) {
                Toast.makeText(this, "Error loading backgrounds!", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // setup project
            projectData.isNew = true;
            // An id of 0 marks a new project: showMainMode shows the create title and
            // SaveProjectTask creates instead of updating.
            projectData.id = 0;
            // The name is assigned directly, so it sets no name bit. setFps and setBackground do
            // set their bits, because 12 differs from 0 and the preset differs from the null saved
            // background.
            projectData.name = getString(R.string.dialog_project_default_name);
            projectData.setFps(DEFAULT_FPS);
            projectData.canvasWidth = canvasSettings.width;
            projectData.canvasHeight = canvasSettings.height;
            projectData.setBackground(firstPreset.value, firstPreset.type);

            // setup UI
            if (null != nameEdit) {
                // The text watcher calls setName with the same string, so no name bit is added.
                nameEdit.setText(projectData.name);
            }

            // For 12 fps this selects position 11. The spinner's callback then calls setFps(12),
            // which changes nothing.
            fpsSpinner.setSelection(projectData.fps - 1);
            backgroundAdapter.setActiveBackground(projectData.backgroundValue, projectData.backgroundType);
            backgroundList.scrollToPosition(backgroundAdapter.getActivePosition());

        } else if (ACTION_EDIT_PROJECT.equals(action)) {
            // get project id
            projectData.id = intent.getLongExtra(EXTRA_PROJECT_ID, 0);

            if (0 >= projectData.id) {
                Toast.makeText(this, R.string.toast_error_invalid_project_id,
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            projectData.name = intent.getStringExtra(EXTRA_PROJECT_NAME);
            // Assigned directly rather than through the setters, so these values count as the
            // unchanged state and set no bits.
            projectData.fps = intent.getIntExtra(EXTRA_PROJECT_FPS, DEFAULT_FPS);
            projectData.canvasWidth = intent.getIntExtra(EXTRA_CANVAS_WIDTH, 0);
            projectData.canvasHeight = intent.getIntExtra(EXTRA_CANVAS_HEIGHT, 0);

            // setup UI
            if (null != projectData.name && null != nameEdit) {
                nameEdit.setText(projectData.name);
            }

            // With no fps extra this shows DEFAULT_FPS at position 11; the loaded project later
            // replaces it.
            fpsSpinner.setSelection(projectData.fps - 1);

            // lets load
            loadTask = new LoadProjectTask();
            // The views are refreshed with the stored values in LoadProjectTask.onPostExecute.
            loadTask.start(projectData.id);
        } else {
            Toast.makeText(this, R.string.toast_warn_unsupported_action,
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // coach marks
        if (AppPrefs.shouldShowCoachMark(COACH_MARKS_ID)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCoachMarks();
                }
            }, 150);
        }

        // finish setup
        showMainMode();

        // start color presets loading
        presetsTask = new PresetLoadTask(presetsLoadedListener);
        presetsTask.load();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads that onStop cancelled start again.
        if (null != loadTask && loadTask.isCancelled()) {
            // A fresh task is built because an AsyncTask instance can be executed only once; the
            // id kept in mProjectData is reused.
            loadTask = new LoadProjectTask();
            loadTask.start(mProjectData.id);
        }
        if (null != presetsTask && presetsTask.isCancelled()) {
            presetsTask = new PresetLoadTask(presetsLoadedListener);
            presetsTask.load();
        }
    }

    @Override
    protected void onStop() {
        // cancel(true) on an AsyncTask stops onPostExecute from running. No editor UI is updated
        // after the activity has stopped. A load still running is kept, with its dialog dismissed,
        // for onStart to start again; a finished load has already cleared its field.
        if (null != loadTask) {
            loadTask.cancel(true);
            // progressDialog was set in onPreExecute, which runs on the main thread inside
            // execute, so it exists once start has returned.
            loadTask.progressDialog.dismiss();
        }

        if (null != presetsTask) {
            presetsTask.cancel(true);
        }

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (REQUEST_PICK_IMAGE == requestCode) {
            if ((RESULT_OK == resultCode) && (null != data)) {
                // Without a temp directory there is nowhere to write the edited image, so the user
                // gets a storage warning instead.
                final File tempDir = FileStorage.getTempDir(this);
                final File file = (null != tempDir) ? new File(tempDir, "temp_bg.png") : null;
                if (null != file) {
                    // The image editor writes to the fixed temp_bg.png and gets the canvas size so
                    // its crop matches the project's shape. It is started through the handler,
                    // after this callback has returned.
                    final Runnable launch = new Runnable() {
                        public void run() {
                            final Intent intent = ActivityImageEditor.newIntent(
                                    ActivityProjectEditor.this, data.getData(), true, Uri.fromFile(file),
                                    mProjectData.canvasWidth, mProjectData.canvasHeight);

                            startActivityForResult(intent, REQUEST_EDIT_IMAGE);
                        }
                    };

                    handler.post(launch);

                    String category = AnalyticsEvents.IMPORT_BACKGROUND;
                } else {
                    Toast.makeText(this, R.string.toast_warn_external_storage_unavailable,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }

        } else if (REQUEST_EDIT_IMAGE == requestCode) {
            if (RESULT_OK == resultCode) {
                final ProjectData projectData = mProjectData;

                // On RESULT_OK the editor's output URI must be present. Its string is the
                // background value, and its path is both the thumbnail source and the temp file
                // that discardTempBackground deletes.
                final Uri uri = data.getParcelableExtra(ActivityImageEditor.EXTRA_OUTPUT_URI);
                final Rect cropRect = data.getParcelableExtra(ActivityImageEditor.EXTRA_CROP_RECT);

                // Each import writes the same temp_bg.png URI. Clearing value and type first makes
                // setBackground treat even an identical URI as new, so the background bit is
                // worked out again.
                projectData.backgroundValue = null;
                projectData.backgroundType = null;
                projectData.setBackground(uri.toString(), BG_TYPE_IMPORT);
                projectData.cropRect = cropRect;
                projectData.importPath = uri.getPath();
                projectData.hasTempFile = true;
                projectData.tempFilePath = uri.getPath();

                // The import is added to the list as a custom item and selected. getActivePosition
                // can be negative, so the scroll is guarded.
                backgroundAdapter.setCustomBackground(projectData.backgroundValue, projectData.backgroundType, true);
                backgroundAdapter.setActiveBackground(projectData.backgroundValue, projectData.backgroundType);
                final int activePosition = backgroundAdapter.getActivePosition();
                if (0 <= activePosition) {
                    backgroundList.scrollToPosition(activePosition);
                }
            } else {
                mProjectData.tempFilePath = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In the colour panel, back only returns to the main panel without applying the wheel
        // colour; otherwise any imported temp file is deleted before leaving.
        if (PANEL_COLOR_PICKER == panelMode) {
            showMainMode();
        } else {
            discardTempBackground();
            super.onBackPressed();
        }
    }

    /**
     * Deletes the temp image left by an import and resets both fields, so a second call does
     * nothing. The boolean returned by delete is not checked.
     */
    private void discardTempBackground() {
        ProjectData projectData = mProjectData;
        if (projectData.hasTempFile) {
            if (null != projectData.tempFilePath) {
                final File temp = new File(projectData.tempFilePath);
                if (temp.exists()) {
                    temp.delete();
                }

                projectData.tempFilePath = null;
            }

            projectData.hasTempFile = false;
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.main);
        //noinspection deprecation
        rootView.setBackgroundDrawable(new TextureDrawable(
                getResources(), R.drawable.popup_texture_bg, 0));

        final DialogActionBar actionBar = (DialogActionBar) findViewById(R.id.dialogActionBar);
        // Navigation and action clicks from the action bar go to actionListener, which routes them
        // by panelMode.
        actionBar.setOnActionClick(actionListener);
        this.actionBar = actionBar;

        titleView = actionBar.getTitleTextView();
        colorPicker = findViewById(R.id.colorPicker);

        clearTextButton = (ImageButton) findViewById(R.id.btnClearText);
        clearTextButton.setOnClickListener(toolClickListener);

        fpsSpinner = (AppCompatSpinner) findViewById(R.id.fpsSpinner);
        fpsSpinner.setAdapter(new FpsSpinnerAdapter(this));
        fpsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // setFps flags only a real change, so the callback that setSelection fires with
                // the current value adds no bit.
                mProjectData.setFps(position + 1);  // fps = position + 1
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.btnBackgroundImport).setOnClickListener(toolClickListener);
        findViewById(R.id.btnBackgroundColor).setOnClickListener(toolClickListener);

        final RecyclerView backgroundList = (RecyclerView) findViewById(R.id.backgroundList);
        this.backgroundList = backgroundList;
        backgroundList.setHasFixedSize(true);
        backgroundList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));
        final BackgroundListAdapter backgroundAdapter = new BackgroundListAdapter(
                this, backgroundSelectListener);
        backgroundList.setAdapter(backgroundAdapter);
        this.backgroundAdapter = backgroundAdapter;

        final EditText nameEdit = (EditText) findViewById(R.id.projectName);
        // Stops the keyboard from opening its full-screen extracted text editor, so the name field
        // stays in place.
        nameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String name = s.toString();

                // Every keystroke reaches setName, which flags only a name that differs from the
                // current one. The clear button is enabled only while there is text.
                clearTextButton.setEnabled(name.length() > 0);
                mProjectData.setName(name);
            }
        });
        this.nameEdit = nameEdit;
        // When no typeface is returned, the field keeps its default font.
        final Typeface fontMplus = FontLoader.getTypeface(this, 6);
        if (null != fontMplus) {
            nameEdit.setTypeface(fontMplus);
        }

        // color picker panel
        colorWheel = (ColorWheelView) findViewById(R.id.colorWheel);
        // Only the layout manager is set here; the adapter arrives in presetsLoadedListener once
        // presets have loaded.
        colorPresetsList = (RecyclerView) findViewById(R.id.colorPresetsList);
        colorPresetsList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Resets the panel to main. The title and action texts come from the id: a positive id shows
     * edit and save, and 0 shows new and create.
     */
    private void showMainMode() {
        panelMode = PANEL_MAIN;

        // action bar
        if (null != actionBar) {
            actionBar.setNavigationImageResource(R.drawable.ic_close_red);
        }

        // title bar
        if (0 < mProjectData.id) {
            titleView.setText(R.string.dialog_project_edit_title);
            if (null != actionButton) {
                actionButton.setText(R.string.dialog_action_save);
            }

            if (null != actionBar) {
                actionBar.setActionText(R.string.dialog_action_save);
            }
        } else {
            titleView.setText(R.string.dialog_project_new_title);
            if (null != actionButton) {
                actionButton.setText(R.string.dialog_action_create);
            }

            if (null != actionBar) {
                actionBar.setActionText(R.string.dialog_action_create);
            }
        }

        // panel
        colorPicker.setVisibility(View.GONE);
    }

    /**
     * Switches to the colour panel: the navigation icon becomes a back arrow and the action
     * accepts the wheel colour in actionListener.
     */
    private void showColorPicker() {
        panelMode = PANEL_COLOR_PICKER;
        titleView.setText(R.string.dialog_project_color_picker_title);

        if (null != actionBar) {
            actionBar.setNavigationImageResource(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setActionText(R.string.dialog_action_accept);
        }

        colorPicker.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a chooser for any image type; the picked content URI comes back under
     * REQUEST_PICK_IMAGE.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(
                Intent.createChooser(intent, getString(R.string.dialog_title_select_image)),
                REQUEST_PICK_IMAGE);
    }

    private void saveProject() {
        final ProjectData projectData = mProjectData;

        // An empty or missing name becomes the default name, and setName sets the name bit only if
        // that differs from the current name.
        if (StringUtils.isEmpty(projectData.name)) {
            projectData.setName(getString(R.string.dialog_project_default_name));
        }

        // For example, opening an existing project and touching nothing leaves changeFlags 0,
        // isNew false and dirty false, so the editor closes as cancelled without a save.
        if (projectData.hasChanges()) {
            // save it
            new SaveProjectTask().start(this, projectData);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Leaves without calling setResult, so the caller gets the default RESULT_CANCELED; only the
     * temp import file is cleaned up.
     */
    private void closeEditor() {
        discardTempBackground();

        finish();
    }

    public void showCoachMarks() {
        // Screen rects of the save action, static background, import and colour buttons, keyed by
        // the names the coach marks activity receives.
        final HashMap<String, Rect> targets = new HashMap<>();
        final Rect saveRect = ActivityCoachMarks.getScreenRect(findViewById(R.id.action));
        final Rect presetsRect = ActivityCoachMarks.getScreenRect(findViewById(R.id.staticBackground));
        final Rect importRect = ActivityCoachMarks.getScreenRect(findViewById(R.id.btnBackgroundImport));
        final Rect colorsRect = ActivityCoachMarks.getScreenRect(findViewById(R.id.btnBackgroundColor));
        targets.put("save", saveRect);
        targets.put("bg_presets", presetsRect);
        targets.put("bg_import", importRect);
        targets.put("bg_colors", colorsRect);

        startActivity(ActivityCoachMarks.newIntent(this, COACH_MARKS_ID, targets));
    }

    private final View.OnClickListener toolClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // initViews wires the clear, import and colour buttons here; the cancel,
                    // accept and close ids are handled as well.
                    final int viewId = v.getId();
                    if (R.id.btnClearText == viewId) {
                        // Clearing runs the text watcher, which calls setName with an empty string
                        // and disables this button. The keyboard is then shown so the user can
                        // type a new name, and an empty name is replaced at save.
                        nameEdit.setText("");
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                INPUT_METHOD_SERVICE);
                        imm.showSoftInput(nameEdit, 0);

                    } else if (R.id.btnBackgroundColor == viewId) {
                        showColorPicker();

                    } else if (R.id.btnBackgroundImport == viewId) {
                        pickImage();

                    } else if (R.id.btnCancel == viewId) {
                        closeEditor();

                    } else if (R.id.btnAccept == viewId) {
                        saveProject();

                    } else if (R.id.close == viewId) {
                        closeEditor();
                    }
                }
            };

    private final DialogActionBar.DialogActionListener actionListener =
            new DialogActionBar.DialogActionListener() {
                @Override
                public void onNavigationClick() {
                    // Both bar buttons act per panel: in the colour panel they return or accept,
                    // and in the main panel they close or save.
                    if (PANEL_COLOR_PICKER == panelMode) {
                        showMainMode();
                    } else {
                        closeEditor();
                    }
                }

                @Override
                public void onActionClick() {
                    if (PANEL_COLOR_PICKER == panelMode) {
                        // The colour int is stored as a decimal string, which SaveProjectTask
                        // reads back with Integer.parseInt; opaque red 0xFFFF0000 is stored as
                        // "-65536".
                        mProjectData.setBackground(
                                "" + colorWheel.getActiveColor(), BG_TYPE_COLOR);
                        backgroundAdapter.setCustomBackground(
                                mProjectData.backgroundValue,
                                mProjectData.backgroundType,
                                false);
                        backgroundAdapter.setActiveBackground(
                                mProjectData.backgroundValue,
                                mProjectData.backgroundType);
                        final int activePosition = backgroundAdapter.getActivePosition();
                        if (0 <= activePosition) {
                            backgroundList.scrollToPosition(activePosition);
                        }

                        // The chosen colour is now the active background, and the editor returns
                        // to the main panel.
                        showMainMode();
                    } else {
                        saveProject();
                    }
                }
            };

    private final BackgroundListAdapter.OnBackgroundSelectedListener backgroundSelectListener =
            new BackgroundListAdapter.OnBackgroundSelectedListener() {
                @Override
                public void onBackgroundSelected(int position) {
                    // Picking the item that matches the saved background clears the background bit
                    // again in setBackground, so going back to the original counts as no change.
                    BackgroundListAdapter.BackgroundItem activePreset =
                            backgroundAdapter.getItem(position);

                    // set active background
                    backgroundAdapter.setActiveBackground(activePreset.value, activePreset.type);
                    mProjectData.setBackground(activePreset.value, activePreset.type);
                }
            };

    private final PresetLoadTask.PresetLoadListener presetsLoadedListener =
            new PresetLoadTask.PresetLoadListener() {
                @Override
                public void onPresetsLoaded(ArrayList<Preset> defaultColors,
                                            ArrayList<Preset> customColors,
                                            Preset highlightedColor) {
                    // Cleared first so onStart does not reload presets that have already arrived.
                    presetsTask = null;
                    // The adapter gets defaultColors through its constructor and customColors
                    // through setDefaultPresets.
                    final ColorPresetAdapter colorPresetAdapter = new ColorPresetAdapter(
                            defaultColors, colorPresetListener);
                    colorPresetAdapter.setDefaultPresets(customColors);
                    colorPresetsList.setAdapter(colorPresetAdapter);
                }
            };

    private final ColorPresetAdapter.ColorPresetListener colorPresetListener =
            new ColorPresetAdapter.ColorPresetListener() {
                @Override
                public boolean onPresetPressed(int position) {
                    return false;
                }

                // The wheel takes the first colour of the clicked preset.
                @Override
                public void onPresetClicked(int position) {
                    // The list's adapter is the one set in presetsLoadedListener. A preset with an
                    // empty colour list leaves the wheel unchanged.
                    final Preset preset = ((ColorPresetAdapter) colorPresetsList.getAdapter()).getItem(position);
                    if (!preset.colors.isEmpty()) {
                        colorWheel.setActiveColor(preset.colors.get(0));
                    }
                }

                @Override
                public boolean onPresetLongClicked(int position) {
                    return false;
                }
            };

    /**
     * Reads the stored project by id on a worker thread behind a modal progress dialog. It then
     * copies the project into mProjectData, refreshes the views and sets up the saved background;
     * a null project closes the editor.
     */
    private final class LoadProjectTask extends AsyncTask<Long, Void, ProjectInfo> {
        private ProgressDialog progressDialog;

        public void start(long projectId) {
            execute(projectId);
        }

        @Override
        protected void onPreExecute() {
            final ProgressDialog progressDialog = new ProgressDialog(ActivityProjectEditor.this);
            // Not cancelable, so the dialog stays until onPostExecute, or onStop, dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.dialog_progress_loading));
            progressDialog.show();
            this.progressDialog = progressDialog;
        }

        @Override
        protected ProjectInfo doInBackground(Long... params) {
            // The id passed to start.
            return ProjectsManager.getProject(params[0]);
        }

        @Override
        protected void onPostExecute(ProjectInfo project) {
            final ProjectData projectData = mProjectData;
            // Cleared before anything else so that onStart never restarts a load that has
            // finished.
            loadTask = null;

            // dismiss progress dialog
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "LoadProject", e);
            }

            if (null != project) {
                // copy the loaded project into the editor data
                projectData.copyFrom(project);

                // These calls run the text and spinner callbacks. setName and setFps flag only
                // values that differ from what projectData now holds.
                nameEdit.setText(projectData.name);
                fpsSpinner.setSelection(projectData.fps - 1);    // fps = position + 1

                // A non-preset stored background is shown as the project's saved background file,
                // typed as an import. Saved and current pairs are set equal, so setBackground
                // clears the background bit.
                if (!StringUtils.areEqual(projectData.bgType, BG_TYPE_PRESET)) {
                    final File file = FileStorage.getProjectBackgroundFile(getBaseContext(), projectData.id);
                    if (null != file) {
                        projectData.savedBackgroundValue = Uri.fromFile(file).toString();
                        projectData.savedBackgroundType = BG_TYPE_IMPORT;
                        projectData.setBackground(projectData.savedBackgroundValue, projectData.savedBackgroundType);
                        backgroundAdapter.setProjectBackground(
                                projectData.backgroundValue,
                                projectData.backgroundType);
                    } else {
                        Toast.makeText(getBaseContext(), R.string.toast_warn_external_storage_unavailable,
                                Toast.LENGTH_LONG).show();
                        // With no background file, the project slot in the list is cleared; the
                        // current background keeps its earlier value.
                        backgroundAdapter.setProjectBackground(null, null);
                    }
                } else {
                    // A preset background is used as stored. Since it now matches the saved pair,
                    // it counts as unchanged.
                    projectData.savedBackgroundValue = project.bgValue;
                    projectData.savedBackgroundType = project.bgType;
                    projectData.setBackground(projectData.savedBackgroundValue, projectData.savedBackgroundType);
                }

                // update active preset
                backgroundAdapter.setActiveBackground(projectData.backgroundValue, projectData.backgroundType);

                // scroll to the active preset
                backgroundList.scrollToPosition(backgroundAdapter.getActivePosition());
            } else {
                Toast.makeText(
                        ActivityProjectEditor.this,
                        R.string.toast_warn_unable_to_open_project,
                        Toast.LENGTH_SHORT).show();

                // The caller receives RESULT_CANCELED because the project could not be read.
                setResult(RESULT_CANCELED);
                finish();
            }

        }
    }

    /**
     * Static, so it keeps only the activity passed to start. It records the change bits, creates
     * or updates the project, redraws the thumbnail when the background changed, and then sets the
     * activity result and finishes it.
     */
    private static final class SaveProjectTask extends AsyncTask<Void, Void, Integer> {
        private ProjectData projectData;
        private Activity activity;
        private ProgressDialog progressDialog;
        private int resultCode;
        private boolean newProject;

        public void start(Activity activity, ProjectData projectData) {
            this.activity = activity;
            this.projectData = projectData;
            execute();
        }

        @Override
        protected void onPreExecute() {
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getString(R.string.dialog_progress_saving));
            progressDialog.show();
            this.progressDialog = progressDialog;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            final ProjectData projectData = this.projectData;
            // 0 means success. Any other value is an error code that ends up in the failure toast.
            int result = 0;

            // save information about what we saved
            if (0 != (projectData.changeFlags & REQUEST_RESULT_NAME)) {
                // resultCode starts at 0 and receives one bit per changed field; a changed name
                // and fps give 3.
                resultCode |= REQUEST_RESULT_NAME;
            }
            if (0 != (projectData.changeFlags & REQUEST_RESULT_FPS)) {
                resultCode |= REQUEST_RESULT_FPS;
            }
            if (0 != (projectData.changeFlags & REQUEST_RESULT_BACKGROUND)) {
                resultCode |= REQUEST_RESULT_BACKGROUND;
                // The inherited bgValue and bgType are overwritten only when the background bit is
                // set; otherwise the stored background stays as it is.
                projectData.bgValue = projectData.backgroundValue;
                projectData.bgType = projectData.backgroundType;
            }

            if (0 < projectData.id) {
                // update existing project
                newProject = false;

                if (!ProjectsManager.updateProject(projectData)) {
                    result = -212;
                }
            } else {
                // create new project
                newProject = true;
                // A positive return is the new id. Any other value is kept as the error result,
                // which skips the thumbnail.
                final long projectId = ProjectsManager.createProject(activity, projectData);
                if (0 < projectId) {
                    projectData.id = projectId;
                } else {
                    result = (int) projectId;
                }
            }

            // generate a new thumbnail if the background changed
            if ((0 == result) && (0 != (projectData.changeFlags & REQUEST_RESULT_BACKGROUND))) {
                final Bitmap thumb = Bitmap.createBitmap(
                        projectData.canvasWidth, projectData.canvasHeight, Bitmap.Config.ARGB_8888);

                if (BG_TYPE_PRESET.equals(projectData.bgType)) {
                    final Bitmap bg = PresetStorage.loadBitmap(activity,
                            "bg_presets",
                            projectData.bgValue, null);
                    // A null crop draws the preset cropped to the canvas shape from its whole
                    // area.
                    result = drawCropped(bg, null, thumb);
                } else if (BG_TYPE_COLOR.equals(projectData.bgType)) {
                    // Reads back the decimal string written by onActionClick, so "-65536" fills
                    // the thumbnail with opaque red.
                    thumb.eraseColor(Integer.parseInt(projectData.bgValue));
                } else if (BG_TYPE_IMPORT.equals(projectData.bgType)) {
                    result = drawFileInto(new File(projectData.importPath),
                            projectData.cropRect, thumb);
                }

                // save new thumbnail
                if (0 == result) {
                    // A failed thumbnail save replaces success with that call's code.
                    result = ProjectsManager.saveProjectThumbnail(activity, projectData.id, thumb);
                }
            }

            return result;
        }

        /**
         * decodeFile gives null for an unreadable file, which drawCropped turns into -11.
         */
        private int drawFileInto(File file, Rect cropRect, Bitmap target) {
            final Bitmap from = BitmapFactory.decodeFile(file.getAbsolutePath());

            return drawCropped(from, cropRect, target);
        }

        /**
         * Picks a source rectangle of the target's aspect ratio, centred on the crop or whole
         * image and kept inside the bitmap, then scales it into the whole target and recycles the
         * source.
         */
        private int drawCropped(Bitmap from, Rect cropRect, Bitmap target) {
            if (null == from) {
                return -11;
            }

            final Rect dst = new Rect(0, 0, target.getWidth(), target.getHeight());
            Rect src = cropRect;
            // A null or empty crop means the whole bitmap.
            if ((null == src) || src.isEmpty()) {
                src = new Rect(0, 0, from.getWidth(), from.getHeight());
            }

            // check if source crop ratio is same as target
            float targetRatio = (float) target.getWidth() / (float) target.getHeight();
            // Positive when the source is wider than the target ratio: from 1200x800 into 640x480,
            // 1200 - 1.333 * 800 gives 133.
            int widthInset = (int) (src.width() - targetRatio * src.height());
            int heightInset = 0;

            // check if target is bigger than source drawable
            if ((src.width() - widthInset) > from.getWidth()) {
                widthInset = -(from.getWidth() - src.width());
                heightInset = (int) (src.height() - from.getWidth() / targetRatio);
            }

            // apply the inset
            src.inset(widthInset / 2, heightInset / 2);
            // A rect that spilled past an edge is moved back inside, keeping its size.
            if (0 > src.left) {
                src.offsetTo(0, src.top);
            } else if (src.right > from.getWidth()) {
                src.offsetTo(from.getWidth() - src.width(), src.top);
            }
            if (0 > src.top) {
                src.offsetTo(src.left, 0);
            } else if (src.bottom > from.getHeight()) {
                src.offsetTo(src.left, from.getHeight() - src.height());
            }

            // make right and bottom even
            src.right = Math.round(src.right / 2) * 2;
            src.bottom = Math.round(src.bottom / 2) * 2;

            final Canvas canvas = new Canvas(target);
            // Scales the chosen source area to fill the whole thumbnail.
            canvas.drawBitmap(from, src, dst, null);

            // The source bitmap is only needed for this draw, so its memory is released here.
            from.recycle();

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            final Intent data = new Intent();

            // On success the id, including a newly created one, goes back to the caller. On
            // failure resultCode is replaced with RESULT_CANCELED and the code is shown in the
            // toast.
            if (result == 0) {
                data.putExtra(EXTRA_PROJECT_ID, projectData.id);

                if (newProject) {
                    Toast.makeText(activity,
                            R.string.toast_project_create_success, Toast.LENGTH_SHORT).show();

                    String category = AnalyticsEvents.PROJECT_CREATED;
                } else {
                    Toast.makeText(activity,
                            R.string.toast_project_update_success, Toast.LENGTH_SHORT).show();
                }

            } else {
                resultCode = RESULT_CANCELED;

                Toast.makeText(
                        activity,
                        String.format(activity.getString(R.string.toast_project_generic_error), result),
                        Toast.LENGTH_LONG).show();
            }

            // dismiss progress dialog
            try {
                // As in the load task, a dialog whose window is gone throws
                // IllegalArgumentException, which is logged.
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "SaveProject", e);
            }

            // On success the result code is the change-bit set, such as 4 when only the background
            // changed.
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    /**
     * The editor's working copy of the project. It adds change tracking, the saved and current
     * background pairs, and the import details used for the thumbnail.
     */
    private static class ProjectData
            extends ProjectInfo {
        /**
         * Bits from REQUEST_RESULT_*. hasChanges reads it, and SaveProjectTask copies it into the
         * result code.
         */
        public int changeFlags;
        public boolean isNew;
        public boolean dirty;
        public boolean hasTempFile;
        public String tempFilePath;

        /**
         * The background as loaded from storage; setBackground compares against it to decide
         * whether the background bit stays set.
         */
        public String savedBackgroundValue;
        public String savedBackgroundType;
        public String backgroundValue;
        public String backgroundType;

        /**
         * Source file and crop rect of an imported image, read by SaveProjectTask when it draws
         * the thumbnail.
         */
        public String importPath;
        public Rect cropRect;

        /**
         * Sets the name bit only on a real change, and never clears it, even if the name is typed
         * back to its original value.
         */
        public void setName(String name) {
            if (!StringUtils.areEqual(this.name, name)) {
                this.name = name;

                changeFlags |= REQUEST_RESULT_NAME;
            }
        }

        public void setFps(int fps) {
            if (this.fps != fps) {
                this.fps = fps;

                changeFlags |= REQUEST_RESULT_FPS;
            }
        }

        /**
         * Does nothing for an unchanged pair. Otherwise the bit follows the saved pair: with saved
         * ("3", "preset"), setting ("-65536", "color") sets bit 4, and setting ("3", "preset")
         * again clears it.
         */
        public void setBackground(String backgroundValue, String backgroundType) {
            final boolean sameValue = StringUtils.areEqual(this.backgroundValue, backgroundValue);
            final boolean sameType = StringUtils.areEqual(this.backgroundType, backgroundType);

            if (!sameValue || !sameType) {
                this.backgroundValue = backgroundValue;
                this.backgroundType = backgroundType;

                if (StringUtils.areEqual(savedBackgroundValue, backgroundValue)
                        && StringUtils.areEqual(savedBackgroundType, backgroundType)) {
                    changeFlags &= ~REQUEST_RESULT_BACKGROUND;
                } else {
                    changeFlags |= REQUEST_RESULT_BACKGROUND;
                }
            }
        }

        /**
         * True when any field bit is set or the project is new; saveProject finishes without
         * saving when it is false.
         */
        public boolean hasChanges() {
            return (0 != changeFlags) || isNew || dirty;
        }
    }
}
