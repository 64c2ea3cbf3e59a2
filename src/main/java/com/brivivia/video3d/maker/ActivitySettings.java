/*
 * Hosts the settings screen: the activity sets up a toolbar with an up button and places a
 * SettingsFragment in its content area, and the fragment turns preference clicks into actions.
 * Clicks are matched by preference key and sent to helpers that open a web page, show the purchase
 * prompt, confirm account sign-outs, reset help tips, start a bug report through a service that
 * answers on a ResultReceiver, or run a database backup or restore in the background.
 * BackupRestoreTask picks backup or restore from its mode field, which its start methods set just
 * before execute.
 */
package com.brivivia.video3d.maker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.brivivia.video3d.maker.prefs.AppPrefs;
import com.brivivia.video3d.maker.app.AppSession;
import com.brivivia.video3d.maker.purchase.PurchasePrompts;
import com.brivivia.video3d.maker.service.BugReportService;
import com.brivivia.video3d.maker.share.ShareHelper;
import com.brivivia.video3d.maker.storage.database.DatabaseBackup;
import com.brivivia.video3d.maker.upgrade.tracker.UpgradeTracker;

import java.io.File;
import java.io.IOException;

public class ActivitySettings extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On devices whose manufacturer is reported as Amazon, a window feature and flags are
        // applied before super.onCreate, because a window feature must be requested before any
        // content is set.
        if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
            requestWindowFeature(-2);
            getWindow().setFlags(-1025, 1024);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // replace swaps out any fragment already in fragment_content instead of stacking a second
        // one, so on recreation the restored fragment gives way to a fresh one.
        getFragmentManager().beginTransaction().replace(R.id.fragment_content, new SettingsFragment()).commit();
    }

    /**
     * Only the up item, android.R.id.home, is consumed here by finishing the activity; every other
     * item gets the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Below API 21, when the default factory returns no view for one of five bare framework widget
     * names, an AppCompat counterpart is built with the same attributes. In every other case the
     * super result is returned as is, and null lets the layout inflater create the view itself.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = super.onCreateView(name, context, attrs);

        if (view == null) {
            // check if we need to inflate AppCompat views
            if (Build.VERSION.SDK_INT < 21) {
                switch (name) {
                    case "EditText":
                        view = new AppCompatEditText(this, attrs);
                        break;
                    case "Spinner":
                        view = new AppCompatSpinner(this, attrs);
                        break;
                    case "CheckBox":
                        view = new AppCompatCheckBox(this, attrs);
                        break;
                    case "RadioButton":
                        view = new AppCompatRadioButton(this, attrs);
                        break;
                    case "CheckedTextView":
                        view = new AppCompatCheckedTextView(this, attrs);
                        break;
                }
            }
        }

        return view;
    }

    public static class SettingsFragment extends PreferenceFragment {
        private UpgradeTracker.ProgressListener listener = new UpgradeTracker.ProgressListener() {
        };
        private UpgradeTracker lifecycleTracker;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // With readAgain false, defaults from the XML are written into shared preferences only
            // on the first call, so values the user already changed are kept.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
            addPreferencesFromResource(R.xml.preferences);

            // Must follow addPreferencesFromResource, because findPreference finds entries only
            // once the hierarchy is loaded.
            hideDebugPrefs();
        }

        @Override
        public void onStart() {
            super.onStart();

            if (lifecycleTracker != null) {
                lifecycleTracker.onStart();
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            if (lifecycleTracker != null) {
                lifecycleTracker.onResume();
            }
        }

        @Override
        public void onStop() {
            super.onStop();

            if (lifecycleTracker != null) {
                lifecycleTracker.onStop();
            }
        }

        /**
         * Returning true marks the click as consumed; keys not matched here fall to super and its
         * result is returned. TextUtils.equals tolerates a preference whose key is null.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            boolean handled = true;

            if (TextUtils.equals(preference.getKey(), "debug_key")) {
                reportBug();

            } else if (TextUtils.equals(preference.getKey(), "purchase_unlocker_key")) {
                openPurchase();
            } else if (TextUtils.equals(preference.getKey(), "accounts_facebook_key")) {
                confirmFacebookSignOut();

            } else if (TextUtils.equals(preference.getKey(), "accounts_youtube_key")) {
                confirmYouTubeSignOut();

            } else if (TextUtils.equals(preference.getKey(), "help_feedback_key")) {
                openUrl("http://help.example");

            } else if (TextUtils.equals(preference.getKey(), "reset_help_tips_key")) {
                Toast.makeText(getActivity(), "Help tips have been reset!", Toast.LENGTH_SHORT).show();
                AppPrefs.resetHelpTips();

            } else if (TextUtils.equals(preference.getKey(), "debug_backup_db_key")) {
                (new BackupRestoreTask(getActivity())).startBackup();

            } else if (TextUtils.equals(preference.getKey(), "debug_restore_db_key")) {
                (new BackupRestoreTask(getActivity())).startRestore();

            } else {
                handled = super.onPreferenceTreeClick(preferenceScreen, preference);
            }

            return handled;
        }

        /**
         * Any failure to start the viewer, such as no installed app handling ACTION_VIEW for the
         * URI, is caught and shown as a long toast instead of crashing the screen.
         */
        private void openUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Unable to open webpage!", Toast.LENGTH_LONG).show();
            }
        }

        private void confirmFacebookSignOut() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.dialog_message_sign_out_facebook);
            dialog.setPositiveButton(R.string.dialog_action_sign_out, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.create().show();
        }

        private void confirmYouTubeSignOut() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.dialog_message_sign_out_youtube);
            dialog.setPositiveButton(R.string.dialog_action_sign_out, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The stored account is cleared first, then the entry is disabled so it cannot
                    // be tapped again while no account is set; dismissing the dialog changes
                    // nothing.
                    AppSession.setYouTubeAccount(null);
                    findPreference("accounts_youtube_key").setEnabled(false);
                }
            });
            dialog.create().show();
        }

        private void openPurchase() {
            PurchasePrompts.show(getActivity());
        }

        /**
         * The toast shown first stays up until the service answers; the first result cancels it.
         */
        private void reportBug() {
            final Toast toast = Toast.makeText(getActivity(), R.string.toast_warn_creating_bug_report, Toast.LENGTH_LONG);
            toast.show();

            // new Handler() binds to the calling thread's looper, here the UI thread, so
            // onReceiveResult runs where toasts and sharing are allowed.
            ResultReceiver receiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    toast.cancel();
                    // The user may have left the screen before the report was ready.
                    if (null == getActivity()) {
                        return;
                    }

                    // A negative code means log collection failed and is formatted into the
                    // message, for example -2. Zero or above means the report path is expected
                    // under "output_file".
                    if (resultCode < 0) {
                        Toast.makeText(
                                getActivity()
                                , getString(R.string.toast_error_failed_to_collect_logs, resultCode)
                                , Toast.LENGTH_LONG
                        ).show();
                    } else {
                        String outputPath = resultData.getString("output_file");
                        // An empty or missing path is also an error, since there is no file to
                        // attach.
                        if (!TextUtils.isEmpty(outputPath)) {
                            Uri attachment = Uri.fromFile(new File(outputPath));
                            ShareHelper.shareFile(getActivity(), attachment);
                        } else {
                            Toast.makeText(getActivity(), R.string.toast_error_log_ouput_file_missing, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };

            // create intent
            Intent bugReportIntent = new Intent(getActivity(), BugReportService.class);
            bugReportIntent.putExtra("receiver", BugReportService.wrapReceiver(receiver));

            // finally run service
            getActivity().startService(bugReportIntent);
        }

        /**
         * Removes the database backup and restore entries from the debug category at start-up;
         * each is removed only if the loaded XML contains it.
         */
        private void hideDebugPrefs() {
            PreferenceCategory debugCategory = (PreferenceCategory) findPreference("category_debug");
            Preference backupDbPref = findPreference("debug_backup_db_key");
            if (backupDbPref != null) {
                debugCategory.removePreference(backupDbPref);
            }

            Preference restoreDbPref = findPreference("debug_restore_db_key");
            if (restoreDbPref != null) {
                debugCategory.removePreference(restoreDbPref);
            }
        }

        /**
         * Does nothing when the purchase entry is absent. A summeryResId of 0, which is never a
         * valid resource id, clears the summary to an empty string instead of looking up a
         * resource.
         */
        private void updatePurchasePref(int titleResId, int summeryResId, boolean enabled) {
            Preference purchasePref = findPreference("purchase_unlocker_key");
            if (purchasePref != null) {
                purchasePref.setTitle(titleResId);
                if (0 == summeryResId) {
                    purchasePref.setSummary("");
                } else {
                    purchasePref.setSummary(summeryResId);
                }
                purchasePref.setEnabled(enabled);
            }
        }

    }

    /**
     * Backs up or restores "Flipbook.db" off the UI thread and reports start and outcome with
     * toasts. An AsyncTask instance can execute only once, so each click creates a new task.
     */
    final static class BackupRestoreTask extends AsyncTask<Integer, Void, Boolean> {
        private Context context;
        // 0 = backup, 1 = restore
        private int mode = 0;

        public BackupRestoreTask(Context context) {
            this.context = context;
        }

        /**
         * mode must be set before execute, because onPreExecute, doInBackground and onPostExecute
         * all branch on it.
         */
        public void startBackup() {
            mode = 0;
            execute();
        }

        public void startRestore() {
            mode = 1;
            execute();
        }

        @Override
        protected void onPreExecute() {
            if (mode == 0) {
                Toast.makeText(context, "Backup started...", Toast.LENGTH_SHORT).show();

            } else if (1 == mode) {
                Toast.makeText(context, "Restore started...", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * An IOException from DatabaseBackup is printed and turns the result to false; a mode
         * other than 0 or 1 also yields false without touching the database.
         */
        @Override
        protected Boolean doInBackground(Integer... values) {
            boolean success = true;

            if (mode == 0) {
                try {
                    DatabaseBackup.backup(context, "Flipbook.db");
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }

            } else if (1 == mode) {
                try {
                    DatabaseBackup.restore(context, "Flipbook.db");
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }

            } else {
                success = false;
            }

            return success;
        }

        /**
         * Runs on the UI thread with the background result; for example, a failed restore shows
         * "Restore success=false".
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (mode == 0) {
                Toast.makeText(context, "Backup success=" + result, Toast.LENGTH_SHORT).show();

            } else if (1 == mode) {
                Toast.makeText(context, "Restore success=" + result, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
