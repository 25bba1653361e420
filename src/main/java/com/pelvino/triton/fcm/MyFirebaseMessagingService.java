/*
 * Receives Firebase data messages whose "message" field holds Base64-encoded XML, parses each into
 * a ChatMessage, and keeps a pending list of them saved under ".gcm.dat" through AppPrefs.
 * onMessageReceived first checks whether a message ends, supersedes or repeats a stored call
 * session, then updateNotifications merges it into the list and recounts messages, chats and
 * missed calls. showNotification builds one system notification whose text and actions depend on
 * those counts. The static handler, ring-timeout runnable, NotificationManager, alert times and
 * callAlerted are shared by every service instance, so timeouts and alert throttling carry over
 * between deliveries. Three seconds after the last stored message, deliverPendingRunnable passes
 * the list to the SDK through takePendingFcmInfos(true), which empties it, and then clears all
 * notifications.
 */
package com.pelvino.triton.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.ChatViewFragment;
import com.pelvino.triton.CallManager;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PendingIntentNotification;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BadgeHelper;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.PageFetcher;
import com.pelvino.triton.apputils.ShareContact;
import com.pelvino.triton.apputils.ShareLocation;
import com.pelvino.triton.drawing.Sticker;
import com.pelvino.tritonsdk.MOCA_FCM_INFO;
import com.pelvino.tritonsdk.Moca;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements PageFetcher.FetchListener so that notifyCallRejected can pass this service as the
 * fetch callback; onResult ignores the outcome.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService implements PageFetcher.FetchListener {
    private static final String TAG = "MyFirebaseMessagingService";

    /**
     * Shared by all service instances. Only the ring timeout is queued; the missed marking and the
     * removal run at once. Each new pendingRunnable first removes the previous one from the queue.
     */
    private static Handler handler = new Handler();
    /**
     * Holds the ring timeout built by the ringing branch of showNotification; the ended-call
     * branch, scheduleRemoval, cancelPendingRunnable and every call notification remove it from
     * handler.
     */
    private static Runnable pendingRunnable;
    /**
     * Created lazily by showNotification from the Context it is given; until the first
     * notification is posted, cancelNotification and cancelAllNotifications do nothing.
     */
    private static NotificationManager notificationManager = null;
    /**
     * Wall-clock millisecond times of the last message alert and the last call alert; -1 means
     * none yet, so the first 5000 ms throttle check passes.
     */
    private static long lastAlertTime = -1, lastCallAlertTime = -1;
    /**
     * Set once a call alert has sounded and cleared when the call is resolved; while set, a chat
     * message gets no sound or vibration of its own, so it cannot replace the call's alert.
     */
    private static boolean callAlerted = false;

    /**
     * Takes an id built by MainActivity.buildNotificationId, the same ids that showNotification
     * posts under.
     */
    public static void cancelNotification(int notificationId) {
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    public static void cancelPendingRunnable() {
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
    }

    /**
     * Posted 3 seconds after each message that reaches updateNotifications, and restarted on each
     * new one, so a burst of messages is handed over once. If the main activity, its session or
     * the SDK is missing, it returns and the stored list waits for a later run.
     */
    private Runnable deliverPendingRunnable = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.getInstance() == null ||
                    MainActivity.session == null ||
                    Moca.instance() == null) {
                return;
            }

            // Passing true empties .gcm.dat after reading, so the same items are not handed over
            // twice.
            List<MOCA_FCM_INFO> pendingItems = takePendingFcmInfos(true);
            Moca.instance().handleFcmMessages(MainActivity.getInstance().getIntent(), pendingItems, true);

            // Removes every notification of the app, not only those for the items just delivered.
            cancelAllNotifications();
        }
    };

    /**
     * Per-instance counters: updateNotifications and countMissedCalls rebuild them for each
     * message, and showNotification reads them to choose between single-sender text and a summary.
     */
    private int chatCount = 0;
    private int messageCount = 0;
    private int missedCallCount = 0;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // Local broadcast "registrationComplete" carries the new token under "token"; the SDK
        // gets it through CallManager.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", s);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        CallManager.setDeviceToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // AppPrefs must be initialised before the loadObject and saveObject calls below; a failure
        // here is ignored and processing continues.
        try {
            AppPrefs.init(this);
        } catch (Exception e) {
        }

        Map<String, String> data = remoteMessage.getData();

        if (data.size() > 0) {
            if (data.size() == 0) {
                return;
            }

        }

        // The payload is Base64-encoded XML
        String messagePayload = data.get("message");
        // A missing or empty "message" field ends handling; nothing is stored or shown.
        if (TextUtils.isEmpty(messagePayload)) {
            return;
        }

        // Flag 0 is Base64.DEFAULT.
        byte[] decodedBytes = Base64.decode(messagePayload, 0);
        if (decodedBytes == null) {
            return;
        }

        // Decoded with the platform's default charset.
        String xmlMessage = new String(decodedBytes);
        if (TextUtils.isEmpty(xmlMessage)) {
            return;
        }

        ChatMessage parsed = new ChatMessage();
        // A "<br>" just before the closing msg tag is removed before parsing, e.g.
        // "<msg>hi<br></msg>" becomes "<msg>hi</msg>".
        String cleaned = xmlMessage.replace("<br></msg>", "</msg>");

        String resourceAppName = getResources().getString(R.string.app_name);
        MainActivity.setAppName(resourceAppName, false);

        // Messages that fail to parse, are blank or lack a sender or recipient are dropped without
        // notice.
        if (!parsed.parseXml(cleaned) || parsed.isBlank() || !parsed.hasFromAndTo()) {
            return;
        }

        // The receive time, not a time from the payload, becomes the timestamp; it drives the
        // one-hour cutoff in takePendingFcmInfos and the notification's when field.
        parsed.setTimestamp(System.currentTimeMillis());

        if (parsed.isAvCall()) {
            // A call without an id gets one built from "log_", the sender and the timestamp (e.g.
            // "log_1001_5000") and then replaced by its md5 form, so session matching by getCallId
            // still works.
            if (TextUtils.isEmpty(parsed.getCallId())) {
                parsed.setCallId("log_" + parsed.getFrom() + "_" + parsed.getTimestamp());

                String hashedCallId = AppUtils.md5(parsed.getCallId(), true);
                parsed.setCallId(hashedCallId);
            }

            // A group call with no session status is treated as a new "request".
            if (TextUtils.isEmpty(parsed.getSessionStatus()) && parsed.isGroup()) {
                parsed.setSessionStatus("request");
            }
        }


        // What happens next depends on whether a pending list exists and whether it holds an item
        // with this message's call id.
        Object savedItems = AppPrefs.loadObject(".gcm.dat");
        if (savedItems != null) {
            final List<ChatMessage> storedList = (List<ChatMessage>) savedItems;

            // Matching uses only the call id, so for chat messages that id also serves as the
            // session key.
            final ChatMessage existingMatch = findSameSession(storedList, parsed);
            if (existingMatch != null) {
                // removeCallbacks drops any pending 45-second ring timeout for this call before
                // the stored entry is marked missed on this thread.
                if (parsed.isEndedCall()) {
                    handler.removeCallbacks(pendingRunnable);
                    existingMatch.setStatus("missed");
                    existingMatch.setAnswered(true);

                    countMissedCalls(storedList);
                    showNotification(MyFirebaseMessagingService.this, existingMatch);
                    callAlerted = false;

                    AppPrefs.saveObject(".gcm.dat", storedList);
                    return;
                }

                // Answered on another device: the stored entry is removed, its notification is
                // cancelled and the ring alert ends.
                if (parsed.isAcceptedElsewhere()) {
                    scheduleRemoval(storedList, existingMatch);
                    return;
                }

                // Any other repeat of a stored session is marked as a duplicate and still
                // continues to updateNotifications.
                parsed.markDuplicate();

            } else {
                // No stored item shares this id; the next step looks for a different call that is
                // still ringing.
                ChatMessage ongoingCall = findRingingCall(storedList);
                if (ongoingCall != null && parsed.isAvCall()) {
                    boolean sameSession = ongoingCall.getCallId().equals(parsed.getCallId());
                    // Only a new call that has not ended reaches the branches below; an ended
                    // message for another session drops through to the KFENDCID record.
                    if (!sameSession && !parsed.isEndedCall()) {
                        if (parsed.isAcceptedElsewhere()) {
                            parsed.setAnswered(true);
                            scheduleRemoval(storedList, parsed);
                            return;
                        }

                        // Another call is already ringing, so this one is reported as missed
                        parsed.setStatus("missed");
                        parsed.setAnswered(true);

                        // Counted from the stored list, which does not contain this message,
                        // before showNotification reads missedCallCount.
                        countMissedCalls(storedList);
                        showNotification(this, parsed);
                        // Reports the refusal by fetching the message's reject URL with
                        // sessionstatus=Noanswer.
                        notifyCallRejected(parsed);

                        callAlerted = false;
                        // Called with false, false, as in each path here that ends a call alert.
                        AppUtils.updateWakeLock(getApplicationContext(), false, false);
                        AppPrefs.saveObject(".gcm.dat", storedList);
                        return;
                    }

                    if (parsed.isEndedCall()) {
                        // While another call rings, any call message stops here: an ended one only
                        // has its id recorded under KFENDCID, and none of them is stored or shown.
                        AppPrefs.setString(-1, "KFENDCID", parsed.getCallId());
                    }
                    return;
                }

                // With no call ringing, an answered-elsewhere message is removed from the list
                // (where it may not be present) and the alert state is reset.
                if (parsed.isAcceptedElsewhere()) {
                    parsed.setAnswered(true);

                    scheduleRemoval(storedList, parsed);
                    return;
                }

                // An ended call with no stored session is only recorded under KFENDCID; no
                // notification follows.
                if (parsed.isEndedCall()) {
                    AppPrefs.setString(-1, "KFENDCID", parsed.getCallId());
                    return;
                }
            }

        } else {
            // With no stored list there is nothing to remove, so an answered-elsewhere message
            // only gets its flag set and handling stops.
            if (parsed.isAcceptedElsewhere()) {
                parsed.setAnswered(true);
                return;
            }

            if (parsed.isEndedCall()) {
                AppPrefs.setString(-1, "KFENDCID", parsed.getCallId());
                return;
            }
        }

        // Only messages that were not handled above reach here: new messages, duplicates of a
        // stored session, and calls that arrive when none is ringing.
        updateNotifications(parsed);

        // Removing before posting restarts the 3-second window, e.g. messages at 0 s and 2 s lead
        // to a single delivery at 5 s.
        handler.removeCallbacks(deliverPendingRunnable);
        handler.postDelayed(deliverPendingRunnable, 3000);

        // Silent messages are stored and delivered but get no notification here; an edit or recall
        // may already have refreshed one inside updateNotifications.
        if (parsed.isSilent()) {
            return;
        }

        showNotification(this, parsed);



        // The badge is refreshed and its count raised by one, only for messages that got a
        // notification here.
        BadgeHelper.updateBadge(this);
        incrementCounter();

    }

    /**
     * Builds and posts one notification for a message, using the counts left by
     * updateNotifications or countMissedCalls, which must run first for summary text to be right.
     * It picks the id by category, builds the text, tap intent and sound or vibration, and for a
     * ringing call with no activity open it adds Accept, Reject and Dismiss actions and arms the
     * 45-second timeout.
     */
    private void showNotification(Context context, ChatMessage parsed) {
        if (parsed == null) {
            return;
        }

        if (!parsed.hasFromAndTo()) {
            return;
        }

        // Used as the small icon resource id; -1 means none was given, and it is replaced with the
        // app icon further down.
        int priority = parsed.getPriority();

        String title = this.getResources().getString(R.string.app_name);
        String text = CallManager.getDisplayName(parsed.getFrom());
        String imType = parsed.getType();

        // Types counted as chat content; the action types on the next line share their
        // notification slot.
        boolean isImType = imType.equals("im") || imType.equals("gim") || imType.equals("groupim") ||
                imType.equals("groupfile") || imType.equals("file") ||
                imType.equals("imedit");

        boolean isImActionType = imType.equals("deleteim") || imType.equals("recallim") || imType.equals("imread");
        // Any call message that is not ringing, ended ones included, counts as missed for choosing
        // the id and the text.
        boolean missedCall = parsed.isAvCall() && !parsed.isRinging();
        boolean onlyNotifyMe = parsed.isNotify();

        int actionNotificationId;
        // All chat messages share one "msg" id so they collapse into one summary; missed calls
        // share one id per group id; notify-me pings get one per sender; other types get one per
        // sender, type and group.
        if (isImType || isImActionType) {
            actionNotificationId = MainActivity.buildNotificationId(null, "msg", null);
        } else if (missedCall) {
            actionNotificationId = MainActivity.buildNotificationId(null, "missed_call", parsed.getGroupId());
        } else if (onlyNotifyMe) {
            actionNotificationId = MainActivity.buildNotificationId(parsed.getFrom(), "notify", null);
        } else {
            actionNotificationId = MainActivity.buildNotificationId(parsed.getFrom(), imType, parsed.getGroupId());
        }

        // Read again from the package-named preferences on every call.
        boolean chatPreviewOff = isChatPreviewOff(context);

        String bodyText;
        // For a call that has not ended, the text comes from a CallSession built from the message:
        // ringing gives an incoming call, and anything else gives a missed call with end reason
        // "timeout".
        if (parsed.isAvCall() && !parsed.isEndedCall()) {
            ChatData.CallSession c = new ChatData.CallSession(parsed.getFrom(), parsed.getDisplayName());
            c.startTime = parsed.getTimestamp();
            c.callId = c.sessionId = parsed.getCallId();
            c.mediaType = parsed.isAudioCall() ? ChatData.CallMediaType.Audio : ChatData.CallMediaType.Video;
            c.isGroupCall = parsed.isGroup();

            if (parsed.isRinging()) {
                c.direction = ChatData.CallDirection.Incoming;
                c.state = ChatData.CallState.Incoming;
            } else {
                c.endReason = "timeout";
                c.direction = ChatData.CallDirection.Missed;
            }

            bodyText = MainActivity.buildNotificationText(imType, c, chatPreviewOff, null);

            // The open chat is refreshed on the handler's thread and checked again there, since it
            // may close before the post runs.
            if (ChatViewFragment.isChatOpen()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ChatViewFragment.isChatOpen()) {
                            ChatViewFragment.getInstance().refreshListView(true);
                        }
                    }
                });
            }
        } else if (onlyNotifyMe) {
            bodyText = "Try to reach you...";
        } else {
            String notificationText = getNotificationText(parsed);
            bodyText = MainActivity.buildNotificationText(imType, null, chatPreviewOff, notificationText);
        }

        // Text choice, e.g. messageCount 3 across chatCount 2 gives "3 messages from 2 chats.";
        // missedCallCount 2 gives "2 missed calls"; otherwise a single item gives "Sender -
        // body.", with the group name in front for a group.
        if ((!isImType && !isImActionType) || messageCount <= 1) {
            if (!missedCall || missedCallCount <= 1) {
                if (!TextUtils.isEmpty(bodyText)) {
                    if (parsed.isGroup()) {
                        text = CallManager.getDisplayName(parsed.getFrom());

                        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(parsed.getGroupDisplayName())) {
                            text = parsed.getGroupDisplayName() + " - " + text;
                        }
                    }

                    text += " - " + bodyText + ".";
                }
            } else {
                text = missedCallCount + " missed calls";
            }
        } else {
            text = messageCount + " messages from " + chatCount + " chats.";
        }

        // chatCount goes into the intent as NTY_USER_COUNT.
        parsed.setPendingCount(chatCount);

        if (priority == -1) {
            parsed.setPriority(R.drawable.app_icon);
        }

        // Used when the sender has no display name and there was no body to append.
        if (TextUtils.isEmpty(text)) {
            text = "Notification";
        }

        // A tap opens PendingIntentNotification with sender, group, id, type, time, session id and
        // any reject URL as extras.
        Intent intent = new Intent(context, PendingIntentNotification.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NTY_FCM", true);
        intent.putExtra("NOTIFY", onlyNotifyMe);
        intent.putExtra("NTY_USER", parsed.getFrom());
        intent.putExtra("NTY_IS_GROUP", parsed.isGroup());
        intent.putExtra("NTY_GROUP_ID", parsed.getGroupId());
        intent.putExtra("NTY_ID", actionNotificationId);
        intent.putExtra("NTY_USER_COUNT", parsed.getPendingCount());

        // For AV calls, body text containing "missed", in any case, marks the tap as a
        // missed-call open.
        if (parsed.isAvCall() && bodyText != null && bodyText.toLowerCase().contains("missed")) {
            intent.putExtra("NTY_STYPE", "missed");
        } else {
            intent.putExtra("NTY_STYPE", imType);
        }

        intent.putExtra("NTY_TIME", parsed.getTimestamp());

        if (!TextUtils.isEmpty(parsed.rejectUrl)) {
            intent.putExtra("NTY_RJTURL", parsed.rejectUrl);
        }

        intent.putExtra("NTY_SID", parsed.getCallId());
        intent.putExtra("TEST-KEY-STYPE", "TEST-VALUE-" + imType);

        if (parsed.isAvCall()) {
            // Call intents carry their own action; the action buttons below copy this intent and
            // replace that action.
            intent.setAction("AVCONTENT");
        }

        // The notification id doubles as the request code, so each id keeps its own PendingIntent
        // and FLAG_UPDATE_CURRENT swaps in new extras on each repost.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, actionNotificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        String channelId = MainActivity.CHANNEL_ID;

        // On Android O and later the channel is created once with high importance; an existing
        // channel is kept as it is, so changes to these settings do not reach a device that
        // already has it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

            if (channel == null) {
                channel = new NotificationChannel(channelId, MainActivity.CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

        // Alerts are throttled to at most one per 5 seconds
        boolean canAlertCall = parsed.isAvCall() && !parsed.isEndedCall() &&
                ((System.currentTimeMillis() - lastCallAlertTime) > 5000);
        // Uses the message's own isImType(), which is separate from the local isImType list above.
        boolean canAlertMessage = parsed.isImType() && ((System.currentTimeMillis() - lastAlertTime) > 5000);

        // Read, delete and recall actions get no sound on the builder and skip the alert and
        // wake-lock steps.
        if (isImActionType) {
            notificationBuilder.setSound((Uri) null);
        } else if (canAlertCall || canAlertMessage) {
            // A message alert is skipped while a call alert is active, so it cannot take over the
            // ringtone.
            if (canAlertCall || !callAlerted) {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = 0;

                if (am != null) {
                    ringerMode = am.getRingerMode();
                }

                // Ringer mode 1 is RINGER_MODE_VIBRATE and 0 is RINGER_MODE_SILENT; a ringing call
                // vibrates in a five-step one-second pattern and anything else in a two-step one.
                if (ringerMode == 1) {
                    if (canAlertCall && parsed.isRinging()) {
                        notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        // Only the branch that actually alerts moves its timestamp, which starts
                        // the next 5-second window.
                        lastCallAlertTime = System.currentTimeMillis();
                    } else {
                        notificationBuilder.setVibrate(new long[]{1000, 1000});
                        lastAlertTime = System.currentTimeMillis();
                    }
                } else if (ringerMode == 0) {
                    // Also reached when no AudioManager is available, because ringerMode then
                    // stays 0; neither timestamp moves.
                    notificationBuilder.setSound((Uri) null);
                } else {
                    // Normal mode uses the default ringtone for a ringing call and the default
                    // notification sound for anything else.
                    if (canAlertCall && parsed.isRinging()) {
                        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                        lastCallAlertTime = System.currentTimeMillis();
                    } else {
                        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        lastAlertTime = System.currentTimeMillis();
                    }
                }

                if (canAlertCall) {
                    callAlerted = true;
                }
            }

            // The wake-lock arguments are whether the call is still live and whether a call alert
            // fired.
            if (canAlertMessage || !parsed.isEndedCall()) {
                AppUtils.updateWakeLock(this, !parsed.isEndedCall(), canAlertCall);
            }
        }

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(parsed.getPriority());
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setPriority(4);
        }

        notificationBuilder.setTicker(title + " : " + text);
        // Shows the receive time set in onMessageReceived.
        notificationBuilder.setWhen(parsed.getTimestamp());
        notificationBuilder.setShowWhen(true);

        // Posting a call notification cancels the pending ring timeout; a chat notification leaves
        // it running. Only the incoming-ring branch below schedules it again.
        if (parsed.isAvCall()) {
            handler.removeCallbacks(pendingRunnable);
        }
        // Notify-me pings are posted as they are: no auto-cancel, actions or ring timeout.
        if (onlyNotifyMe) {
            notificationManager.notify(actionNotificationId, notificationBuilder.build());
            return;
        }

        // Call actions are added only when no main activity instance exists and a call alert just
        // fired; in every other case the notification is dismissed on tap.
        if (MainActivity.getInstance() != null || !canAlertCall) {
            notificationBuilder.setAutoCancel(true);
        } else {
            // A call that is not ringing gets a Call Back action, and one with status missed stays
            // until the user dismisses it.
            if (parsed.isEndedCall() || !parsed.isRinging()) {
                notificationBuilder.setOngoing(false);

                notificationBuilder.addAction(android.R.drawable.sym_action_call, "Call Back",
                        buildActionPendingIntent(this, "CALLBACK", intent));

                if (!TextUtils.isEmpty(parsed.getStatus()) &&
                        parsed.getStatus().equalsIgnoreCase("missed")){
                    notificationBuilder.setAutoCancel(false);
                }
            } else {
                // A ringing call is pinned as ongoing, with three actions that carry the tap
                // intent's extras.
                notificationBuilder.setOngoing(true).setAutoCancel(false);

                notificationBuilder.addAction(android.R.drawable.sym_action_call, "Accept",
                        buildActionPendingIntent(this, "AVCALLACCEPT", intent));

                notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Reject",
                        buildActionPendingIntent(this, "AVCALLREJECT", intent));

                notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss",
                        buildActionPendingIntent(this, "AVCALLDISMISS", intent));

                // An incoming call that is not answered within 45 seconds becomes a missed call
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the handler 45 seconds later: it resets the alert state, reposts
                        // the message as missed, reports no answer and marks the stored copy.
                        callAlerted = false;
                        AppUtils.updateWakeLock(getApplicationContext(), false, false);

                        parsed.setStatus("missed");
                        parsed.setAnswered(true);
                        showNotification(MyFirebaseMessagingService.this, parsed);

                        notifyCallRejected(parsed);

                        Object savedItems = AppPrefs.loadObject(".gcm.dat");

                        if (savedItems != null) {
                            List<ChatMessage> storedList = (List<ChatMessage>) savedItems;

                            ChatMessage storedCall = findSameSession(storedList, parsed);
                            if (storedCall != null) {
                                storedCall.setStatus("missed");
                                storedCall.setAnswered(true);
                            }

                            // The repost above used the missed count from before this change; this
                            // recount only affects later notifications.
                            countMissedCalls(storedList);

                            // Cancels the notification under the sender, type and group id, which
                            // is the id a ringing call is posted under.
                            if (notificationManager != null) {
                                notificationManager.cancel(MainActivity.buildNotificationId(parsed.getFrom(),
                                        parsed.getType(), parsed.getGroupId()));
                            }

                            AppPrefs.saveObject(".gcm.dat", storedList);
                        }
                    }
                };

                // The timeout is cancelled by any later call notification, scheduleRemoval or
                // ended-call message, since each of them removes pendingRunnable first.
                handler.postDelayed(pendingRunnable, 45000);
            }
        }

        notificationManager.notify(actionNotificationId, notificationBuilder.build());

        // After a missed call is shown under the shared missed_call id, the notification under the
        // per-sender id is removed.
        if (missedCall) {
            int missedCallNotificationId = MainActivity.buildNotificationId(parsed.getFrom(), imType, parsed.getGroupId());
            notificationManager.cancel(missedCallNotificationId);
        }
    }

    /**
     * Copies the tap intent and gives it a new action. Request code 0 with FLAG_UPDATE_CURRENT
     * makes every PendingIntent with the same action share one slot, so the newest notification's
     * extras replace earlier ones.
     */
    private static PendingIntent buildActionPendingIntent(Context context, String actionName, Intent baseIntent) {
        Intent actionIntent = new Intent(baseIntent);
        actionIntent.setAction(actionName);

        return PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Merges the message into the stored list and recomputes the counters that showNotification
     * reads. Silent edits and recalls change matching items in place and refresh the notification
     * here; any other message is appended, and the caller posts its notification.
     */
    private void updateNotifications(ChatMessage parsed) {
        missedCallCount = 0;

        Object savedItems = AppPrefs.loadObject(".gcm.dat");
        final List<ChatMessage> list;
        if (savedItems != null) {
            list = (List<ChatMessage>) savedItems;
        } else {
            list = new ArrayList<ChatMessage>();
        }

        ArrayList<ChatMessage> matchedList = new ArrayList<>();
        // Only silent messages can match, and the call may change list in place.
        matchedList.addAll(collectSameSessionMessages(list, parsed));

        // An edit or recall that found its target is not added a second time.
        if (matchedList.size() == 0) {
            list.add(parsed);
        }

        List<String> stringList = new ArrayList<String>();
        messageCount = 0;

        ChatMessage singleMessage = null;
        // Counts chat items and distinct chats, keyed "g" plus group id or "c" plus sender so a
        // group and a contact with the same id stay apart; e.g. two messages from c7 and one in g3
        // give messageCount 3 and two chats.
        for (ChatMessage item : list) {
            if (!item.isImType()) {
                continue;
            }

            String contactFrom = item.isGroup() ? "g" + item.getGroupId() : "c" + item.getFrom();
            messageCount++;

            // The first chat item becomes the single-message candidate; if it is an edit, the last
            // matched item is used in its place.
            if (messageCount == 1) {
                if (item.isMessageEdit() && matchedList.size() > 0) {
                    singleMessage = matchedList.get(matchedList.size() - 1);
                } else {
                    singleMessage = item;
                }
            }

            if (!stringList.contains(contactFrom)) {
                stringList.add(contactFrom);
            }
        }

        countMissedCalls(list);

        chatCount = stringList.size();
        // Adds the counts stored by AppPrefs; the current conversation's entry adds to messages
        // but not to chats.
        addStoredChatCounts(parsed.isGroup() ? parsed.getGroupId() : parsed.getFrom());

        // Saved before any notification is posted, so the repost and the delayed delivery see the
        // merged list.
        AppPrefs.saveObject(".gcm.dat", list);
        // Posts only after a matched silent update: with several messages the latest matched item
        // is shown, with one the single item, and with none the shared "msg" notification is
        // cleared.
        if (matchedList.size() > 0) {
            if (messageCount > 1) {
                ChatMessage latestMessage = matchedList.get(matchedList.size() - 1);

                showNotification(this, latestMessage);
            } else if (messageCount == 1 && singleMessage != null) {
                showNotification(this, singleMessage);
            } else {
                int notifyId = MainActivity.buildNotificationId(null, "msg", null);

                cancelNotification(notifyId);
            }
        }
    }

    /**
     * Turns the stored list into SDK info records without needing a service instance. The type
     * field joins type and tags, e.g. type "im" with tags "x" gives "imx". With clear set to true
     * the stored list is set to null, skipped items included.
     */
    public static List<MOCA_FCM_INFO> takePendingFcmInfos(boolean clear) {
        Object list = AppPrefs.loadObject(".gcm.dat");
        List<ChatMessage> items = null;

        if (list != null) {
            items = (List<ChatMessage>) list;
        }

        List<MOCA_FCM_INFO> infoList = new ArrayList<MOCA_FCM_INFO>();

        if (items == null || items.size() == 0) {
            return infoList;
        }

        for (ChatMessage item : items) {
            // Calls and missed items older than one hour are skipped
            if (item.isAvCall() || item.isMissed()) {
                long age = System.currentTimeMillis() - item.getTimestamp();
                // For example, a call stored 61 minutes ago is left out.
                if (age > 3600000) {
                    continue;
                }
            }

            MOCA_FCM_INFO info = new MOCA_FCM_INFO();
            info.fromContactNo = item.getFrom();
            info.toContactNo = item.getTo();
            info.when = item.getTimestamp();
            info.type = item.getType() + item.getTags();
            info.payload = item.getPayload();

            String status = item.getStatus();

            // Missed items are dropped after their record is built; this applies to chat items
            // with that status as well.
            if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase("missed")) {
                continue;
            }

            infoList.add(info);
        }

        if (clear) {
            AppPrefs.saveObject(".gcm.dat", null);
        }

        return infoList;
    }

    private void incrementCounter() {
        // Raises the badge by one from its current count.
        BadgeHelper.update(this, BadgeHelper.getCount() + 1);
    }

    /**
     * Picks a preview by testing the body in this order: sticker, location, contact, quote, reply
     * or status reply, then raw text. A quote with empty text reads "Quote msg"; a failed quote
     * parse or a reply without text keeps "Message Received".
     */
    private String getNotificationText(ChatMessage message) {
        String text = "Message Received";

        if (Sticker.isStickerPath(message.getMessage())) {
            text = "Sticker Received";
        } else if (ShareLocation.isLocationMessage(message.getMessage())) {
            text = "Location shared";
        } else if (ShareContact.isContactMessage(message.getMessage())) {
            text = "Contact shared";
        } else if (MessageUtils.isQuote(message.getMessage())) {
            ChatData.ShareInfo shareInfo = MessageUtils.parseQuote(message.getMessage());
            if (shareInfo != null) {
                text = TextUtils.isEmpty(shareInfo.text) ? "Quote msg" : shareInfo.text;
            }
        } else if (MessageUtils.isReply(message.getMessage()) || MessageUtils.isMyStatusReply(message.getMessage())) {
            ChatData.ReplyInfo replyInfo = MessageUtils.parseReply(message.getMessage());

            if (replyInfo != null && !TextUtils.isEmpty(replyInfo.text)) {
                text = replyInfo.text;
            }
        } else if (!TextUtils.isEmpty(text)) {
            text = message.getMessage();
        }

        return text;
    }

    /**
     * Reads CC_CHAT_PREVIEW_OFF from the package-named private preferences, with false when the
     * key is absent.
     */
    private boolean isChatPreviewOff(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean("CC_CHAT_PREVIEW_OFF", false);
        }

        return false;
    }

    /**
     * Adds every stored count to messageCount, and counts chats with a positive count other than
     * from. E.g. {A:2, B:0, C:1} with from A adds 3 messages and 1 chat (C).
     */
    private void addStoredChatCounts(String from) {
        int chatCountAdd = 0, messageCountAdd = 0;

        HashMap<String, Integer> chatMessageCount = AppPrefs.loadMessageCounts();
        if (chatMessageCount != null && chatMessageCount.size() != 0) {
            for (HashMap.Entry<String, Integer> countEntry : chatMessageCount.entrySet()) {
                int count = countEntry.getValue();
                messageCountAdd += count;

                if (countEntry.getKey().equalsIgnoreCase(from)) {
                    continue;
                }

                if (count > 0) {
                    chatCountAdd++;
                }
            }

            chatCount += chatCountAdd;
            messageCount += messageCountAdd;
        }
    }

    @Override
    public void onResult(boolean success, PageFetcher.FetchResult fetchResult) {
    }

    /**
     * Runs on the calling thread after dropping any pending runnable. It removes the entry, ends
     * the call alert, cancels its notification and saves the list.
     */
    private void scheduleRemoval(final List<ChatMessage> list, final ChatMessage parsed) {
        handler.removeCallbacks(pendingRunnable);
        // Removes by equality; when the message is not in the list nothing is removed, but the
        // alert still ends and the list is saved.
        list.remove(parsed);

        callAlerted = false;
        AppUtils.updateWakeLock(getApplicationContext(), false, false);

        if (notificationManager != null) {
            notificationManager.cancel(MainActivity.buildNotificationId(parsed.getFrom(),
                    parsed.getType(), parsed.getGroupId()));
        }

        AppPrefs.saveObject(".gcm.dat", list);
        cancelPendingRunnable();
    }

    public static void cancelAllNotifications() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Returns the first stored item whose call id equals the message's, comparing
     * case-sensitively; returns null for a null list or message.
     */
    private ChatMessage findSameSession(List<ChatMessage> list, ChatMessage parsed) {
        if (list == null || parsed == null) {
            return null;
        }

        ChatMessage item;
        for (int i = 0; i < list.size(); i++) {
            item = list.get(i);

            boolean sameSession = item.getCallId().equals(parsed.getCallId());
            if (sameSession) {
                return item;
            }
        }

        return null;
    }

    /**
     * Only silent recall or edit messages match. A call id may hold several ids separated by
     * commas, e.g. "a,b", and each finds its first stored item, ignoring case. A recall retypes
     * the stored item, an edit replaces it in the list with the new message, and the affected
     * items are returned in id order.
     */
    private ArrayList<ChatMessage> collectSameSessionMessages(List<ChatMessage> list, ChatMessage parsed) {
        ArrayList<ChatMessage> matchedList = new ArrayList<>();

        if (list.size() == 0) {
            return matchedList;
        }

        if (parsed == null) {
            return matchedList;
        }

        ArrayList<String> callIds = new ArrayList<>();
        if (parsed.getCallId().contains(",")) {
            callIds.addAll(Arrays.asList(parsed.getCallId().split(",")));
        } else {
            callIds.add(parsed.getCallId());
        }

        if (parsed.isSilent()) {
            String callIdToMatch;
            for (int j = 0; j < callIds.size(); j++) {
                callIdToMatch = callIds.get(j);
                ChatMessage item;

                for (int i = 0; i < list.size(); i++) {
                    item = list.get(i);

                    // An empty message type skips every item, so nothing matches.
                    if (TextUtils.isEmpty(parsed.getType())) {
                        continue;
                    }

                    if (item.getCallId().equalsIgnoreCase(callIdToMatch)) {
                        if (parsed.isRecallType()) {
                            item.setType(parsed.getType());
                            matchedList.add(item);

                            break;
                        } else if (parsed.isMessageEdit()) {
                            list.set(i, parsed);
                            matchedList.add(parsed);

                            break;
                        }
                    }
                }
            }
        }

        return matchedList;
    }

    /**
     * Appends the parameter to the reject URL, e.g. "...?id=9" becomes
     * "...?id=9&sessionstatus=Noanswer", and queues a fetch tagged "rejecturl" with this service
     * as listener.
     */
    private void notifyCallRejected(ChatMessage parsed) {
        String fetchUrl = parsed.rejectUrl + "&sessionstatus=Noanswer";
        PageFetcher.FetchRequest req = new PageFetcher.FetchRequest("rejecturl", fetchUrl, false);
        PageFetcher.enqueueRequest(req, this);
    }

    /**
     * Returns the first stored call whose isRinging() holds, or null when there is none or the
     * list is null.
     */
    private ChatMessage findRingingCall(List<ChatMessage> list) {
        if (list == null) {
            return null;
        }

        ChatMessage item;
        for (int i = 0; i < list.size(); i++) {
            item = list.get(i);

            if (item.isAvCall() && item.isRinging()) {
                return item;
            }
        }

        return null;
    }

    /**
     * Removes the first stored item with that call id and saves only when something was removed; a
     * missing or empty list is left as it is.
     */
    public static void removePendingById(String callId) {
        Object savedItems = AppPrefs.loadObject(".gcm.dat");
        final List<ChatMessage> list;

        if (savedItems != null) {
            list = (List<ChatMessage>) savedItems;
        } else {
            list = null;
        }

        if (list == null || list.size() == 0) {
            return;
        }

        boolean saved = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCallId().equals(callId)) {
                list.remove(i);
                saved = true;
                break;
            }
        }

        if (saved) {
            AppPrefs.saveObject(".gcm.dat", list);
        }
    }

    /**
     * Counts stored call items that are marked missed or no longer ringing, e.g. one ringing call
     * plus two missed ones gives 2. The count is reset to 0 first and stays 0 for a null list.
     */
    private void countMissedCalls(List<ChatMessage> list) {
        missedCallCount = 0;

        if (list == null) {
            return;
        }

        ChatMessage chat;
        boolean missed;
        for (int i = 0; i < list.size(); i++) {
            chat = list.get(i);

            if (!chat.isAvCall()) {
                continue;
            }

            missed = chat.getStatus().equalsIgnoreCase("missed") || !chat.isRinging();

            if (!missed) {
                continue;
            }

            missedCallCount++;
        }
    }
}
