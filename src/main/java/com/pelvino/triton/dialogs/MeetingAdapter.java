package com.pelvino.triton.dialogs;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.CallManager;
import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * List of scheduled meetings for the meetings screen and the meetings dialog. Each row shows the
 * title, the time span, the host and the participants. Tapping a row opens the meeting; a meeting
 * in progress also offers Join. Rows are rebuilt every minute so Join appears when a meeting
 * starts, until release().
 */
public class MeetingAdapter extends RecyclerView.Adapter<MeetingAdapter.MeetingHolder> {

    private static final long REFRESH_INTERVAL_MS = 60 * 1000;

    private final Activity activity;
    private final List<ChatData.Meeting> meetings = new ArrayList<>();
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private Runnable onOpenListener;
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm", Locale.getDefault());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    public MeetingAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates the list view once; buildView reuses it.
     */
    public void setup() {
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setAdapter(this);
    }

    /**
     * Fills the list with a copy of meetings, in the given order, and returns the list view.
     */
    public RecyclerView buildView(List<ChatData.Meeting> meetings) {
        if (recyclerView == null) {
            setup();
        }
        this.meetings.clear();
        this.meetings.addAll(meetings);
        notifyDataSetChanged();

        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, REFRESH_INTERVAL_MS);
        return recyclerView;
    }

    /**
     * Runs after a row opened its meeting, e.g. to close a dialog showing the list.
     */
    public void setOnOpenListener(Runnable listener) {
        this.onOpenListener = listener;
    }

    /**
     * Stops the minute refresh. buildView starts it again.
     */
    public void release() {
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public int getItemCount() {
        return meetings.size();
    }

    @Override
    public MeetingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int padding = ScreenUtils.dpToPx(12);

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        MeetingHolder holder = new MeetingHolder(row);
        holder.titleText = new TextView(activity);
        holder.titleText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.titleText.setTextSize(16);
        holder.timeText = new TextView(activity);
        holder.hostText = new TextView(activity);
        holder.participantsText = new TextView(activity);
        holder.participantsText.setSingleLine(true);
        holder.participantsText.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(holder.titleText);
        texts.addView(holder.timeText);
        texts.addView(holder.hostText);
        texts.addView(holder.participantsText);

        holder.joinButton = new TextView(activity);
        holder.joinButton.setText(LanguageUtils.passThrough("", "Join"));
        holder.joinButton.setTypeface(Typeface.DEFAULT_BOLD);
        holder.joinButton.setPadding(padding, padding / 2, padding, padding / 2);
        row.addView(holder.joinButton);

        return holder;
    }

    @Override
    public void onBindViewHolder(MeetingHolder holder, int position) {
        final ChatData.Meeting meeting = meetings.get(position);

        holder.itemView.setBackgroundColor(MainActivity.getPageBackgroundColor());
        holder.titleText.setText(meeting.title);
        holder.titleText.setTextColor(MainActivity.getPrimaryColor());
        holder.timeText.setText(formatSpan(meeting));
        holder.hostText.setText(TextUtils.isEmpty(meeting.host) ? "" :
                LanguageUtils.formatString("", "Host: %s", CallManager.getDisplayName(meeting.host)));
        holder.participantsText.setText(meeting.participantNames());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.getInstance().showScreen(ChatData.Screen.CreateMeeting, meeting);
                if (onOpenListener != null) {
                    onOpenListener.run();
                }
            }
        });

        if (meeting.isInProgress() && !meeting.isCancelled) {
            holder.joinButton.setVisibility(View.VISIBLE);
            holder.joinButton.setTextColor(MainActivity.getAccentColor());
            holder.joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CallManager.joinMeeting(meeting);
                    if (onOpenListener != null) {
                        onOpenListener.run();
                    }
                }
            });
        } else {
            holder.joinButton.setVisibility(View.GONE);
            holder.joinButton.setOnClickListener(null);
        }
    }

    /**
     * "Mon, 02 Mar 2026 10:00 - 11:00"; an unset end shows the start only.
     */
    private String formatSpan(ChatData.Meeting meeting) {
        if (meeting.startTime <= 0) {
            return "";
        }
        String span = dayFormat.format(new Date(meeting.startTime));
        if (meeting.endTime > 0) {
            span += " - " + timeFormat.format(new Date(meeting.endTime));
        }
        return span;
    }

    static class MeetingHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView timeText;
        TextView hostText;
        TextView participantsText;
        TextView joinButton;

        MeetingHolder(View itemView) {
            super(itemView);
        }
    }
}
