package com.brivivia.video3d.maker.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.brivivia.video3d.maker.R;

/**
 * Dialogs shared by several screens.
 */
public class DialogHelper {

    /**
     * Asks the user to upgrade; the upgrade button runs the given listener.
     */
    public static void showUpgradeDialog(Activity activity, DialogInterface.OnClickListener upgradeListener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_upgrade)
                .setMessage(R.string.dialog_message_upgrade)
                .setPositiveButton(R.string.dialog_action_upgrade, upgradeListener)
                .setNegativeButton(R.string.dialog_action_cancel, null)
                .show();
    }
}
