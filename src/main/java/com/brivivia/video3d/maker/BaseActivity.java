/*
 * Shared start-up flow for the launch activities. On create it either finishes a duplicate
 * launcher instance, goes to home when the app is already ready, warns and exits when external
 * storage is not mounted, or calls the subclass's onContentReady and then runs DbUpgradeTask. That
 * task upgrades the database and imports the demo project in the background, shows a progress
 * dialog only if the upgrade reports progress, and then calls the subclass's onUpgradeFinished on
 * the UI thread.
 */
package com.brivivia.video3d.maker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.brivivia.video3d.maker.prefs.AppPrefs;
import com.brivivia.video3d.maker.projects.ProjectImporter;
import com.brivivia.video3d.maker.storage.database.DatabaseHelper;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
            getWindow().setFlags(-1025, 1024);
        }

        super.onCreate(savedInstanceState);

        // A non-root activity started with the launcher's MAIN intent means the app's task already
        // exists; finishing here returns the user to that task instead of starting the flow again.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    intentAction != null &&
                    intentAction.equals(Intent.ACTION_MAIN)) {

                Log.w("AnimatorApp", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        // A ready app never rechecks storage or reruns the upgrade, and onContentReady runs before
        // the task starts, so state it creates exists when onUpgradeFinished is called.
        if (App.isReady()) {
            openHome();

        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showStorageWarning();

        } else {
            // let subclass know that we're about to execute our main app behavior
            onContentReady();

            // finally execute DB upgrader task
            new DbUpgradeTask(this).execute();
        }
    }

    /**
     * Finishing after starting home keeps this activity off the back stack behind it.
     */
    public void openHome() {
        Intent intent = new Intent(this, ActivityHome.class);
        startActivity(intent);
        finish();
    }

    private void showStorageWarning() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(R.string.dialog_title_warning);
        dialog.setMessage(R.string.dialog_warn_external_storage_unavailable);
        dialog.setNeutralButton(R.string.dialog_action_close, null);

        // Any dismissal, the close button included, ends the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }

        });

        dialog.show();
    }

    /**
     * Back presses are ignored; the activity ends through openHome, the storage dialog or the
     * duplicate-launch check.
     */
    @Override
    public void onBackPressed() {
        // swallow back press
    }

    /*
    * In place of onCreate() a subclass can implement this method and not have to worry about calling the super class.
    */
    public abstract void onContentReady();

    protected abstract void onUpgradeFinished();

    private static final class DbUpgradeTask extends AsyncTask<Void, Integer, Integer> {
        private BaseActivity activity;
        private final ProgressDialog progressDialog;

        /**
         * publishProgress forwards each callback to onProgressUpdate on the UI thread, where the
         * dialog is shown if it is not already showing; the values 0 and 100 are not read.
         */
        private DatabaseHelper.UpgradeListener progressListener = new DatabaseHelper.UpgradeListener() {
            @Override
            public void onUpgradeStart() {
                publishProgress(0);
            }

            @Override
            public void onUpgradeComplete() {
                publishProgress(100);
            }

        };

        public DbUpgradeTask(BaseActivity activity) {
            this.activity = activity;

            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.dialog_title_upgrading_projects);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return upgradeDatabase(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            finishUpgrade(result);
        }

        /**
         * Runs on the worker thread and opens the shared database through App.getDatabase before
         * upgrade is called. The demo import flag is saved whatever status the import returns, so
         * a failed import is logged and not retried on later starts.
         */
        protected Integer upgradeDatabase(Void... parameters) {
            DatabaseHelper upgrader = DatabaseHelper.getInstance();
            upgrader.setUpgradeListener(progressListener);

            // init DB --> force open
            SQLiteDatabase db = App.getDatabase();
            upgrader.upgrade();

            // import the demo project once
            if (!AppPrefs.isDemoProjectImported()) {
                ProjectImporter importer = new ProjectImporter();
                int status = importer.importProject(activity, "projects/demo.fc");
                AppPrefs.setDemoProjectImported();

                if (status != 0) {
                    Log.e("AnimatorApp", "DbUpgradeManager() -> Unable to import demo project");
                }
            }

            return null;
        }

        protected void updateProgress(Integer... values) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        /**
         * Runs on the UI thread; the null result is ignored, and the dialog is dismissed before
         * control passes to the subclass.
         */
        protected void finishUpgrade(Integer result) {
            progressDialog.dismiss();
            activity.onUpgradeFinished();
        }

    }

}
