/*
 * Runs in two phases: onCreate starts a BuildMovieTask, and the task drives all later screen
 * updates. In the background the task looks up the project and its folders, then composes each
 * frame row from the database into one reused bitmap. Each bitmap is appended to an
 * MjpegAviWriter, and progress is published after every frame. Back on the UI thread,
 * onProgressUpdate moves the bar. onPostExecute sets mMovieUri only when the result is 0, and the
 * share button's click handler reads that field. onDestroy cancels the task, which the frame loop
 * polls between frames.
 */
package com.brivivia.video3d.maker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivivia.video3d.maker.movie.MjpegAviWriter;
import com.brivivia.video3d.maker.projects.FileStorage;
import com.brivivia.video3d.maker.projects.ProjectsManager;
import com.brivivia.video3d.maker.projects.db.model.ProjectInfo;
import com.brivivia.video3d.maker.share.ShareHelper;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.io.ImageInfo;
import com.vblast.fclib.layers.Layer;
import com.vblast.fclib.layers.LayersManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Renders every timeline frame of a project (background and visible layers) at the project's
 * canvas size and fps into a Motion-JPEG AVI file in the output folder, then offers it for
 * sharing. Started by the stage with action com.brivivia.video3d.maker.action.BUILD and the
 * extras "projectId" (long) and "mediaTile" (project name).
 */
public class ActivityBuildMovie extends BaseStorageActivity {

    private static final String TAG = "ActivityBuildMovie";

    private static final String EXTRA_PROJECT_ID = "projectId";
    private static final String EXTRA_MEDIA_TITLE = "mediaTile";

    private static final int JPEG_QUALITY = 90;

    private TextView mStatus;
    private ProgressBar mProgress;
    private View mShareButton;

    private BuildMovieTask mBuildTask;
    /**
     * Set only by onPostExecute on a zero result. It stays null after a failed or unfinished
     * build.
     */
    private Uri mMovieUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_build_movie);

        String title = getIntent().getStringExtra(EXTRA_MEDIA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        mStatus = (TextView) findViewById(R.id.txtStatus);
        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        mShareButton = findViewById(R.id.btnShare);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.shareFile(ActivityBuildMovie.this, mMovieUri);
            }
        });

        // A missing project id extra gives 0, which the task looks up like any other id.
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        mBuildTask = new BuildMovieTask(this, getIntent().getLongExtra(EXTRA_PROJECT_ID, 0));
        mBuildTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        // A cancelled build stops after the frame it is on and deletes its file.
        mBuildTask.cancel(false);
        super.onDestroy();
    }

    @Override
    public void onStorageStateChanged(boolean isMounted) {
        // The build reports missing storage itself (-221).
    }

    /**
     * An inner class, because onProgressUpdate and onPostExecute write straight into the
     * activity's views and fields.
     */
    final class BuildMovieTask extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private final long mProjectId;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work completes.
         */
        private File mMovieFile;

        BuildMovieTask(Context context, long projectId) {
            mContext = context.getApplicationContext();
            mProjectId = projectId;
        }

        /**
         * @return 0 or a negative error code: <pre>
         * -202 project not found or db not open
         * -221 external storage not accessible
         * -30 a frame could not be loaded
         * -206 the movie file could not be written
         * </pre>
         */
        @Override
        protected Integer doInBackground(Void... params) {
            ProjectInfo project = ProjectsManager.getProject(mProjectId);
            if (project == null) {
                return -202;
            }

            File projectDir = FileStorage.getProjectDir(mContext, mProjectId);
            File outputDir = FileStorage.getOutputDir(mContext);
            if (projectDir == null || outputDir == null) {
                return -221;
            }

            FramesManager framesManager = new FramesManager();
            framesManager.setProjectPath(projectDir.getAbsolutePath());
            framesManager.setImageFileFormat(0);

            LayersManager layersManager = new LayersManager();
            // Only visible layers are kept, so hidden layers add no image and take no slot in
            // imageInfos.
            layersManager.loadState(project.layersState);
            List<Layer> layers = layersManager.getVisibleLayers();

            // Index 0 is the project background, then one image per visible layer; the frame id
            // is filled in for each frame.
            ImageInfo[] imageInfos = new ImageInfo[layers.size() + 1];
            // For example, two visible layers give an array of length 3. The background entry uses
            // layer id -1 at full opacity. The per-frame loop starts at index 1, so this entry
            // keeps frame id 0.
            imageInfos[0] = new ImageInfo(0, -1, 1.0f);
            for (int i = 0; i < layers.size(); i++) {
                imageInfos[i + 1] = new ImageInfo(0, layers.get(i).id, layers.get(i).opacity);
            }

            // One file name per project, so building project 7 twice writes movie_7.avi both
            // times.
            mMovieFile = new File(outputDir, "movie_" + mProjectId + ".avi");
            // A single ARGB bitmap of the canvas size is reused for every frame and recycled in
            // the finally block below.
            Bitmap frame = Bitmap.createBitmap(project.canvasWidth, project.canvasHeight, Bitmap.Config.ARGB_8888);
            // Only the "_id" column is selected, which is why getLong(0) below yields the frame
            // id. Frames are written in the order the cursor returns them.
            Cursor cursor = ProjectsManager.queryFrames(App.getDatabase(), "_id", mProjectId);
            int result = 0;
            try {
                // If the constructor throws, the inner try is never entered. The catch still
                // reports -206, and the outer finally still closes the cursor and recycles the
                // bitmap.
                MjpegAviWriter writer = new MjpegAviWriter(mMovieFile, project.canvasWidth, project.canvasHeight,
                        project.fps, JPEG_QUALITY);
                try {
                    int total = cursor.getCount();
                    // isCancelled() is checked before each frame, so a cancel takes effect at a
                    // frame boundary.
                    while (!isCancelled() && cursor.moveToNext()) {
                        long frameId = cursor.getLong(0);
                        for (int i = 1; i < imageInfos.length; i++) {
                            imageInfos[i].frameId = frameId;
                        }

                        // On a failed load the loop stops with -30. The writer is still closed by
                        // the inner finally, and the partial file is then deleted further down.
                        if (!framesManager.loadImages(imageInfos, frame, false)) {
                            result = -30;
                            break;
                        }
                        writer.addFrame(frame);
                        // The cursor position is 0-based, so the first of 40 frames publishes (1,
                        // 40) and the last publishes (40, 40).
                        publishProgress(cursor.getPosition() + 1, total);
                    }
                } finally {
                    // close() runs on normal exit, on break and on an exception. An IOException
                    // from close() is caught below as -206.
                    writer.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "doInBackground() -> Movie not written!", e);
                result = -206;
            } finally {
                cursor.close();
                frame.recycle();
            }

            // Any error or cancel removes the partial file, so only a complete movie is left in
            // the output folder.
            if (result != 0 || isCancelled()) {
                mMovieFile.delete();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[1] is the frame total and values[0] the number of frames written so far. The
            // maximum is reset on each update.
            mProgress.setMax(values[1]);
            mProgress.setProgress(values[0]);
            mStatus.setText(getString(R.string.build_movie_progress, values[0], values[1]));
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only a zero result keeps the file, so the Uri and the share button are set up only
            // then.
            if (result == 0) {
                mMovieUri = Uri.fromFile(mMovieFile);
                mStatus.setText(getString(R.string.build_movie_done, mMovieFile.getAbsolutePath()));
                mShareButton.setEnabled(true);
            } else {
                mStatus.setText(getString(R.string.build_movie_failed, result));
            }
        }
    }
}
