/*
 * Keeps a local calendar for the session account and writes meetings into it through the Calendar
 * provider, with attendees, a reminder and wake-up alarms from AlarmManager. Constructing an
 * instance stores the context and content resolver in static fields, picks the owner account, and
 * creates the calendar row when queryCalendarId finds none; the static deleteEvent needs that
 * resolver, so an instance must be created first. addEvent is the main path: it looks up the
 * calendar id, inserts the event, adds attendees, shows a toast or opens the event, then schedules
 * alarms whose request codes cancelAlarm rebuilds from the meeting id. Permission checks make most
 * steps return quietly instead of throwing.
 */
package com.pelvino.triton.apputils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelvino.triton.AlarmNotifyReceiver;
import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PrivacySettings;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.mursal.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;

public class CalendarHelper {

    public static final String[] eventColumns = new String[]{CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.TITLE, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.DESCRIPTION};
    private static final String logTag = "h";
    /**
     * These session values are read once, when the class is first loaded, so MainActivity must
     * already have an instance then. Later session changes are not picked up.
     */
    private static final String calendarName = MainActivity.getSessionId() + " Calendar";
    private static final String packageName = MainActivity.getInstance().getPackageName();
    /**
     * Shared by all instances and by the static deleteEvent; each constructor call replaces them.
     */
    private static ContentResolver resolver = null;
    /**
     * URI of the last event inserted by addEvent, which openEventUri shows.
     */
    private static Uri eventUri = null;
    private static Context context = null;
    private static String accountName = MainActivity.getSessionId();
    private static String ownerAccount = MainActivity.getSessionId();
    private boolean viewEnabled = true;


    /**
     * The owner account is the signed-in Google account's e-mail if there is one, else the first
     * entry from getCalendarAccounts, else the session id. ensureLocalCalendar runs last because
     * it writes ownerAccount into the new calendar row.
     */
    public CalendarHelper(Context init) {

        context = init;

        resolver = context.getContentResolver();
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(context);
        if (acct != null) {
            ownerAccount = acct.getEmail();
        } else {

            ArrayList<String> accounts = getCalendarAccounts();
            if (accounts != null) {
                if (accounts.size() != 0) {
                    ownerAccount = accounts.get(0);
                }
            }
        }
        ensureLocalCalendar();

    }

    /**
     * Returns the number of event rows deleted. It returns 0 when WRITE_CALENDAR is not granted or
     * when eventId is null or not a decimal long, such as "abc".
     */
    public static int deleteEvent(String eventId) {

        try {
            if (PermissionHelper.checkPermission(Permission.WRITE_CALENDAR, false)) {
                Uri deleteUri = null;
                deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(eventId));
                return resolver.delete(deleteUri, null, null);
            } else {
                return 0;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Creates a local calendar row named after the session, but only when no calendar matches
     * accountName with the local account type. The provider accepts calendar inserts only from a
     * sync adapter, which is why the insert URI carries CALLER_IS_SYNCADAPTER and the account
     * query parameters.
     */
    private void ensureLocalCalendar() {
        long id = this.queryCalendarId();
        if (id == -1) {

            ContentValues values = new ContentValues();

            values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            values.put(CalendarContract.Calendars.NAME, calendarName);
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarName);
            values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0x71D1);
            values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ownerAccount);
            values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());


            Uri newEventUri = CalendarContract.Calendars.CONTENT_URI;
            newEventUri = newEventUri.buildUpon()
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, packageName)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();

            Uri result = resolver.insert(newEventUri, values);

        }
    }

    /**
     * Adds a reminder the given number of minutes before the event. Nothing is written when
     * WRITE_CALENDAR is missing, and any exception is swallowed. The follow-up query reads
     * reminder minutes for eid, which is the event id parsed as a long (-1 if it does not parse).
     */
    private void addReminder(int minutes, String eventID) {
        try {
            long eid = ValueParser.parseLong(eventID, -1);

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.EVENT_ID, eventID);
            values.put(CalendarContract.Reminders.METHOD, 1);
            values.put(CalendarContract.Reminders.MINUTES, minutes);

            if (ActivityCompat.checkSelfPermission(MainActivity.getInstance(), android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, values);

            Cursor c = CalendarContract.Reminders.query(resolver, eid, new String[]{
                    CalendarContract.Reminders.MINUTES});
            if (c != null) {
                c.moveToFirst();
            }
            c.close();
        } catch (Exception ignored) {
        }
    }

    private void scheduleAlarm(ChatData.Meeting theMeeting, long time) {

        // the alarm at the start time and the earlier alarm use different request codes
        int eid = (theMeeting.id + "1").hashCode();
        if (time == theMeeting.startTime) {
            eid = (theMeeting.id + "2").hashCode();
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent1 = new Intent(context, AlarmNotifyReceiver.class);
        intent1.putExtra("SM_TITLE", theMeeting.title);
        intent1.putExtra("SM_ID", String.valueOf(theMeeting.id));
        intent1.putExtra("SM_EVENT_ID", theMeeting.id);
        intent1.putExtra("SM_STARTTIME", String.valueOf(theMeeting.startTime));
        // Writes the default end back into the caller's meeting object, 5 hours (18,000,000 ms)
        // after the start, so later alarms for the same object reuse it.
        if (theMeeting.endTime <= 0) {
            theMeeting.endTime = theMeeting.startTime + (60 * 60 * 5 * 1000);
        }
        intent1.putExtra("SM_ENDTIME", String.valueOf(theMeeting.endTime));
        intent1.putExtra("SM_HOST", theMeeting.host);
        intent1.putExtra("SM_ALARMTIME", String.valueOf(time));
        intent1.putExtra("SM_PARTICIPANTS", theMeeting.participants != null ? TextUtils.join(",", theMeeting.participants) : "");


        // Extras play no part in PendingIntent matching, which is why cancelAlarm can match these
        // with a bare intent to the same receiver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eid, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // set() lets the system defer delivery, so the alarm may fire somewhat after time.
        am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

    }

    /**
     * Inserts each name as an optional, invited attendee of eventID. The permission is checked on
     * every pass; the first failed check returns and skips the remaining names, and any exception
     * stops further inserts.
     */
    private void addAttendees(String eventID, List<String> attendees) {
        try {
            if (attendees.size() > 0) {
                for (String toAdd : attendees) {

                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Attendees.ATTENDEE_NAME, toAdd);
                    values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
                    values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_OPTIONAL);
                    values.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
                    values.put(CalendarContract.Attendees.EVENT_ID, eventID);

                    if (ActivityCompat.checkSelfPermission(MainActivity.getInstance(), android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    resolver.insert(CalendarContract.Attendees.CONTENT_URI, values);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the _id of the first calendar whose account name is accountName and whose type is
     * local. It returns -1 when no such calendar exists or READ_CALENDAR is not granted.
     */
    private long queryCalendarId() {
        long ret = -1;
        String[] projection = new String[]{"_id"};
        String[] whereArgs = new String[]{accountName, CalendarContract.ACCOUNT_TYPE_LOCAL};

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

            return ret;
        }
        Cursor cur = resolver.query(CalendarContract.Calendars.CONTENT_URI, projection, "(account_name = ?) AND (account_type = ?)", whereArgs, null);
        if (cur.moveToFirst()) {
            ret = cur.getLong(0);
        }
        cur.close();
        return ret;
    }

    /**
     * Opens the last inserted event in the calendar viewer. NEW_TASK is needed because context may
     * not be an Activity; the other flags keep the viewer from stacking duplicate or history
     * entries.
     */
    private void openEventUri() {
        if (viewEnabled && eventUri != null) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(eventUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(intent);
        }
    }

    /**
     * Returns the account names of visible primary calendars, or null without READ_CALENDAR. If
     * none match, it falls back to calendar display names from event rows that match
     * Patterns.EMAIL_ADDRESS.
     */
    private ArrayList<String> getCalendarAccounts() {
        final String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT
        };


        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Cursor cur = resolver.query(CalendarContract.Calendars.CONTENT_URI, projection, CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.IS_PRIMARY + "=1", null, null);
        ArrayList<String> accounts = new ArrayList<>();
        while (cur.moveToNext()) {
            accounts.add(cur.getString(1));
        }
        cur.close();

        if (accounts.size() == 0) {
            // fall back to calendar display names of events that look like e-mail addresses
            String[] projection1 = new String[]{CalendarContract.Events.CALENDAR_ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
            Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, projection1, null, null, null);

            if (cursor.moveToFirst()) {

                do {
                    Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(cursor.getString(1));
                    if (matcher.matches()) {
                        accounts.add(cursor.getString(1));
                    }
                } while (cursor.moveToNext());

            }
            cursor.close();
        }
        // The LinkedHashSet removes repeats while keeping first-seen order, so [A, B, A] becomes
        // [A, B] and index 0, which the constructor uses, stays the first account found.
        Set<String> set = new LinkedHashSet<String>(accounts);
        accounts.clear();
        accounts.addAll(set);
        return accounts;

    }

    /**
     * Inserts the meeting into the local calendar, then adds attendees, then shows a toast or the
     * event view, then adds alarms and a reminder according to the user's settings. It returns
     * early without READ_CALENDAR or when the calendar is missing, and any later exception
     * silently skips the remaining steps.
     */
    public void addEvent(ChatData.Meeting theMeeting) {
        try {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            long idx = queryCalendarId();
            if (idx == -1) {
                return;
            }

            String desc;

            // The description holds the participant names and a Join link built from the app
            // domain string resource, MainActivity.getString2(1) and the meeting id.
            StringBuffer description = new StringBuffer().append("Participants [").append(theMeeting.participantNames()).append("]").append("\n").append("<a href=http://" + MainActivity.getInstance().getResources().getString(R.string.app_domain_format1) + "/" + MainActivity.getString2(1) + "/eventId=").append(theMeeting.id).append("> Join </a>");

            desc = description.toString();

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, idx);
            values.put(CalendarContract.Events.TITLE, theMeeting.title);
            values.put(CalendarContract.Events.DTSTART, theMeeting.startTime);
            // When endTime is zero or negative, the end defaults to 5 hours after the start; a
            // start of 1,000,000 gives an end of 19,000,000.
            values.put(CalendarContract.Events.DTEND, theMeeting.endTime > 0 ? theMeeting.endTime : theMeeting.startTime + (60 * 60 * 5 * 1000));
            values.put(CalendarContract.Events.ORGANIZER, theMeeting.host);
            values.put(CalendarContract.Events.UID_2445, theMeeting.id);
            values.put(CalendarContract.Events.DESCRIPTION, desc);
            values.put(CalendarContract.Events.HAS_ALARM, true);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.getPackageName());
            values.put(CalendarContract.Events.CUSTOM_APP_URI, theMeeting.id);
            // Sets the event row id to the meeting id parsed as a long, or -1 if it does not
            // parse.
            values.put(CalendarContract.Events._ID, ValueParser.parseLong(theMeeting.id, -1));
            eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);


            if (theMeeting.participants != null) {
                addAttendees(theMeeting.id, theMeeting.participants);
            }

            // The host gets only a toast; everyone else gets the new event opened in the calendar
            // viewer.
            if (MainActivity.isOwnAddress(theMeeting.host)) {
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W109", "Added in your calendar"), -1);
            } else {
                this.openEventUri();
            }

            // scheduleAlarm fills in the same default end time that the event row was inserted
            // with above.
            long alarmTime;
            ChatData.UserSettings prefs = PrivacySettings.getInstance().getPrefs();
            if (prefs.alarmAtStart) {
                scheduleAlarm(theMeeting, theMeeting.startTime);
            }

            if (prefs.alarmBeforeStart) {
                // 15 minutes is 900,000 ms, so a start of 3,600,000 gives an alarm at 2,700,000.
                alarmTime = theMeeting.startTime - 15 * 60 * 1000;
                scheduleAlarm(theMeeting, alarmTime);
            }

            if (prefs.calendarReminder) {
                // Independent of the two alarm settings above: this adds a provider reminder 60
                // minutes before the event.
                addReminder(60, theMeeting.id);
            }

        } catch (Exception ignored) {
        }

    }

    /**
     * Dismisses the notification whose id is eid.hashCode() and cancels three possible alarm codes
     * for eid: the plain hash and the hashes with the "1" and "2" suffixes that scheduleAlarm
     * uses. A bare intent to the same receiver is enough because PendingIntent matching ignores
     * extras.
     */
    public void cancelAlarm(String eid) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent1 = new Intent(context, AlarmNotifyReceiver.class);
        int eventId = eid.hashCode();
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.cancel(eventId);
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, eventId, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pendingIntent1);
        eventId = (eid + "1").hashCode();
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, eventId, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pendingIntent2);
        eventId = (eid + "2").hashCode();
        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, eventId, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pendingIntent3);

    }


}
