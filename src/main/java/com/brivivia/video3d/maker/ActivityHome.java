/*
 * loadProjects reads every project row into the adapter. It runs on each resume, on each
 * ACTION_PROJECT_MODIFIED broadcast, and when a duplication finishes. The adapter reports each
 * project's id as the item id, so a click hands that id to the stage. A long press opens a
 * three-item dialog. Duplicate runs CloneProjectTask behind a progress dialog. Delete calls
 * ProjectsManager.removeProject, whose broadcast refreshes the list. Edit opens the project
 * editor.
 */
package com.brivivia.video3d.maker;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivia.video3d.maker.projects.FileStorage;
import com.brivivia.video3d.maker.projects.ProjectsManager;
import com.brivivia.video3d.maker.projects.db.ProjectsDatabase;
import com.brivivia.video3d.maker.projects.db.model.ProjectInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: the list of projects, each with its name and thumbnail. A long press offers
 * duplicate, delete and edit; the menu starts a new project and opens the settings.
 */
public class ActivityHome extends AppCompatActivity {
    private ProjectListAdapter adapter;

    // ProjectsManager announces removed projects; the list follows.
    private final BroadcastReceiver projectsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadProjects();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        adapter = new ProjectListAdapter(this);
        ListView list = (ListView) findViewById(R.id.projectList);
        list.setEmptyView(findViewById(R.id.emptyText));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the project id, because ProjectListAdapter.getItemId returns it.
                startActivity(ActivityStage.newIntent(ActivityHome.this, id));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showProjectActions(adapter.getItem(position));
                return true;
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(projectsReceiver, new IntentFilter(ProjectsManager.ACTION_PROJECT_MODIFIED));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up projects added or changed on the screens started from
        // here.
        loadProjects();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(projectsReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_new_project, Menu.NONE, R.string.home_action_new_project)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.id.action_settings, Menu.NONE, R.string.settings_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_project) {
            // the list shows the new project in onResume
            startActivity(new Intent(this, ActivityProjectEditor.class).setAction(ActivityProjectEditor.ACTION_ADD_PROJECT));
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, ActivitySettings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * If the database is null or closed, the list is emptied rather than left stale. The new list
     * is filled first, then replaces the adapter contents in one clear and addAll.
     */
    void loadProjects() {
        List<ProjectInfo> projects = new ArrayList<>();
        SQLiteDatabase db = App.getDatabase();
        if (db != null && db.isOpen()) {
            // ProjectInfo(Cursor) reads its fields from these columns.
            Cursor c = ProjectsDatabase.queryProjects(db,
                    "_id,name,canvasWidth,canvasHeight,fps,toolsState,layersState,tracksState,backgroundData,backgroundType");
            while (c.moveToNext()) {
                projects.add(new ProjectInfo(c));
            }
            c.close();
        }
        adapter.clear();
        adapter.addAll(projects);
    }

    private void showProjectActions(final ProjectInfo project) {
        new AlertDialog.Builder(this)
                .setTitle(project.name)
                .setItems(R.array.home_project_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positions follow the order of R.array.home_project_actions: 0
                        // duplicates, 1 deletes, and any other position edits.
                        if (which == 0) {
                            new CloneProjectTask(ActivityHome.this).execute(project.id);
                        } else if (which == 1) {
                            ProjectsManager.removeProject(ActivityHome.this, project.id, "home");
                        } else {
                            startActivity(ActivityProjectEditor.editProjectIntent(ActivityHome.this, project.id));
                        }
                    }
                })
                .show();
    }

    /**
     * Copies a project with its frames, showing the copy's progress.
     */
    private static final class CloneProjectTask extends AsyncTask<Long, Integer, Long> {
        /**
         * The task keeps the activity until it finishes, because onPostExecute calls back into it.
         */
        private final ActivityHome activity;
        private final ProgressDialog progressDialog;

        CloneProjectTask(ActivityHome activity) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.dialog_progress_duplicating);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Long doInBackground(Long... params) {
            // The listener is called on the background thread. publishProgress moves each
            // percentage to the UI thread for the dialog.
            return ProjectsManager.cloneProject(activity, params[0], new ProjectsManager.ProgressListener() {
                @Override
                public void onProgress(int percentCopied) {
                    publishProgress(percentCopied);
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Long cloneId) {
            progressDialog.dismiss();
            // Reloading here shows the copy as soon as the clone finishes.
            activity.loadProjects();
        }
    }

    static final class ProjectListAdapter extends ArrayAdapter<ProjectInfo> {

        ProjectListAdapter(Context context) {
            // Resource 0 because getView inflates its own row layout.
            super(context, 0);
        }

        @Override
        public long getItemId(int position) {
            // Exposes the database id, which the click listener passes to ActivityStage.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the name and thumbnail are set again on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.home_project_item, parent, false);
            }
            ProjectInfo project = getItem(position);
            ((TextView) convertView.findViewById(R.id.projectName)).setText(project.name);

            ImageView thumb = (ImageView) convertView.findViewById(R.id.projectThumb);
            File thumbFile = FileStorage.getProjectBackgroundFile(getContext(), project.id);
            // The thumbnail is the project's background file. A null file passes a null address to
            // the loader.
            ImageLoader.getInstance().displayImage(thumbFile == null ? null : Uri.fromFile(thumbFile).toString(), thumb);
            return convertView;
        }
    }
}
