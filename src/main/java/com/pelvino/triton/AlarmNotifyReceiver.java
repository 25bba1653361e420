/*
 * Posts a meeting alarm notification from a broadcast and handles its Snooze and Dismiss buttons.
 * onReceive stores the incoming intent and a request id taken from the hash of SM_ID in static
 * fields, then dispatches on the action: no action shows the notification, SNOOZE cancels it and
 * arms a new alarm ten minutes ahead, and DISMISS only cancels it. The helper methods all read
 * those static fields, so they work only after onReceive has set them. The same request id keys
 * the notification, its content and button PendingIntents, and the snooze alarm.
 */
package com.pelvino.triton;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ValueParser;
import com.mursal.R;

/**
 * Shows the meeting alarm notification and, on snooze, schedules it again for the current time + snooze time.
 */

public class AlarmNotifyReceiver extends BroadcastReceiver
{
    private static String TAG = AlarmNotifyReceiver.class.getSimpleName();
    /**
     * Set on every onReceive call and used by the helpers to build intents and reach system
     * services.
     */
    private Context context;
    /**
     * Static, so each broadcast overwrites it; every helper reads the event extras from here.
     */
    private static Intent currentIntent;
    /**
     * Stays -1 until a broadcast with a non-empty SM_ID arrives.
     */
    private static int requestId = -1;
    private static NotificationManager notificationManager;

    // Build a PendingIntent carrying the current event details + an action string
    private PendingIntent buildActionIntent(String action)
    {
        // Targets this receiver, so a tap on Snooze or Dismiss comes back into onReceive; the
        // copied extras carry SM_ID, without which onReceive would return early.
        Intent intent = new Intent(context, AlarmNotifyReceiver.class);
        copyEventExtras(intent);
        intent.setAction(action);
        // onReceive cancels the notification by this extra, and it matches the id passed to
        // notify.
        intent.putExtra("RequestID", requestId);
        // Both buttons share the request code but differ in action, so they stay separate
        // PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        return PendingIntent.getBroadcast(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void showAlarmNotification()
    {

        // Nothing to show once the event has ended
        String endTime = currentIntent.getStringExtra("SM_ENDTIME");
        // A missing or unparseable end time becomes -1, so the check below is always true and
        // nothing is shown; an event that ended at 10:00 shows nothing when the alarm fires at
        // 10:05.
        long lEndTime = ValueParser.parseLong(endTime, -1);
        if(System.currentTimeMillis() >= lEndTime) {
            return;
        }

        String startTime = currentIntent.getStringExtra("SM_STARTTIME");
        // May be -1 when absent; it is still passed to formatTime for the expanded text.
        long lStartTime = ValueParser.parseLong(startTime, -1);

        // Creates an Intent for the Activity
        Intent notificationIntent = new Intent(context, PendingIntentNotification.class);
        // This intent carries no NTY_SID, so PendingIntentNotification takes its branch that opens
        // a CreateMeeting screen from these SM_ extras.
        copyEventExtras(notificationIntent);
        notificationIntent.putExtra("RequestID", requestId);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pIntent = PendingIntent.getActivity(context, requestId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Sound : respect DND settings

        boolean enableSound = true;
        // DND settings are consulted only while a MainActivity instance exists; otherwise sound
        // stays on.
        MainActivity m = MainActivity.getInstance();
        if(m != null) {
            PrivacySettings privacySettings = PrivacySettings.getInstance();
            ChatData.UserSettings settings = privacySettings.getPrefs();
            ChatData.DoNotDisturbSettings dndSettings = settings.notifications.doNotDisturb;
            boolean dndOn = false;
            // DND applies either when it is switched on and active now, or when it is scheduled
            // but not switched on; in both cases sound then follows notify, e.g. scheduled with
            // notify false gives enableSound false and no alarm sound.
            if(dndSettings.isOn && dndSettings.isActiveAt(dndSettings.hasAnyDay())) {
                dndOn = true;
                boolean notify = dndSettings.notify;
                boolean silent = dndSettings.vibrate;
                dndSettings.loadExceptions();
            } else if(dndSettings.isScheduledOn && !dndSettings.isOn) {
                boolean notify = dndSettings.notify;
                boolean silent = dndSettings.vibrate;
                dndOn = true;
            }
            // When DND applies, sound follows dndSettings.notify.
            if(dndOn) {
                enableSound = !(dndOn && !dndSettings.notify);
            }
        }
        // Used only when enableSound is true; setSound(null) turns the sound off. On Android 8 and
        // later the channel's own sound setting governs instead.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        String hostId = currentIntent.getStringExtra("SM_HOST");
        String name;
        // The host sees a localized "You"; anyone else sees the host's display name from
        // CallManager.
        if(MainActivity.isOwnAddress(hostId)) {
            name = LanguageUtils.passThrough("V394", "You");
        } else {
            name = CallManager.getDisplayName(hostId);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, MainActivity.CHANNEL_ID)
                .setContentTitle(currentIntent.getStringExtra("SM_TITLE"))
                .setContentText("Organiser : " + name )
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Event Time : " + AppUtils.formatTime(lStartTime) + " - " + AppUtils.formatTime(lEndTime) + "\nOrganiser : " + name ))
                .setSound(enableSound ? alarmSound : null)
                .setSmallIcon(R.drawable.profile_icon)
                .setPriority(4)
                .addAction(R.drawable.snooze, "Snooze", buildActionIntent("SNOOZE"))
                .addAction(R.drawable.dismiss, "Dismiss", buildActionIntent("DISMISS"));


        notificationBuilder.setContentIntent(pIntent);
        // Tapping the body removes the notification; the buttons rely on onReceive cancelling it
        // instead.
        notificationBuilder.setAutoCancel(true); // AUTO_CANCEL
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification
        Notification notification = notificationBuilder.build();

        // Reusing requestId means a later alarm for the same SM_ID replaces the shown notification
        // rather than adding a second one.
        notificationManager.notify(requestId, notification);


    }

    /**
     * Copies the eight event extras, so the alarm, button and tap intents all describe the same
     * event; any extra absent from currentIntent is copied as null.
     */
    private void copyEventExtras(Intent dest)
    {
        dest.putExtra("SM_TITLE",        currentIntent.getStringExtra("SM_TITLE"));
        dest.putExtra("SM_ID",           currentIntent.getStringExtra("SM_ID"));
        dest.putExtra("SM_HOST",         currentIntent.getStringExtra("SM_HOST"));
        dest.putExtra("SM_STARTTIME",    currentIntent.getStringExtra("SM_STARTTIME"));
        dest.putExtra("SM_ENDTIME",      currentIntent.getStringExtra("SM_ENDTIME"));
        dest.putExtra("SM_EVENT_ID",     currentIntent.getStringExtra("SM_EVENT_ID"));
        dest.putExtra("SM_ALARMTIME",    currentIntent.getStringExtra("SM_ALARMTIME"));
        dest.putExtra("SM_PARTICIPANTS", currentIntent.getStringExtra("SM_PARTICIPANTS"));
    }

    private void scheduleSnooze()
    {
        long nowTime = System.currentTimeMillis();
        String startTime = currentIntent.getStringExtra("SM_STARTTIME");
        long lStartTime = ValueParser.parseLong(startTime, -1);

        // Don't snooze if the meeting starts within 10 minutes
        if(nowTime  >= lStartTime - (1000*60*10) && nowTime < lStartTime) return;

        int updateBy = 1000*60*10; // ten minutes
        long newAlarmTime = nowTime + updateBy;

        AlarmManager bakMan = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // No action is set, so when the alarm fires onReceive takes the null-action path and shows
        // the notification again.
        Intent bakReceiver = new Intent(context, AlarmNotifyReceiver.class);

        copyEventExtras(bakReceiver);
        // Overrides the copied alarm time with the new one, stored as a string like the other
        // extras.
        bakReceiver.putExtra("SM_ALARMTIME", ""+newAlarmTime);
        // Same request code as the notification; FLAG_UPDATE_CURRENT updates an existing matching
        // alarm intent instead of creating another.
        PendingIntent bakIntent = PendingIntent.getBroadcast(context, requestId, bakReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An RTC_WAKEUP alarm wakes the device at the wall-clock time; set() lets the system
        // deliver it inexactly on newer Android versions.
        bakMan.set(AlarmManager.RTC_WAKEUP, newAlarmTime, bakIntent);

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any exception is caught and ignored, so a failure anywhere ends the broadcast without a
        // notification.
        try
        {
            this.context = context;
            currentIntent = intent;

            if (currentIntent != null) {
                String id = currentIntent.getStringExtra("SM_ID");
                // A missing or empty SM_ID stops all handling, including Snooze and Dismiss.
                if(TextUtils.isEmpty(id)) return;
                // The same SM_ID always gives the same id, so every broadcast for one event
                // addresses one notification slot.
                requestId = id.hashCode();

                String action = currentIntent.getAction();
                if (action == null) {

                    showAlarmNotification();

                } else if (action.equals("SNOOZE")) {

                    // Cancels by the RequestID extra set in buildActionIntent, with 0 as the
                    // default when it is absent.
                    NotificationManagerCompat.from(context).cancel(currentIntent.getIntExtra("RequestID", 0));
                    scheduleSnooze();

                } else if (action.equals("DISMISS")) {
                    // Dismiss only removes the notification; no alarm is scheduled or cancelled.
                    NotificationManagerCompat.from(context).cancel(currentIntent.getIntExtra("RequestID", 0));
                }
            }
        }
        catch(Exception ignore) { }
    }

}
