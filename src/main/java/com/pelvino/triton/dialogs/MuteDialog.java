/*
 * Shows a dialog offering three mute durations and a "show notifications" checkbox, preselected
 * from an existing setting, and reports the user's choice to a listener. show() builds the view
 * with buildView(), wires Cancel and OK, and installs a dismiss listener. The shared resultSent
 * flag lets only the first of these paths call the listener. Cancel reports (false, -1, true), OK
 * reports (true, preset index, checkbox state), and any other dismissal reports (false, -1,
 * false).
 */
package com.pelvino.triton.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

public class MuteDialog {
    private Context context;
    /**
     * May be null; buildView() then preselects 8 hours with notifications unchecked.
     */
    private MocaSettings.MOCA_NOTIFICATIONS muteSetting;
    private MuteResultListener resultListener;
    private RadioGroup muteOptionGroup;
    private RadioButton oneWeekButton;
    private RadioButton oneYearButton;
    private RadioButton eightHoursButton;
    private CheckBox notificationsCheck;
    // Ensures the listener receives exactly one result.
    private boolean resultSent;
    private Dialog dialog = null;

    /**
     * Builds nothing yet; the views and the dialog are created by show().
     */
    public MuteDialog(Context context, MocaSettings.MOCA_NOTIFICATIONS muteSetting, MuteResultListener mHandler) {
        this.context = context;
        this.resultListener = mHandler;
        this.muteSetting = muteSetting;
    }

    /**
     * Assigns the widget fields that the OK handler reads later, so it must run before any button
     * can be clicked; show() calls it before creating the dialog.
     */
    private View buildView() {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.mute_option_dialog, null);
        TextView tvDialogTitle = view.findViewById(R.id.modTvTitle);
        muteOptionGroup = view.findViewById(R.id.modRgMuteOptions);
        eightHoursButton = view.findViewById(R.id.modRb8Hrs);
        oneWeekButton = view.findViewById(R.id.modRb1Week);
        oneYearButton = view.findViewById(R.id.modRb1Year);
        notificationsCheck = view.findViewById(R.id.modCbShowNotifications);
        tvDialogTitle.setText(LanguageUtils.passThrough("D54","Mute chat for..."));
        eightHoursButton.setText(ChatData.MuteDuration.Hours8.getLabel());
        oneWeekButton.setText(ChatData.MuteDuration.Weeks1.getLabel());
        oneYearButton.setText(ChatData.MuteDuration.Year1.getLabel());
        notificationsCheck.setText(LanguageUtils.passThrough("D58","Show Notifications"));
        if (muteSetting != null) {
            // Mute types other than one week or one year fall through to the 8-hour option.
            switch (muteSetting.getMuteType()) {
                case FOR_1_WEEK:
                    muteOptionGroup.check(R.id.modRb1Week);
                    break;
                case FOR_1_YEAR:
                    muteOptionGroup.check(R.id.modRb1Year);
                    break;
                default:
                    muteOptionGroup.check(R.id.modRb8Hrs);
                    break;
            }
            notificationsCheck.setChecked(muteSetting.isNotificationOn());
        } else {
            muteOptionGroup.check(R.id.modRb8Hrs);
            notificationsCheck.setChecked(false);
        }
        return view;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The inflated layout carries its own title TextView, so the builder gets no title of its
        // own.
        builder.setTitle((CharSequence) null);
        builder.setView(buildView());
        builder.setNegativeButton(LanguageUtils.passThrough("V50","Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!resultSent) {
                    resultSent = true;
                    // Cancel reports showNotifications as true, while the dismiss paths report
                    // false for the same "not OK" result.
                    resultListener.onMuteSelected(false, -1, true);
                }
                // resultSent is already true here, so the dismissal this triggers cannot report a
                // second time.
                dismiss();
            }
        });
        builder.setPositiveButton(LanguageUtils.passThrough("D27","OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!resultSent) {
                    resultSent = true;
                    // Maps the checked button to a preset index: 8 hours is 0, one week is 1, one
                    // year is 2. For example, with "1 week" checked the listener gets (true, 1,
                    // checkbox). With no button checked the index stays 0.
                    int resId = 0;
                    switch (muteOptionGroup.getCheckedRadioButtonId()) {
                        case R.id.modRb8Hrs:
                            resId = 0;
                            break;
                        case R.id.modRb1Week:
                            resId = 1;
                            break;
                        case R.id.modRb1Year:
                            resId = 2;
                            break;
                    }
                    resultListener.onMuteSelected(true, resId, notificationsCheck.isChecked());
                }
                dismiss();
            }
        });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Covers back presses and outside touches, which setCanceledOnTouchOutside(true) allows.
        // These close the dialog without either button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!resultSent) {
                    resultSent = true;
                    resultListener.onMuteSelected(false, -1, false);
                }
            }
        });

        dialog.show();
    }

    /**
     * Can be called from outside the dialog. If no result has been sent yet, it reports a
     * cancellation. Clearing the dialog reference makes later calls do nothing.
     */
    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
            if (!resultSent) {
                resultSent = true;
                resultListener.onMuteSelected(false, -1, false);
            }
        }
        dialog = null;
    }

    public static interface MuteResultListener {
        /**
         * mutePresetId uses the 0/1/2 mapping from the OK handler, or -1 when the user did not
         * press OK.
         */
        public void onMuteSelected(boolean okSelected, int mutePresetId, boolean showNotifications);
    }
}
