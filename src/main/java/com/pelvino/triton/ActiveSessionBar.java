/*
 * Drives a status bar that shows the user's active call and whiteboard sessions, using one of two
 * layouts: a secondary bar with a single summary text, or a primary bar with up to two "return to
 * call" rows, each with its own elapsed timer. install must receive both layouts before
 * getInstance returns anything but null; it binds the views for the chosen layout and then calls
 * refresh. refresh reads the session ids from ChatManager and the current page from MainActivity
 * to decide what is visible and what it says. onClick sends the user to the matching MainActivity
 * screen. onSessionChanged and onPeersChanged keep peerId1/peerId2 and the pending flags that
 * refresh uses to reload contact names.
 */
package com.pelvino.triton;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.ElapsedTimer;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.mursal.R;

import java.util.List;

public class ActiveSessionBar implements View.OnClickListener {

    private static final String TAG = "bg";
    /**
     * Selects the layout mode: when true, install and refresh use the secondary bar with one
     * summary text; when false, they use the primary bar with two return rows.
     */
    private static boolean primaryFirst = true;

    /**
     * Set only by install, which needs two non-null bars; until then getInstance returns null.
     */
    private static ActiveSessionBar instance = null;

    private LinearLayout primaryBar;
    private RelativeLayout secondaryBar;

    private RelativeLayout returnBar1;
    private RelativeLayout returnBar2;

    private LinearLayout separator;

    private TextView timer1;
    private TextView timer2;
    private TextView returnText1;
    private TextView returnText2;
    private TextView activeSessionText;

    private ElapsedTimer timerTask1 = null;
    private ElapsedTimer timerTask2 = null;

    /**
     * Call numbers currently shown in row 1 and row 2; onSessionChanged compares incoming ids
     * against them.
     */
    private String peerId1 = "";
    private String peerId2 = "";

    /**
     * Set by onSessionChanged and cleared by refresh, which then reapplies the contact to the call
     * before it reads the display name.
     */
    private boolean pending1 = false;
    private boolean pending2 = false;
    
    private ActiveSessionBar() {

    }

    public static ActiveSessionBar getInstance() {
        return instance;
    }

    @Override
    public void onClick(View view) {

        // The two return rows map to positions 0 and 1 of getSessionIds, so they expect at least
        // one and two ids respectively; refresh(false) runs first so the bar reflects current
        // state before navigating.
        switch (view.getId()) {

            case R.id.cmRlReturnToCall:
                refresh(false);
                ChatData.CallSession session = ChatManager.getInstance().findSession(null, ChatManager.getInstance().getSessionIds().get(0));

                if (session == null) {
                    return;
                }

                MainActivity.getInstance().showScreen(ChatData.Screen.CallView, session.callId);

                break;

            case R.id.cmRlReturnToCall2:
                refresh(false);
                session = ChatManager.getInstance().findSession(null, ChatManager.getInstance().getSessionIds().get(1));

                if (session == null) {
                    return;
                }

                MainActivity.getInstance().showScreen(ChatData.Screen.CallView, session.callId);
                break;

            // A click on the summary holder with one session routes by that session's state; with
            // more than one it opens the ActiveSessions list; with none it does nothing.
            case R.id.cmRlActiveSessionHolder:

                List<String> sessionIds = ChatManager.getInstance().getSessionIds();

                if (sessionIds.size() == 1) {

                    session = ChatManager.getInstance().findSession(null, sessionIds.get(0));

                    if (session == null) {
                        return;
                    }

                    if (session.isConnected()) {

                        // For a connected session, screen sharing that is connecting or connected
                        // opens the session list instead of the call view.
                        if (session.screenShareState == ChatData.CallState.Connecting || session.screenShareState == ChatData.CallState.Connected) {
                            // show active sessions
                            MainActivity.getInstance().showScreen(ChatData.Screen.ActiveSessions, null);
                        }
                        else {
                            MainActivity.getInstance().showScreen(ChatData.Screen.CallView, session.callId);
                        }
                    }
                    else {
                        // A session that is not connected only navigates if it is a whiteboard;
                        // any other session ignores the click.
                        if (session.isWhiteboard()) {
                            ChatData.WhiteboardSession whiteboardSession = WhiteboardFragment.findSession(session.sessionId);

                            if (whiteboardSession == null) {
                                return;
                            }

                            // A whiteboard still marked new is not opened; instead a progress
                            // indicator shows, with the count of unread whiteboard session ids.
                            if (whiteboardSession.isNew) {
                                MainActivity.getInstance().showProgress(WhiteboardFragment.unreadSessionIds.size(), true);
                                return;
                            }

                            MainActivity.getInstance().showScreen(ChatData.Screen.Whiteboard, whiteboardSession);
                        }
                        else {
                            return;
                        }
                    }
                }
                else if (sessionIds.size() > 1) {
                    // show active sessions
                    MainActivity.getInstance().showScreen(ChatData.Screen.ActiveSessions, null);
                }
        }
    }

    /**
     * With showTimer true and a started session (startTime not -1), hands the start time and the
     * target view to the timer. Otherwise it stops the timer through a recursive call and writes a
     * state label instead. With showTimer false, only the timer is touched, so session and view
     * may be null.
     */
    private void updateStatus(ElapsedTimer timerTask, TextView timerTextView, ChatData.CallSession session, boolean showTimer) {

        if (showTimer) {
            // if the call has connected, show timer
            if (session.startTime != -1) {
                timerTask.setStartTime(session.startTime);
                timerTask.setTimeView(timerTextView);
            }
            else {
                // stop timer and show call status label instead

                updateStatus(timerTask, timerTextView, null, false);

                String elementId = "";
                String label = "";

                // else show status
                if (session.isMeeting && (session.joinState.equals("trying") || session.joinState.equals("waiting"))) {
                    if (session.joinState.equals("trying")) {
                        elementId = "";
                        label = "TRYING";
                    }
                    else {
                        elementId = "V379";
                        label = "WAITING IN LOBBY";
                    }
                }
                else {
                    switch (session.state) {

                        case Incoming:
                            elementId = "V313";
                            label = "INCOMING";
                            break;
                        case Calling:
                            elementId = "V161";
                            label = "CALLING";
                            break;
                        case Connecting:
                            elementId = "V187";
                            label = "CONNECTING";
                            break;
                        case Connected:
                            elementId = "V188";
                            label = "CONNECTED";
                            break;
                        case Rejected:
                            elementId = "V284";
                            label = "REJECTED";
                            break;
                        case End:
                            elementId = "D289";
                            label = "END";
                            break;
                        // A state outside this list leaves the view's text as it was.
                        default:
                            return;
                    }
                }

                // Each label goes to LanguageUtils.passThrough together with its element id.
                timerTextView.setText(LanguageUtils.passThrough(elementId, label));

            }
        }
        else {
            // The timer can be null because ensureTimer returns null when it has just stopped and
            // cleared one.
            if (timerTask != null) {
                timerTask.stopTimer();
            }
        }
    }

    /**
     * An id of 2 works on timerTask2, and any other id on timerTask1. With a view, it keeps a
     * running timer or creates and starts a new one when none exists or the old one is no longer
     * alive. The new timer's name is TAG plus the id, for example "bg-2". With a null view, it
     * stops the timer, clears the field and returns null, so callers pair ensureTimer(n, null)
     * with updateStatus(..., false).
     */
    private ElapsedTimer ensureTimer(int id, TextView timerText) {

        ElapsedTimer timer = null;

        // ensure timerTask2 exists
        if (id == 2) {
            if (timerText != null) {

                if (timerTask2 == null || !timerTask2.isAlive()) {
                    timerTask2 = new ElapsedTimer(TAG + "-" + id, timerText, true);
                    timerTask2.startTimer();
                }
            }
            else {
                if (timerTask2 == null) {
                    return timerTask2;
                }

                timerTask2.stopTimer();
                timerTask2 = null;
            }

            timer = timerTask2;

            return timer;
        }

        // ensure timerTask1 exists
        if (timerText != null) {

            if (timerTask1 == null || !timerTask1.isAlive()) {
                timerTask1 = new ElapsedTimer(TAG + "-" + id, timerText, true);
                timerTask1.startTimer();
            }
        }
        else {
            if (timerTask1 == null) {
                return timerTask1;
            }

            timerTask1.stopTimer();
            timerTask1 = null;
        }

        timer = timerTask1;

        return timer;
    }

    /**
     * Only a session whose id equals a stored row number triggers a refresh. The matching pending
     * flag makes that refresh reload the contact before redrawing. refresh(true) counts as an
     * active session without asking the manager.
     */
    public void onSessionChanged(String sessionId) {

        // refresh the bar if the changed peer is one shown in a "return to call" bar
        if (peerId1.equals(sessionId)) {
            pending1 = true;
            refresh(true);

        }
        else if (peerId2.equals(sessionId)) {
            pending2 = true;
            refresh(true);
        }

    }

    public void refresh(boolean sessionChanged) {

        ChatData.CallSession call;

        // A reported session change is taken as proof that a session is active, so the manager is
        // only asked when none was reported.
        boolean hasActiveSession = sessionChanged;

        // when no session change was reported, ask the manager whether any session is active
        if(hasActiveSession == false) {
            hasActiveSession = ChatManager.getInstance().hasActiveSession();
        }

        List<String> sessionIds = ChatManager.getInstance().getSessionIds();

        // the bars stay hidden while the call view, the active sessions list or a whiteboard is shown
        if (hasActiveSession && (MainActivity.isPage(ChatData.Screen.CallView) ||
                MainActivity.isPage(ChatData.Screen.ActiveSessions) ||
                MainActivity.isPage(ChatData.Screen.Whiteboard))) {
            hasActiveSession = false;
        }

        // Summary mode. Every early return below leaves the secondary bar as it was last set.
        if (primaryFirst) {

            // no active session: hide both bars
            if (!hasActiveSession || sessionIds.size() <= 0)  {

                if (secondaryBar != null) {
                    secondaryBar.setVisibility(View.GONE);
                }

                if (primaryBar != null) {
                    primaryBar.setVisibility(View.GONE);
                }

                VideoOverlayManager.setOverlayVisible(false);

                return;
            }

            // This default summary is used when there are several sessions; a single session
            // replaces it below.
            String sessionText = LanguageUtils.passThrough("", " Active sessions..");

            // With several sessions the overlay is turned on only when exactly one of them is
            // video. For example, audio plus video gives a count of 1 and the overlay is shown,
            // while two video calls give 2 and the overlay is left unchanged.
            if (sessionIds.size() > 1) {

                activeSessionText.setText(sessionText);

                ChatData.CallSession temp;
                int videoCount = 0;

                for (String loopSessionId : sessionIds) {
                    temp = ChatManager.getInstance().findSession(null, loopSessionId);

                    if (temp != null && temp.isVideoCall()) {
                        videoCount++;
                    }
                }

                if (videoCount == 1) {
                    VideoOverlayManager.setOverlayVisible(true);
                }

                if (primaryBar != null) {
                    primaryBar.setVisibility(View.GONE);
                }

                // When the bar exists, execution falls through to the final
                // setVisibility(VISIBLE).
                if (secondaryBar == null) {
                    return;
                }

            }
            else {

                if (TextUtils.isEmpty(sessionIds.get(0))) {
                    return;
                }

                // get the active sessions that match this sessionId
                call = ChatManager.getInstance().findSession(null, sessionIds.get(0));

                if (call == null) {
                    return;
                }

                ChatData.Contact contact;

                // For a conference whose number is the user's own address, the user's own contact
                // is used. Otherwise the contact is looked up by number and created when it is
                // missing, so contact is non-null below.
                if (call.isConference && MainActivity.isOwnAddress(call.number)) {
                    contact = ChatData.Contact.self(false);
                }
                else {
                    contact = ChatManager.getInstance().getContactByNumber(call.number);

                    if (contact == null) {
                        contact = ChatManager.getInstance().getOrCreateContact(call.number, null, null);
                    }
                }

                // Text priority: whiteboard (with or without conference), then conference, then a
                // plain video or audio call. For the user's own conference, MainActivity.session
                // supplies the name; otherwise the contact's name is used, for audio and for every
                // other media type alike.
                if (call.isWhiteboard()) {
                    if (call.isConference) {
                        sessionText = LanguageUtils.formatString("", "Whiteboard Conference with %s", call.displayName);
                    }
                    else {
                        sessionText = LanguageUtils.formatString("", "Whiteboard with %s", call.displayName);
                    }
                }
                else if (call.isConference) {
                    if (call.mediaType == ChatData.CallMediaType.Audio) {
                        if (MainActivity.isOwnAddress(call.number)) {
                            sessionText = LanguageUtils.formatString("", "%s's Conference...", MainActivity.session.displayName);
                        }
                        else {
                            sessionText = LanguageUtils.formatString("", "%s's Conference...", contact.displayName);
                        }
                    }
                    else {
                        if (MainActivity.isOwnAddress(call.number)) {
                            sessionText = LanguageUtils.formatString("", "%s's Conference...", MainActivity.session.displayName);
                        }
                        else {
                            sessionText = LanguageUtils.formatString("", "%s's Conference...", contact.displayName);
                        }
                    }
                }
                else {
                    if (call.isVideoCall()) {
                        sessionText = LanguageUtils.formatString("", "Video call with %s", call.displayName);
                    }
                    else {
                        sessionText = LanguageUtils.formatString("", "Audio call with %s", call.displayName);
                    }
                }

                activeSessionText.setText(sessionText);

                if (primaryBar != null) {
                    primaryBar.setVisibility(View.GONE);
                }

                // For a single session, the bar is initially shown only for whiteboards. A session
                // that is not connected still reaches the final VISIBLE below.
                if (secondaryBar != null) {

                    if (call.isWhiteboard()) {
                        secondaryBar.setVisibility(View.VISIBLE);
                    }
                    else {
                        secondaryBar.setVisibility(View.GONE);
                    }
                }

                // A connected single session never reaches the final VISIBLE. On the screen share
                // page, a call that is not video returns without showing the overlay. A pending
                // open clears its flag before opening the call view, so a later refresh does not
                // open it again. Every other case shows the video overlay.
                if (call.isConnected()) {

                    // on the screen share page only a video call shows the overlay
                    if (MainActivity.isPage(ChatData.Screen.ScreenShare)) {

                        if (call.isVideoCall()) {
                            // show video overlay
                        }
                        else {
                            return;
                        }
                    }

                    else if (call.pendingOpen) {
                        call.pendingOpen = false;
                        MainActivity.getInstance().showScreen(ChatData.Screen.CallView, call.sessionId);
                        return;
                    }
                    VideoOverlayManager.setOverlayVisible(true);
                    return;
                }
            }

            // Reached with several sessions, or with one session that is not connected.
            secondaryBar.setVisibility(View.VISIBLE);
        }
        else {

            // no active session: hide both bars and stop the timers
            if (!hasActiveSession || sessionIds.size() == 0) {

                // Clearing the texts and stopping both timers means a later refresh starts the
                // rows fresh.
                if (primaryBar != null) {

                    primaryBar.setVisibility(View.GONE);
                    returnText1.setText("");
                    returnText2.setText("");

                    ElapsedTimer timer = ensureTimer(1, null);
                    updateStatus(timer, null, null, false);

                    timer = ensureTimer(2, null);
                    updateStatus(timer, null, null, false);
                }

                if (secondaryBar != null) {
                    secondaryBar.setVisibility(View.GONE);
                }

                return;
            }

            // drop the first session flagged with "p2pconvert" from the list
            if (sessionIds.size() >= 2) {

                for (String tempSessionId : sessionIds) {
                    if (ChatManager.getInstance().findSession(tempSessionId, tempSessionId).properties.containsKey("p2pconvert")) {
                        sessionIds.remove(tempSessionId);
                        break;
                    }
                }
            }

            // ensure that the return to call bar is visible (could have been set invisible by a previous refresh)
            if (!primaryFirst) {
                secondaryBar.setVisibility(View.GONE);
                primaryBar.setVisibility(View.VISIBLE);
            }

            boolean hide1 = false;
            boolean hide2 = false;

            // With two sessions on the call view, the row for the call already on screen is
            // hidden. CallViewFragment's id is compared with each session id, and a null id is
            // replaced so equals can be called.
            if (sessionIds.size() == 2 && MainActivity.isPage(ChatData.Screen.CallView)) {
                String tempCallId = CallViewFragment.getCallId();

                if (tempCallId == null) {
                    tempCallId = "";
                }

                if (tempCallId.equals(sessionIds.get(0))) {
                    hide1 = true;
                }
                if (tempCallId.equals(sessionIds.get(1))) {
                    hide2 = true;
                }
            }

            call = ChatManager.getInstance().findSession(null, sessionIds.get(0));

            if (!hide1) {

                // The timer is ensured before updateStatus so the label or elapsed time lands in
                // timer1.
                returnBar1.setVisibility(View.VISIBLE);

                ElapsedTimer timer = ensureTimer(1, timer1);
                updateStatus(timer, timer1, call, true);

                returnText1.setText(LanguageUtils.passThrough("V417", "Tap to return to "));

                if (call.isConference) {
                    returnText1.append(LanguageUtils.passThrough("D92", "Conference"));
                } else {
                    if (call.isVideoCall()) {
                        returnText1.append(LanguageUtils.passThrough("D82", "Video call"));
                    } else {
                        returnText1.append(LanguageUtils.passThrough("V444", "Audio call"));
                    }
                }

                // peerId1 is stored as the call number; onSessionChanged later compares incoming
                // ids against it.
                peerId1 = call.number;

                if (pending1) {
                    pending1 = false;
                    // Reapplying the contact before the append below makes the displayed name
                    // reflect the latest contact data.
                    call.applyContact(ChatManager.getInstance().getContactByNumber(call.number));
                }

                returnText1.append(" - " + call.displayName);

                separator.setVisibility(View.VISIBLE);

            } else {

                // Hiding row 1 also hides the separator and stops timer 1.
                separator.setVisibility(View.GONE);
                returnBar1.setVisibility(View.GONE);

                returnText1.setText("");

                ElapsedTimer timer = ensureTimer(1, null);
                updateStatus(timer, null, null, false);
            }

            // Row 2 appears only when exactly two sessions remain after the p2pconvert removal.
            if (!hide2 && sessionIds.size() == 2) {
                returnBar2.setVisibility(View.VISIBLE);

                call = ChatManager.getInstance().findSession(null, sessionIds.get(1));

                ElapsedTimer timer = ensureTimer(2, timer2);
                updateStatus(timer, timer2, call, true);

                returnText2.setText(LanguageUtils.passThrough("", "Tap to return to "));

                if (call.isConference) {
                    returnText2.append(LanguageUtils.passThrough("D92", "Conference"));
                } else {
                    if (call.isVideoCall()) {
                        returnText2.append(LanguageUtils.passThrough("D82", "Video call"));
                    } else {
                        returnText2.append(LanguageUtils.passThrough("V444", "Audio call"));
                    }
                }

                peerId2 = call.number;

                if (pending2) {
                    pending2 = false;
                    call.applyContact(ChatManager.getInstance().getContactByNumber(call.number));
                }

                returnText2.append(" - " + call.displayName);

            } else {

                // When row 2 is hidden, the separator is hidden as well, even if row 1 showed it.
                separator.setVisibility(View.GONE);
                returnBar2.setVisibility(View.GONE);

                returnText2.setText("");

                ElapsedTimer timer = ensureTimer(2, null);
                updateStatus(timer, null, null, false);
            }
        }
    }

    /**
     * Stores the call numbers of the first two sessions as the row peers and clears any missing
     * peer together with its pending flag. Any count other than two clears row 2; for example,
     * three sessions leave peerId2 empty. It then asks the session list fragment to redraw, if one
     * exists.
     */
    public void onPeersChanged() {

        List<String> sessionIds = ChatManager.getInstance().getSessionIds();

        // get peer ids from active sessions
        if (sessionIds.size() != 0) {
            peerId1 = ChatManager.getInstance().findSession(null, sessionIds.get(0)).number;

            if (sessionIds.size() == 2) {
                peerId2 = ChatManager.getInstance().findSession(null, sessionIds.get(1)).number;
            }
            else {
                peerId2 = "";
                pending2 = false;
            }
        }
        else {
            peerId1 = "";
            pending1 = false;
            peerId2 = "";
            pending2 = false;
        }

        if (SessionListFragment.getInstance() != null) {
            SessionListFragment.getInstance().refreshList();
        }

    }

    /**
     * Finds both return rows, their texts and timers, and the separator inside the primary layout,
     * then listens for clicks on the rows. It colours primaryBar, so install must have set that
     * field first, and it ends with a refresh.
     */
    private void bindViews(LinearLayout linearLayout) {

        returnBar1 = (RelativeLayout) linearLayout.findViewById(R.id.cmRlReturnToCall);
        returnText1 = (TextView) linearLayout.findViewById(R.id.cmTvReturnToCallText);
        timer1 = (TextView) linearLayout.findViewById(R.id.cmTvReturnToCallTimer);

        separator = (LinearLayout) linearLayout.findViewById(R.id.cmLlSeparator2);

        returnBar2 = (RelativeLayout) linearLayout.findViewById(R.id.cmRlReturnToCall2);
        returnText2 = (TextView) linearLayout.findViewById(R.id.cmTvReturnToCallText2);
        timer2 = (TextView) linearLayout.findViewById(R.id.cmTvReturnToCallTimer2);

        returnBar1.setOnClickListener(this);
        returnBar2.setOnClickListener(this);

        primaryBar.setBackgroundColor(MainActivity.getSurfaceColor());

        refresh(false);
    }

    /**
     * Does nothing unless both layouts are given. Calling it again reuses the singleton and
     * rebinds it to the new layouts. The unused bar is hidden, and the bar for the current mode is
     * bound.
     */
    public static void install(LinearLayout primaryBar, RelativeLayout secondaryBar) {

        if (primaryBar == null || secondaryBar == null) {
            return;
        }

        if (instance == null) {
            instance = new ActiveSessionBar();
        }

        instance.primaryBar = primaryBar;
        instance.secondaryBar = secondaryBar;

        if (primaryFirst) {
            primaryBar.setVisibility(View.GONE);
            instance.bindActiveSession(secondaryBar);
        }
        else {
            secondaryBar.setVisibility(View.GONE);
            instance.bindViews(primaryBar);
        }
    }

    /**
     * Makes the whole secondary bar clickable and finds its summary text view, then refreshes so
     * the text is filled in at once.
     */
    private void bindActiveSession(RelativeLayout linearLayout) {

        secondaryBar.setOnClickListener(this);
        activeSessionText = (TextView) linearLayout.findViewById(R.id.cmTvActiveSession);

        refresh(false);
    }
}
