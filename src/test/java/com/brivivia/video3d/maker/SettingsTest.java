/*
 * Tests the settings screen, reached from home's options menu, by tapping each preference row and
 * checking what follows: hidden debug entries, the bug report built by BugReportService, the
 * upgrade prompt, the account sign-out dialogs, the help link, resetting coach marks and the
 * toolbar's back arrow. Setup selects the settings item through a RoboMenu, starts the activity
 * and keeps its PreferenceFragment, which click searches by key. Bug reports come from the service
 * the click starts; runBugReportService builds and runs it, so a test can first change the
 * activity's lifecycle. The DeviceResultReceiver shadow applies to every test here.
 */
package com.brivivia.video3d.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brivivia.video3d.maker.prefs.AppPrefs;
import com.brivivia.video3d.maker.service.BugReportService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.DeviceResultReceiver.class)
public class SettingsTest {

    /**
     * The host's ResultReceiver calls onReceiveResult straight away, on the sender's thread, and
     * drops replies to a parcelled copy; this one keeps the framework's own send (through the
     * binder, then the receiver's Handler), as on a device.
     */
    @Implements(ResultReceiver.class)
    public static class DeviceResultReceiver {
    }

    private ActivitySettings activity;
    private PreferenceFragment fragment;

    @Before
    public void openSettingsFromHome() {
        Activity home = AppHost.launchToHome();
        // The menu is built by hand because no real options menu is inflated in this test setup.
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(R.id.action_settings));

        activity = (ActivitySettings) AppHost.start(shadowOf(home).getNextStartedActivity());
        // Lets posted work, such as a pending fragment transaction, run before the fragment is
        // looked up.
        idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_content);
    }

    @After
    public void closeDatabase() {
        AppHost.reset();
    }

    @Test
    public void debugDatabaseEntriesAreHidden() {
        assertNull(fragment.findPreference("debug_backup_db_key"));
        assertNull(fragment.findPreference("debug_restore_db_key"));
    }

    @Test
    public void reportBugSharesTheReportFile() throws Exception {
        // The click starts BugReportService but does not run it; runBugReportService does that
        // next.
        click("debug_key");
        runBugReportService();
        // The chooser starts only after the service's reply comes back on the main thread, so the
        // test waits for it.
        AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // other apps read it through the FileProvider
        assertEquals("content://com.brivivia.video3d.maker.fileprovider/cache/bug_report.txt", stream.toString());
        String report = new String(Files.readAllBytes(new File(activity.getCacheDir(), "bug_report.txt").toPath()), "UTF-8");
        // The report must hold the app line with its package name and version, and a Log section.
        assertTrue(report, report.contains("App: com.brivivia.video3d.maker 1.5.4.0 (1540)\n"));
        assertTrue(report, report.contains("\nLog:\n"));
    }

    @Test
    public void reportBugThatCannotBeWrittenShowsTheErrorCode() {
        // a folder where the report file goes makes writing it fail
        assertTrue(new File(activity.getCacheDir(), "bug_report.txt").mkdirs());
        click("debug_key");
        runBugReportService();

        // The expected toast is the failure message formatted with
        // BugReportService.ERROR_WRITE_FAILED.
        String error = activity.getString(R.string.toast_error_failed_to_collect_logs, BugReportService.ERROR_WRITE_FAILED);
        AppHost.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // When writing fails, no share chooser is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void reportBugReadyAfterLeavingSettingsSharesNothing() {
        click("debug_key");
        // The toast shown on the click is kept so the test can later see it cancelled.
        Toast creating = ShadowToast.getLatestToast();
        // the user leaves settings before the report is ready
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Takes the activity through pause, stop and destroy, as when the user leaves settings.
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnDestroy(activity);
        runBugReportService();
        // The service only runs after the activity is gone; its reply cancels the toast.
        AppHost.waitFor(() -> shadowOf(creating).isCancelled());

        // The late reply shares nothing, because no chooser is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upgradeShowsTheUnpaidPrompt() {
        click("purchase_unlocker_key");
        assertEquals(activity.getString(R.string.dialog_message_upgrade_unavailable), messageOf(latestDialog()));
    }

    @Test
    public void youTubeSignOutClearsTheAccountAndDisablesTheItem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Stores an account so the sign-out has something to clear.
        prefs.edit().putString("youtube_account", "someone@example.com").commit();

        click("accounts_youtube_key");
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.dialog_message_sign_out_youtube), messageOf(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming removes the stored account and leaves the item disabled.
        assertNull(prefs.getString("youtube_account", null));
        assertFalse(fragment.findPreference("accounts_youtube_key").isEnabled());
    }

    @Test
    public void facebookSignOutAsksAndChangesNothing() {
        click("accounts_facebook_key");
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.dialog_message_sign_out_facebook), messageOf(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming this sign-out closes the dialog, but the item stays enabled.
        assertFalse(dialog.isShowing());
        assertTrue(fragment.findPreference("accounts_facebook_key").isEnabled());
    }

    @Test
    public void helpAndFeedbackOpensTheBrowser() {
        click("help_feedback_key");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http", intent.getData().getScheme());
    }

    @Test
    public void resetHelpTipsShowsTheCoachMarksAgain() {
        // Each first query records its mark as seen, so both marks now count as shown.
        AppPrefs.shouldShowCoachMark(101);
        AppPrefs.shouldShowCoachMark(102);

        assertFalse(AppPrefs.shouldShowCoachMark(101));
        click("reset_help_tips_key");

        assertTrue(AppPrefs.shouldShowCoachMark(101));
        assertTrue(AppPrefs.shouldShowCoachMark(102));
    }

    @Test
    public void backArrowClosesSettings() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child; every such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity with the Preference object. If the key is not in the list,
            // nothing is clicked, but the looper is still idled.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                // A null view is enough for the list to call its item click listener, which ends
                // up dispatching the click to the preference.
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        idle();
    }

    /** Runs the service the click started, as the system would. */
    private void runBugReportService() {
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(BugReportService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and runs one start command with flags 0 and start id 1.
        Robolectric.buildService(BugReportService.class, intent).create().startCommand(0, 1);
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test at once if the latest dialog is not showing.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; nothing delayed is run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
