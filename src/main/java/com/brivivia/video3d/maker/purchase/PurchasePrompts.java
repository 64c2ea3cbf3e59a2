package com.brivivia.video3d.maker.purchase;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.brivivia.video3d.maker.R;

/**
 * Stand-in for the store's upgrade flow: this build has no billing service, so the user is always
 * unpaid and the prompt only says that the upgrade can't be bought here.
 */
public class PurchasePrompts {

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_upgrade)
                .setMessage(R.string.dialog_message_upgrade_unavailable)
                .setPositiveButton(R.string.dialog_action_close, null)
                .show();
    }
}
