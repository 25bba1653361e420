package com.pelvino.triton.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

/**
 * Confirmation step for chat-session actions started from the chat list's group menu. At most
 * one confirmation is open; clear() closes it, e.g. when the chat list pauses.
 */
public class ChatSession {

    private static AlertDialog confirmDialog = null;

    public static void clear() {
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
    }

    /**
     * Asks to enable (enable 1) or disable (enable 0) the group and, on OK, sends the request. A
     * refused request shows a toast. onDone, when given, runs after the request is sent.
     */
    public static void setGroupEnabled(Activity activity, final String groupId, final int enable, String groupName, final Runnable onDone) {
        clear();

        String name = TextUtils.isEmpty(groupName) ? "" : " '" + groupName + "'";
        String message = enable == 1
                ? LanguageUtils.formatString("", "Do you want to enable group%s?", name)
                : LanguageUtils.formatString("", "Do you want to disable group%s?", name);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(LanguageUtils.passThrough("D27", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if (Moca.instance().setGroupEnable(groupId, enable == 1) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ToastHelper.showOnMainThread(LanguageUtils.formatString("W107", "Unable to process. Try again later"), -1);
                }
                if (onDone != null) {
                    onDone.run();
                }
                confirmDialog = null;
            }
        });
        builder.setNegativeButton(LanguageUtils.passThrough("V50", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                clear();
            }
        });
        confirmDialog = builder.create();
        confirmDialog.show();
    }
}
