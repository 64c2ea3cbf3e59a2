/*
 * Robolectric tests of the launch path and the home project list. Launching reaches home with an
 * imported demo project, and a simulated process restart does not import it again. With storage
 * removed, the splash shows a warning and closes without starting anything. A long press on a
 * project offers actions that duplicate or delete it. AppHost is reset after each test.
 */
package com.brivivia.video3d.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivia.video3d.maker.projects.FileStorage;
import com.brivivia.video3d.maker.projects.db.model.ProjectInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void closeDatabase() {
        AppHost.reset();
    }

    private static ListView projectList(Activity home) {
        ListView list = (ListView) home.findViewById(R.id.projectList);
        // The condition is already true, so this only lets pending work settle before the adapter
        // is read.
        AppHost.waitFor(() -> true);
        return list;
    }

    private static String nameAt(ListView list, int position) {
        return ((ProjectInfo) list.getAdapter().getItem(position)).name;
    }

    @Test
    public void launchReachesHomeWithTheDemoProject() {
        Activity home = AppHost.launchToHome();

        assertTrue(home instanceof ActivityHome);
        ListView list = projectList(home);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Demo", nameAt(list, 0));
    }

    @Test
    public void theDemoIsImportedOnceOnly() {
        AppHost.launchToHome();
        // Launching after a simulated restart must still list one project, so the demo is imported
        // once per install and not once per launch.
        AppHost.restartProcess();
        Activity home = AppHost.launchToHome();

        assertEquals(1, projectList(home).getAdapter().getCount());
    }

    @Test
    public void missingStorageShowsTheWarningAndCloses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity splash = AppHost.start(AppHost.launcherIntent());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(splash.getString(R.string.dialog_warn_external_storage_unavailable), message.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.waitFor(splash::isFinishing);
        // Closing the warning finishes the splash without starting any other activity.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    private static void chooseProjectAction(Activity home, int position, int action) {
        ListView list = projectList(home);
        // The long-click listener is called directly with a null view; the dialog it opens lists
        // the actions, where the tests use 0 to duplicate and 1 to delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items.getChildAt(action), action, action);
    }

    @Test
    public void duplicateAddsACopyOfTheProject() {
        Activity home = AppHost.launchToHome();
        chooseProjectAction(home, 0, 0);

        ListView list = projectList(home);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        // The copy goes after the original, named as the original plus " (copy)".
        assertEquals(nameAt(list, 0) + " (copy)", nameAt(list, 1));
    }

    @Test
    public void aDuplicateThatCannotMakeItsFolderLeavesTheProject() throws Exception {
        Activity home = AppHost.launchToHome();
        long demoId = ((ProjectInfo) projectList(home).getAdapter().getItem(0)).id;
        File dataDir = FileStorage.getDataDir(home);
        // a plain file where the copy's folder would go
        assertTrue(new File(dataDir, Long.toString(demoId + 1)).createNewFile());
        chooseProjectAction(home, 0, 0);

        // The duplicate runs behind a progress dialog; once it closes, home must still list only
        // the demo, and the demo's folder must be untouched.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> !progress.isShowing());
        ListView list = projectList(home);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Demo", nameAt(list, 0));
        assertTrue(FileStorage.getProjectDir(home, demoId).isDirectory());
    }

    @Test
    public void deleteRemovesTheProject() {
        Activity home = AppHost.launchToHome();
        chooseProjectAction(home, 0, 1);

        ListView list = projectList(home);
        // The test passes once the list has emptied; it fails by timing out if the project stays.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 0);
    }
}
