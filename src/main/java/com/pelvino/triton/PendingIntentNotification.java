/*
 * A trampoline activity opened by notification taps that forwards to MainActivity and then
 * finishes itself. For FCM call actions it first cancels the notification; a reject with a URL
 * sends the reject request through PageFetcher and finishes on onResult or after one second. When
 * MainActivity is running, it is brought to the front and, 250 ms later, shown the screen for
 * NTY_STYPE or a new meeting built from SM_ extras. Otherwise MainActivity is started with every
 * extra forwarded so it can route itself. Either way a delayed runnable finishes this activity.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.PageFetcher;
import com.pelvino.triton.fcm.MyFirebaseMessagingService;
import com.pelvino.triton.whiteboard.WhiteboardFragment;

public class PendingIntentNotification extends Activity implements PageFetcher.FetchListener {

    private static final String TAG = PendingIntentNotification.class.getSimpleName();


    /**
     * Maps the notification type to a screen and target: im and ft open the chat of the sender's
     * contact, gim and gft convert the sender to a group id first, call and missed types pass the
     * session id, and whiteboard types pass the matching session. Unknown types return without
     * action, and a null stype throws from the String switch.
     */
    private static void routeNotification(String sid, String from, String stype) {

        MainActivity m;
        ChatData.Screen screen;
        Object target;

        switch (stype) {
            case "im":
                target = ChatManager.getInstance().getContactByNumber(from);
                m = MainActivity.getInstance();
                screen = ChatData.Screen.ChatView;
                break;
            case "ft":
                target = ChatManager.getInstance().getContactByNumber(from);
                m = MainActivity.getInstance();
                screen = ChatData.Screen.ChatView;
                break;
            case "gim":
                String groupId = ChatManager.toGroupId(from);
                target = ChatManager.getInstance().getContactByNumber(groupId);
                m = MainActivity.getInstance();
                screen = ChatData.Screen.ChatView;
                break;
            case "gft":
                groupId = ChatManager.toGroupId(from);
                target = ChatManager.getInstance().getContactByNumber(groupId);
                m = MainActivity.getInstance();
                screen = ChatData.Screen.ChatView;
                break;
            case "call":
            case "video":
            case "groupaudio":
            case "groupvideo":
                m = MainActivity.getInstance();
                screen = ChatData.Screen.CallView;
                target = sid;
                break;
            case "missed":
                m = MainActivity.getInstance();
                screen = ChatData.Screen.Calls;
                target = sid;
                break;
            case "wbim":
            case "groupwbim":
                target = WhiteboardFragment.findSession(sid);
                m = MainActivity.getInstance();
                screen = ChatData.Screen.Whiteboard;
                break;
            default:
                return;
        }
        // Requires a live MainActivity instance, since m is not null-checked here.
        m.showScreen(screen, target);
    }

    /**
     * Created during field initialization on the activity's thread, so its runnables run on the
     * main looper.
     */
    private Handler handler = new Handler();
    /**
     * Fallback finish used after a reject request if onResult does not arrive within a second.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    public void onResult(boolean ok, PageFetcher.FetchResult result) {
        // Any result, ok or not, drops the fallback and finishes; posting runs finish on the
        // handler's looper whatever thread delivers the result.
        handler.removeCallbacks(finishRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AppUtils.handleIntent(TAG+"=>onCreate", intent);

        boolean  flag  = intent.getBooleanExtra("NOTIFY", false);
        boolean  fcm   = intent.getBooleanExtra("NTY_FCM", false);
        String   from  = intent.getStringExtra("NTY_USER");
        String   sid   = intent.getStringExtra("NTY_SID");
        boolean  isGrp = intent.getBooleanExtra("NTY_IS_GROUP", false);
        String   grpId = intent.getStringExtra("NTY_GROUP_ID");
        String   stype = intent.getStringExtra("NTY_STYPE");
        long     time  = intent.getLongExtra("NTY_TIME", -1);
        int      notificationId  = intent.getIntExtra("NTY_ID", -1);
        intent.getIntExtra("NTY_USER_COUNT", -1);
        String   rjtUrl= intent.getStringExtra("NTY_RJTURL");

        if(fcm) {
            String action = intent.getAction();
            if(action != null) {
                boolean accept      = action.equals("AVCALLACCEPT");
                boolean reject      = action.equals("AVCALLREJECT");
                boolean dismiss     = action.equals("AVCALLDISMISS");
                boolean showContent = action.equals("AVCONTENT");
                if(accept || reject || dismiss || showContent) {
                    // Any of the four call actions removes the call notification and its pending
                    // runnable before further handling.
                    MyFirebaseMessagingService.cancelNotification(notificationId);
                    MyFirebaseMessagingService.cancelPendingRunnable();
                    if(reject || dismiss) {
                        if(reject && !TextUtils.isEmpty(rjtUrl)) {
                            // Marks the session as busy in the reject request sent to the server.
                            rjtUrl += ("&sessionstatus=" + "Busy");
                            PageFetcher.enqueueRequest(new PageFetcher.FetchRequest("rejecturl", rjtUrl, false), this);
                            MyFirebaseMessagingService.removePendingById(sid);
                            handler.postDelayed(finishRunnable, 1000); // wait until complete
                            return;
                        }
                        // A dismiss, or a reject without a URL, only drops the pending entry and
                        // closes at once.
                        MyFirebaseMessagingService.removePendingById(sid);
                        finish();
                        return;
                    } else if(showContent) {
                        // Show-content clears all notifications and then falls through to the
                        // routing below, as accept does.
                        MyFirebaseMessagingService.cancelAllNotifications();
                    }
                }
            }
        }

        // This local handler shadows the field, so the routing and final finish runnables are not
        // removed by onResult.
        Handler handler = new Handler();
        // 500 ms applies when MainActivity is started fresh; the running case raises it to 750 so
        // the 250 ms routing step runs before finish.
        long    delay = 500L;

        if(MainActivity.getInstance() != null) {
            Intent intent1 = new Intent(getApplicationContext(), MainActivity.class);
            // REORDER_TO_FRONT brings the existing MainActivity forward instead of creating
            // another.
            intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent1.putExtra("SHORTCUT_TYPE", intent.getStringExtra("SHORTCUT_TYPE"));
            intent1.putExtra("SHORTCUT_IS_GROUP", intent.getBooleanExtra("SHORTCUT_IS_GROUP", false));
            intent1.putExtra("SHORTCUT_GROUP_ID", intent.getStringExtra("SHORTCUT_GROUP_ID"));
            intent1.putExtra("SHORTCUT_CALL_TYPE", intent.getBooleanExtra("SHORTCUT_CALL_TYPE", false));
            intent1.putExtra("NTY_STYPE", intent.getStringExtra("NTY_STYPE"));
            startActivity(intent1);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An empty NTY_SID marks a meeting alarm tap, which takes the CreateMeeting
                    // branch below.
                    if (!TextUtils.isEmpty(sid)) {
                        // Whiteboard taps only show progress with the unread session count and
                        // skip routing and notification clearing.
                        if(stype.equals("wbim") || stype.equals("groupwbim")) {
                            MainActivity.getInstance().showProgress(WhiteboardFragment.unreadSessionIds.size(), true);
                            return;
                        }

                        MainActivity.getInstance().cancelAllNotifications();
                        if(stype.equals("im") || stype.equals("gim") || stype.equals("groupim") ||
                           stype.equals("ft") || stype.equals("gft")) {
                            // Only message types with a real id (not -1) clear their pending
                            // entry.
                            if(notificationId != -1) {
                                MainActivity.getInstance().clearPending(notificationId);
                            }
                        }
                        routeNotification(sid, from, stype);

                    } else {
                        MainActivity.getInstance().cancelAllNotifications();
                        // Builds the meeting from the original intent's extras and opens it as a
                        // new, editable meeting.
                        ChatData.Meeting meeting = MainActivity.parseIntentTarget(intent);
                        if (meeting != null) {
                            meeting.readOnly = false;
                            meeting.existing = false;
                            MainActivity.getInstance().showScreen(ChatData.Screen.CreateMeeting, meeting);
                        }
                    }
                }
            }, 250);
            delay = 750;

        } else {

            Intent intent1 = new Intent(getApplicationContext(), MainActivity.class);
            intent1.setAction(intent.getAction());
            // Cold-start path: every extra is forwarded, because this activity cannot route until
            // MainActivity exists.
            intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            intent1.putExtra("NTY_FCM", fcm);
            intent1.putExtra("NTY_USER", from);
            intent1.putExtra("NTY_SID", sid);
            intent1.putExtra("NTY_IS_GROUP", isGrp);
            intent1.putExtra("NTY_GROUP_ID", grpId);
            intent1.putExtra("NTY_STYPE", stype);
            intent1.putExtra("NTY_TIME", time);
            intent1.putExtra("NOTIFY", flag);
            intent1.putExtra("NTY_USER_COUNT", intent.getIntExtra("NTY_USER_COUNT", 0));
            intent1.putExtra("SHORTCUT_TYPE", intent.getStringExtra("SHORTCUT_TYPE"));
            intent1.putExtra("SHORTCUT_IS_GROUP", intent.getBooleanExtra("SHORTCUT_IS_GROUP", false));
            intent1.putExtra("SHORTCUT_GROUP_ID", intent.getStringExtra("SHORTCUT_GROUP_ID"));
            intent1.putExtra("SHORTCUT_CALL_TYPE", intent.getBooleanExtra("SHORTCUT_CALL_TYPE", false));
            intent1.putExtra("SM_TITLE", intent.getStringExtra("SM_TITLE"));
            intent1.putExtra("SM_ID", intent.getStringExtra("SM_ID"));
            intent1.putExtra("SM_HOST", intent.getStringExtra("SM_HOST"));
            intent1.putExtra("SM_STARTTIME", intent.getStringExtra("SM_STARTTIME"));
            intent1.putExtra("SM_ENDTIME", intent.getStringExtra("SM_ENDTIME"));
            intent1.putExtra("SM_ALARMTIME", intent.getStringExtra("SM_ALARMTIME"));
            intent1.putExtra("SM_PARTICIPANTS", intent.getStringExtra("SM_PARTICIPANTS"));
            intent1.putExtra("customAppUri", intent.getStringExtra("customAppUri"));
            intent1.setData(intent.getData());
            startActivity(intent1);
        }

        // Finishes after the chosen delay in both paths, giving MainActivity time to come up
        // first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PendingIntentNotification.this.finish();
            }
        }, delay);
    }
}
