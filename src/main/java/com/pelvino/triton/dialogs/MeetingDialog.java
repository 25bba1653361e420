package com.pelvino.triton.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ScreenUtils;

import java.util.List;

/**
 * Dialog listing the meetings others have scheduled with this user since the list was last
 * closed (ChatManager.showMeetingDialog). Closing it records the time, so the same meetings are
 * not offered again; opening a meeting from the list closes it too.
 */
public class MeetingDialog extends Dialog {

    private final Activity activity;
    private MeetingAdapter adapter;
    private FrameLayout listHolder;

    public MeetingDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Builds the dialog view: a title, the list and a Close button.
     */
    public void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = ScreenUtils.dpToPx(12);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(MainActivity.getPageBackgroundColor());

        TextView titleView = new TextView(activity);
        titleView.setText(LanguageUtils.passThrough("", "Meetings"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(18);
        titleView.setTextColor(MainActivity.getPrimaryColor());
        titleView.setPadding(padding, padding, padding, padding);
        root.addView(titleView);

        listHolder = new FrameLayout(activity);
        root.addView(listHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.dpToPx(320)));

        TextView closeButton = new TextView(activity);
        closeButton.setText(LanguageUtils.passThrough("", "Close"));
        closeButton.setTypeface(Typeface.DEFAULT_BOLD);
        closeButton.setTextColor(MainActivity.getAccentColor());
        closeButton.setGravity(Gravity.END);
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        root.addView(closeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        adapter = new MeetingAdapter(activity);
        adapter.setup();
        adapter.setOnOpenListener(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // ChatManager.getMeetings(true) offers only meetings created after this time.
                AppPrefs.setMeetingListClosedOn(String.valueOf(System.currentTimeMillis()));
                adapter.release();
            }
        });
    }

    public void setMeetings(List<ChatData.Meeting> meetings) {
        View list = adapter.buildView(meetings);
        if (list.getParent() != null) {
            ((ViewGroup) list.getParent()).removeView(list);
        }
        listHolder.removeAllViews();
        listHolder.addView(list);
    }
}
