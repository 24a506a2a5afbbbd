/*
 * Confirmation dialog for clearing history. Choosing yes sends NOTIFICATION_HISTORY_DELETE_ALL
 * locally, with "dictionaryType" set to EN_EN. The negative button has a null listener, so it only
 * dismisses the dialog. The deletion itself happens in whichever receivers are registered, such as
 * HistoryFragment's.
 */
package com.miredor.japaneseenglishdictionary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class HistoryDialogFragment extends DialogFragment {
    private static final String TAG = "HistoryDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.delete_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent notificationIntent = new Intent(GlobalConstant.NOTIFICATION_HISTORY_DELETE_ALL);
                                notificationIntent.putExtra("dictionaryType", GlobalConstant.EN_EN);
                                // sendBroadcast only queues delivery, so the receiver runs after
                                // this click handler returns.
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notificationIntent);
                            }
                        })
                .setNegativeButton(R.string.delete_no, null)
                .create();
    }
}
