/*
 * Runs the screen for scheduling, editing, viewing or joining a conference meeting. The attached
 * instance and a participant list are kept in static fields. setMeeting, onStart and
 * onPrepareOptionsMenu read the current meeting to fill the form, label the menu (Create, Update,
 * Open, Join, Edit) and lock or unlock the inputs. Date and time picks go through a
 * DateTimePickerFragment into the shared Calendar, which saveMeeting reads as the start time.
 * saveMeeting checks the form, sends a create or update to the Moca SDK, stores the result with
 * ChatManager and the device calendar, and offers to join a meeting that is already under way.
 * Participants appear in a grid through ParticipantAdapter, whose edit mode lets tiles be removed.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.CalendarHelper;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialogs.DateTimePickerFragment;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CreateMeetingFragment extends PageFragment
        implements View.OnClickListener {
    private static final String TAG = "z";

    /**
     * Shared across instances and handed by reference to the adapter. setMeeting and
     * handleBackPressed clear it and loadParticipants appends to it, so callers clear it before
     * reloading.
     */
    private static List<ChatData.Contact> participants = new ArrayList<>();
    /**
     * Set in onAttach, replacing any earlier instance; isActive and getInstance read it.
     */
    private static CreateMeetingFragment instance = null;

    private TextView noParticipantsText;
    private EditText subjectInput;
    private ScrollView rootScroll;
    private RecyclerView participantList;
    private RelativeLayout rootLayout;
    private LinearLayout startDateLayout;
    private LinearLayout endDateLayout;
    private LinearLayout startTimeLayout;
    private LinearLayout endTimeLayout;
    private RelativeLayout addParticipantLayout;
    private TextView moveToTodayText;
    private TextView moveToCurrentTimeText;
    private TextView addParticipantTitle;

    private Switch lobbySwitch;
    private TextView startDateTimeText;
    private TextView startDateText;
    private TextView startTimeText;
    private TextView createButton;
    private TextView cancelButton;

    private Spinner durationSpinner;
    private Spinner recurrenceSpinner;
    private ParticipantAdapter adapter;

    /**
     * Column count for the participant grid. onAttach picks 6, 9 or 12 by screen size before
     * onCreateView builds the layout manager.
     */
    private int columnCount = 6;
    /**
     * Start and end in epoch milliseconds, -1 until set. endMillis is written only by
     * setStartTime, one hour after startMillis; saveMeeting reads the calendar rather than these
     * fields.
     */
    private long startMillis = -1;
    private long endMillis = -1;

    private AlertDialog joinDialog = null;
    /**
     * True while remove buttons show on participant tiles. A long press in the adapter sets it and
     * the next back press clears it.
     */
    private boolean editMode = false;

    /**
     * Meeting shown by the form; null means a blank new form. readOnly and existing decide whether
     * saving joins, updates or creates.
     */
    private ChatData.Meeting meeting = null;

    /**
     * Picker currently open, kept so onClick, onPause and configuration changes can dismiss it.
     */
    private DateTimePickerFragment picker = null;
    /**
     * Holds the chosen start date and time. Picker results are written into it, and saveMeeting
     * and the add-participant draft read its millis as the start.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Captured when the fragment object is built. Later picks are checked against this fixed
     * instant rather than the time of the pick.
     */
    private long initTime = System.currentTimeMillis();

    /**
     * Receives picker results: id 101 is a date pick and 102 a time pick, as set in onClick. Each
     * case writes into calendar, rejects results before initTime, then updates the labels and the
     * start and end millis.
     */
    private DateTimePickerFragment.OnDateTimeSetListener dateTimeListener = new DateTimePickerFragment.OnDateTimeSetListener() {
        @Override
        public void onValuesSet(int pickerId, int year, int month, int day, int hour, int minute) {
            switch (pickerId) {
                // date picked
                case 101:
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);

                    startMillis = calendar.getTimeInMillis();

                    // A rejected pick resets calendar and startMillis to the current time and
                    // returns early. The date label is not updated and the time picker is not
                    // opened.
                    if (startMillis < initTime) {
                        ToastHelper.showOnMainThread(LanguageUtils.passThrough("W124",
                                "Start time cannot be less than current time"), page.ordinal());
                        startMillis = System.currentTimeMillis();
                        calendar.setTimeInMillis(startMillis);
                        return;
                    }

                    startDateText.setText(day + " - " + DateTimePickerFragment.monthName(month) + " - " + year);

                    // Stores the start and moves the end to one hour later.
                    setStartTime(calendar.getTimeInMillis());

                    // A simulated tap on the time row goes through onClick and opens the time
                    // picker, so choosing a date leads straight into choosing a time.
                    startTimeLayout.performClick();
                    break;

                // time picked
                case 102:
                    // Only the time fields change; the date from an earlier date pick or from
                    // resetForm stays. Seconds are zeroed, so a 14:30 pick gives 14:30:00.
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);

                    startMillis = calendar.getTimeInMillis();

                    // Same rejection as for dates: calendar and startMillis go back to now and the
                    // labels stay as they were.
                    if (startMillis < initTime) {
                        ToastHelper.showOnMainThread(LanguageUtils.passThrough("W124",
                                "Start time cannot be less than current time"), page.ordinal());
                        startMillis = System.currentTimeMillis();
                        calendar.setTimeInMillis(startMillis);
                        return;
                    }

                    // The combined label is rebuilt from the calendar so it shows the earlier date
                    // together with the new time.
                    startTimeText.setText(DateTimePickerFragment.formatTime(hour + ":" + minute));
                    startDateTimeText.setText(calendar.get(Calendar.DAY_OF_MONTH) + " - " + DateTimePickerFragment.monthName(calendar.get(Calendar.MONTH)) + " - " + calendar.get(Calendar.YEAR) + " " +
                            DateTimePickerFragment.formatTime(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE)));

                    setStartTime(calendar.getTimeInMillis());

                    break;
            }

        }
    };

    /**
     * Tags this page as the CreateMeeting screen; page.ordinal() is passed along with the error
     * toasts.
     */
    public CreateMeetingFragment() {
        page = ChatData.Screen.CreateMeeting;
    }

    /**
     * Builds a duration text from two epoch-millisecond times. Equal times give "Open". Spans over
     * 30 minutes are given in whole hours, rounded down: 90 minutes gives "1 hour" and 150 minutes
     * gives "2 hours". Spans of 30 minutes or less are given in minutes, so 20 minutes gives "20
     * minutes". onStart stores this text in durationType to select the spinner entry.
     */
    private String formatDuration(long startTime, long endTime) {
        if (startTime == endTime) {
            return "Open";
        }

        long millis = endTime - startTime;

        long minutesMilli = TimeUnit.MILLISECONDS.toMinutes(millis);
        long hoursMilli = TimeUnit.MILLISECONDS.toHours(millis);

        if (minutesMilli > 30) {
            return hoursMilli > 1 ? hoursMilli + " hours" : hoursMilli + " hour";
        } else {
            return minutesMilli + " minutes";
        }
    }

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, so the end is one hour after the start; a start of 1,000,000
     * gives an end of 4,600,000.
     */
    private void setStartTime(long timeMs) {
        startMillis = timeMs;
        endMillis = startMillis + (60 * 60 * 1000);
    }

    /**
     * Locks or unlocks the form for read-only meetings. Of these views, only the start date layout
     * also has its click listener removed or restored. The create and cancel buttons are not
     * touched here.
     */
    private void setInputsEnabled(boolean enable) {
        subjectInput.setEnabled(enable);
        startDateLayout.setEnabled(enable);
        startDateLayout.setOnClickListener(enable ? this : null);
        startTimeLayout.setEnabled(enable);
        startDateTimeText.setEnabled(enable);
        endDateLayout.setEnabled(enable);
        endTimeLayout.setEnabled(enable);
        durationSpinner.setEnabled(enable);
        recurrenceSpinner.setEnabled(enable);
        lobbySwitch.setEnabled(enable);
        addParticipantLayout.setEnabled(enable);
    }

    /**
     * Returns false only when the calendar permission is missing. In that case the meeting is
     * parked in PermissionHelper.pendingMeeting and a request is made with code 2015. It returns
     * true when the meeting is added, and also when the user's sync setting for own or other
     * meetings is off and nothing is added.
     */
    public static boolean addToCalendar(ChatData.Meeting meeting) {
        // Without the permission the meeting is parked and the method returns before anything is
        // written to the calendar.
        if (!PermissionHelper.checkPermission(Permission.WRITE_CALENDAR, false)) {

            PermissionHelper.pendingMeeting = meeting;

            int requestCode = 2015;

            PermissionHelper.requestPermissions(requestCode, new Permission[]{Permission.WRITE_CALENDAR});

            return false;
        }

        CalendarHelper calendarHelper = new CalendarHelper(MainActivity.getInstance());

        ChatData.UserSettings p = PrivacySettings.getInstance().getPrefs();
        // Meetings hosted by the user are skipped when incomingOnly is set. Meetings hosted by
        // others are skipped when outgoingOnly is set.
        if (MainActivity.isOwnAddress(meeting.host)) {
            if (p.incomingOnly) {
                return true;
            }

            calendarHelper.addEvent(meeting);

            // After an add, any meeting still parked from an earlier permission request is
            // dropped. Every branch past the permission check returns true.
            if (PermissionHelper.pendingMeeting == null) {
                return true;
            }

            PermissionHelper.pendingMeeting = null;

        } else {
            if (p.outgoingOnly) {
                return true;
            }

            calendarHelper.addEvent(meeting);

            if (PermissionHelper.pendingMeeting == null) {
                return true;
            }

            PermissionHelper.pendingMeeting = null;
        }

        return true;
    }

    /**
     * Asks whether to join a meeting that is already under way. Only one dialog is held in
     * joinDialog, and a call while it is showing does nothing.
     */
    private void showJoinDialog(final ChatData.Meeting meeting) {

        if (joinDialog != null && joinDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.getInstance());

        String msg = LanguageUtils.passThrough("W63", "Time to join the meeting!!!");

        msg = msg.concat("\n" + LanguageUtils.passThrough("W64", "Would you like to join meeting now?"));

        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(LanguageUtils.passThrough("D19", "Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing first nulls joinDialog before the join starts, so the guard above
                // does not block a later dialog.
                dismissJoinDialog();
                CallManager.joinMeeting(meeting);
            }
        });
        dialogBuilder.setNegativeButton(LanguageUtils.passThrough("D18", "No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissJoinDialog();
            }
        });

        // Cancelable, so the back key closes it without joining.
        joinDialog = dialogBuilder.create();
        joinDialog.setCancelable(true);

        joinDialog.show();
    }

    /**
     * False when no fragment has attached yet; otherwise it asks the page whether it is active.
     */
    public static boolean isActive() {
        if (instance != null) {
            return instance.isActivePage();
        }
        return false;
    }

    public static CreateMeetingFragment getInstance() {
        return instance;
    }

    /**
     * Turns the meeting's participant addresses into contacts appended to the static list. Callers
     * clear the list first, as onStart does, or entries repeat.
     */
    private void loadParticipants() {

        if (meeting.participants.size() == 0) {
            return;
        }

        for (String partyAddress : meeting.participants) {
            // A leading 'c' is stripped before lookup, and the adapter's remove handler adds it
            // back. Each address must be non-empty because its first character is read.
            if (partyAddress.charAt(0) == 'c') {
                partyAddress = partyAddress.substring(1);
            }

            ChatData.Contact contact;
            // The user's own address gets a fresh contact with the user's own picture instead
            // of a lookup.
            if (MainActivity.isOwnAddress(partyAddress)) {
                contact = ChatData.Contact.self(false);
                contact.downloadPath = Moca.instance().getProfilePicture(false);

            } else {
                // Known contacts are reused. Unknown addresses get a contact from
                // getOrCreateContact with null extra details.
                contact = ChatManager.getInstance().getContactByNumber(partyAddress);
                if (contact == null) {
                    contact = ChatManager.getInstance().getOrCreateContact(partyAddress, null, null);
                }
            }

            // Appended in meeting order, which becomes the grid order and the order of the
            // adapter's image requests.
            participants.add(contact);
        }
    }

    /**
     * Runs at the start of onStart, before setInputsEnabled. For a read-only meeting the start
     * date listener is therefore removed again on each start.
     */
    private void setClickListeners() {
        startDateTimeText.setOnClickListener(this);
        startDateLayout.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);

        endDateLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);

        addParticipantLayout.setOnClickListener(this);

        createButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Starts a new blank meeting and writes the default start time into the calendar and all three
     * labels. endMillis keeps its old value.
     */
    private void resetForm () {
        meeting = new ChatData.Meeting();

        // default start time is five minutes from now
        long timeMs = System.currentTimeMillis() + (60 * 5 * 1000);

        // 60 * 5 * 1000 = 300,000 ms ahead. The calendar and the labels are filled from the same
        // instant so they agree.
        calendar.setTimeInMillis(timeMs);

        startMillis = timeMs;
        startDateTimeText.setText(calendar.get(Calendar.DAY_OF_MONTH) + " - " + DateTimePickerFragment.monthName(calendar.get(Calendar.MONTH)) + " - " + calendar.get(Calendar.YEAR) + " " + DateTimePickerFragment.formatTime(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE)));
        startDateText.setText(calendar.get(Calendar.DAY_OF_MONTH) + " - " + DateTimePickerFragment.monthName(calendar.get(Calendar.MONTH)) + " - " + calendar.get(Calendar.YEAR));
        startTimeText.setText(DateTimePickerFragment.formatTime(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE)));

        subjectInput.setText("");
        // Position 0 is the first enum constant in each spinner, since onCreateView filled the
        // adapters in values() order.
        durationSpinner.setSelection(0);
        recurrenceSpinner.setSelection(0);
    }

    /**
     * The reference is cleared even if the picker was already hidden, so a fresh picker is made on
     * the next tap.
     */
    private void dismissPicker() {
        if (picker != null) {
            if (picker.isShowing()) {
                picker.dismiss();
            }

            picker = null;
        }
    }

    /**
     * The action view is found through the activity. If it is missing or not a TextView, nothing
     * changes. Text is black on the dark theme and white otherwise.
     */
    private void updateMenuTextColor() {
        View view = MainActivity.getInstance().findViewById(R.id.action_schedule_meeting_create);
        if (view != null && view instanceof TextView) {
            ((TextView)view).setTextColor(ThemeManager.isDarkTheme() ? Color.BLACK : Color.WHITE);
        }
    }

    /**
     * Runs for the main menu action and the create button. Read-only meetings are opened or joined
     * instead of saved. Editable ones are checked, sent to the SDK, stored locally, added to the
     * device calendar and rebound as the current meeting.
     */
    private void saveMeeting () {

        if (meeting == null) {
            return;
        }

        // If ChatManager already holds a session for this id, its call view is shown instead of
        // joining again.
        if (meeting.readOnly) {
            if (ChatManager.getInstance().containsSessionId(meeting.id)) {
                MainActivity.getInstance().showScreen(ChatData.Screen.CallView, meeting.id);

            } else {
                CallManager.joinMeeting(meeting);
            }

            return;
        }

        // Without the Conference subscription the app state is cleared and nothing is saved.
        if (!Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
            AppUtils.clearState();
            return;
        }

        String title;

        String subject = subjectInput.getText().toString();
        // A subject of only whitespace counts as empty. The error is set on the field and also
        // shown as a toast.
        if (TextUtils.isEmpty(subject) || subject.trim().length() == 0) {
            subjectInput.setError(LanguageUtils.passThrough("W55", "Required subject"));

            title = LanguageUtils.passThrough("W55", "Required subject");

            ToastHelper.showOnMainThread(title, page.ordinal());
            return;
        }

        long timeMs = calendar.getTimeInMillis();
        // A calendar time of 0 ms counts as no time chosen.
        if (timeMs == 0) {
            title = LanguageUtils.passThrough("W127", "Required valid time frame");

            ToastHelper.showOnMainThread(title, page.ordinal());
            return;
        }

        // At least one participant is needed. The count comes from the static list that
        // loadParticipants fills.
        if (participants.size() == 0) {
            title = LanguageUtils.passThrough("W128", "Pick participants");

            ToastHelper.showOnMainThread(title, page.ordinal());
            return;
        }

        MOCA_SCHEDULE_MEETING meetingData = new MOCA_SCHEDULE_MEETING();
        // An existing meeting keeps its id, so the update targets the same meeting; a new meeting
        // gets a random code.
        meetingData.id = meeting.existing ? meeting.id : AppUtils.generateRandomCode();
        meetingData.host = MainActivity.session.getLoginId();
        meetingData.title = subject;

        for (ChatData.Contact contact : participants) {
            meetingData.participants.add(contact.mobileNo);
        }

        // The start comes from the calendar, not from startMillis. The duration is sent as a code
        // looked up from the spinner's label, not as an end time.
        long dateTime = calendar.getTimeInMillis();
        meetingData.startTime = dateTime;

        String durationType = durationSpinner.getSelectedItem().toString();

        meetingData.durationType = ChatData.Meeting.MeetingDuration.codeForLabel(durationType);

        String recurrenceType = recurrenceSpinner.getSelectedItem().toString();

        meetingData.recurrenceType = ChatData.Meeting.RecurrenceType.codeForLabel(recurrenceType);

        meetingData.waitForLobby = lobbySwitch.isChecked();

        // meeting.existing picks "update" or "create". Any status other than OK stops here with a
        // failure toast and leaves the form as it was.
        MOCA_STATUS_CODE rc = Moca.instance().updateMeeting(meeting.existing ? "update" : "create", meetingData);
        if (rc != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            title = LanguageUtils.passThrough("W130", "Unable to create meeting");

            ToastHelper.showOnMainThread(title, page.ordinal());
            return;
        }

        if (meeting.existing) {
            title = LanguageUtils.passThrough("", "Meeting updated successfully");
        } else {
            title = LanguageUtils.passThrough("W57", "Meeting created successfully");
        }

        // The success toast is passed -1 where the error toasts pass this page's ordinal.
        ToastHelper.showOnMainThread(title, -1);

        // A local meeting is built from the data just sent. Its start is set from the calendar
        // again before it is stored and added to the calendar.
        ChatData.Meeting tmpMeeting = new ChatData.Meeting(meetingData);
        tmpMeeting.startTime = calendar.getTimeInMillis();

        ChatManager.getInstance().addOrUpdateMeeting(tmpMeeting);
        addToCalendar(tmpMeeting);

        // setMeeting also empties the static participant list, so after a save the list stays
        // empty until onStart reloads it.
        setMeeting(tmpMeeting);

        MainActivity.getInstance().hideNavigation();

        // If the saved meeting is already in progress, the user is offered to join at once.
        if (tmpMeeting.isInProgress()) {
            showJoinDialog(tmpMeeting);
        }
    }

    /**
     * Nulls the field so that showJoinDialog's guard lets a new dialog open.
     */
    private void dismissJoinDialog() {
        if (joinDialog != null) {
            if (joinDialog.isShowing()) {
                joinDialog.dismiss();
            }

            joinDialog = null;
        }
    }

    private static void setInstance(CreateMeetingFragment instance) {
        CreateMeetingFragment.instance = instance;
    }

    /**
     * Empties the participant list on every call. Only a ChatData.Meeting replaces the current
     * meeting, so null or other data keeps the previous one.
     */
    public void setMeeting(Object data) {
        participants.clear();

        if (data instanceof ChatData.Meeting) {
            meeting = (ChatData.Meeting) data;
        }
    }

    /**
     * A null or empty address rebinds the whole list. A non-empty address rebinds only if some
     * participant has that mobileNo; an address not in the list returns without touching the view.
     */
    public void refreshParticipants(String address) {

        // if valid address, search and refresh if found
        if (!TextUtils.isEmpty(address)) {
            boolean refresh = false;
            for (ChatData.Contact contact : participants) {
                if (contact.mobileNo.equals(address)) {
                    refresh = true;
                    break;
                }
            }

            if (!refresh) {
                return;
            }
        }

        // Created on the first refresh; later calls reuse it and give it the data again.
        if (adapter == null) {
            adapter = new ParticipantAdapter(MainActivity.getInstance());
        }

        // The adapter receives the static list itself, so its removals also shrink participants.
        adapter.setParticipants(participants);

        participantList.setAdapter(adapter);
    }

    /**
     * In edit mode, the first back press only leaves edit mode and returns true to consume it.
     * Otherwise the keyboard is hidden, the participant list and meeting are cleared, and false
     * lets normal back handling go on.
     */
    public boolean handleBackPressed() {
        if (editMode) {
            editMode = false;

            adapter.notifyDataSetChanged();
            return true;
        }

        AppUtils.hideCurrentKeyboard();

        participants.clear();
        meeting = null;

        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        setInstance(this);

        super.onAttach(activity);

        // 6 columns on normal or small screens, 9 on large ones and 12 otherwise. onCreateView,
        // which runs after onAttach, reads this value.
        columnCount = ScreenUtils.isNormalOrSmall ?
                        6 : (ScreenUtils.isLarge ? 9 : 12);
    }

    /**
     * Handles every tap on the form. Any open picker is dismissed first, so at most one is open.
     * The first switch makes a new picker for picker rows and the second configures and shows it.
     */
    @Override
    public void onClick(View view) {

        AppUtils.hideCurrentKeyboard();

        dismissPicker();

        // Only the ids in this switch get a new picker, so the second switch may call picker
        // methods only for these ids; otherwise picker is null.
        switch (view.getId()) {
            case R.id.cmfTvStartDateTime:
            case R.id.cmfLlStartDate:
            case R.id.cmfLlEndDate:
            case R.id.cmfLlStartTime:
            case R.id.cmfLlEndTime:
            case R.id.cmfTvMoveToCrntTime:
            case R.id.cmfTvMoveToToday:
                picker = new DateTimePickerFragment();
                break;
        }

        switch (view.getId()) {
            case R.id.cmfTvStartDateTime:
            case R.id.cmfLlStartDate:
                // Date picker opened on the current calendar time and tagged 101, so the listener
                // treats the result as a date.
                picker.configure(101, dateTimeListener, false, calendar.getTimeInMillis());

                picker.show(getFragmentManager(), "datePicker");
                break;
            case R.id.cmfTvMoveToToday:
                // Same as the date case, but passes -1 in place of the current calendar time.
                picker.configure(101, dateTimeListener, false, -1);

                picker.show(getFragmentManager(), "datePicker");
                break;


            case R.id.cmfLlStartTime:
                // Time picker opened on the current calendar time and tagged 102, so the listener
                // treats the result as a time.
                picker.configure(102, dateTimeListener, true, calendar.getTimeInMillis());

                picker.show(getFragmentManager(), "TimePicker");
                break;
            case R.id.cmfTvMoveToCrntTime:
                // Time picker that passes -1 in place of the current calendar time.
                picker.configure(102, dateTimeListener, true, -1);

                picker.show(getFragmentManager(), "TimePicker");
                break;


            // Packs the current form values into a draft meeting and opens the contacts picker
            // with it. The id, participants and existing flag are carried over, so an edit stays
            // an edit.
            case R.id.cmfRlAddParticipant:
                ChatData.Meeting meeting = new ChatData.Meeting();
                meeting.title = subjectInput.getText().toString();
                meeting.startTime = calendar.getTimeInMillis();
                meeting.lobby = lobbySwitch.isChecked();
                ChatData.Meeting.MeetingDuration[] durationTypes = ChatData.Meeting.MeetingDuration.values();
                // Spinner positions index values() directly, because onCreateView filled both
                // spinners in values() order. Duration takes .code and recurrence takes .value.
                meeting.durationType = durationTypes[durationSpinner.getSelectedItemPosition()].code;
                ChatData.Meeting.RecurrenceType[] recurrenceTypes = ChatData.Meeting.RecurrenceType.values();
                meeting.recurrenceType = recurrenceTypes[recurrenceSpinner.getSelectedItemPosition()].value;

                // Only a non-empty participant list is carried over; otherwise the draft keeps
                // whatever its constructor set.
                if (this.meeting != null) {
                    meeting.id = this.meeting.id;

                    if (this.meeting.participants.size() > 0) {
                        meeting.participants = this.meeting.participants;
                    }

                    meeting.existing = this.meeting.existing;
                }

                MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, meeting);

                break;

            case R.id.cmfTvCreate:
                saveMeeting();
                break;

            case R.id.cmfTvCancel:
                // Cancel goes through the activity's back handling, the same path as the back key.
                MainActivity.getInstance().onBackPressed();
                break;
        }

    }

    /**
     * Any open picker is closed before the configuration change is passed on.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        dismissPicker();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Binds the views, fills both spinners with enum labels and sets up the participant grid. No
     * meeting data is shown until onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.create_meeting_fragment, container, false);

        participantList = rootView.findViewById(R.id.cmfRvParticipantList);

        noParticipantsText = rootView.findViewById(R.id.cmfTvNoMeetingParticipants);
        subjectInput = rootView.findViewById(R.id.cmfEtSubject);
        rootLayout = rootView.findViewById(R.id.cmfRlRoot);
        rootScroll = rootView.findViewById(R.id.cmfSvRoot);
        startDateLayout = rootView.findViewById(R.id.cmfLlStartDate);
        endDateLayout = rootView.findViewById(R.id.cmfLlEndDate);
        startTimeLayout = rootView.findViewById(R.id.cmfLlStartTime);
        endTimeLayout = rootView.findViewById(R.id.cmfLlEndTime);
        addParticipantLayout = rootView.findViewById(R.id.cmfRlAddParticipant);
        moveToTodayText = rootView.findViewById(R.id.cmfTvMoveToToday);
        moveToCurrentTimeText = rootView.findViewById(R.id.cmfTvMoveToCrntTime);
        addParticipantTitle = rootView.findViewById(R.id.cmfTvTitleAddParticipant);
        lobbySwitch = rootView.findViewById(R.id.cmfSwWaitInLobby);

        addParticipantTitle.setText(LanguageUtils.passThrough("", "Participants"));

        startDateTimeText = rootView.findViewById(R.id.cmfTvStartDateTime);
        startDateText = rootView.findViewById(R.id.cmfTvStartDate);
        startTimeText = rootView.findViewById(R.id.cmfTvStartTime);

        createButton = rootView.findViewById(R.id.cmfTvCreate);
        cancelButton = rootView.findViewById(R.id.cmfTvCancel);

        // Labels are added in values() order, so spinner position i matches values()[i]; onClick
        // and resetForm rely on this.
        durationSpinner = rootView.findViewById(R.id.cmfSpDurationHrs);
        List<String> dataList = new ArrayList<>();
        ChatData.Meeting.MeetingDuration[] durationTypes = ChatData.Meeting.MeetingDuration.values();
        for (ChatData.Meeting.MeetingDuration durationType : durationTypes) {
            dataList.add(durationType.label);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.getInstance(), android.R.layout.simple_spinner_item, dataList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(adapter);

        recurrenceSpinner = rootView.findViewById(R.id.cmfSpRecurrenceType);
        dataList = new ArrayList<>();
        ChatData.Meeting.RecurrenceType[] recurrenceTypes = ChatData.Meeting.RecurrenceType.values();
        for (ChatData.Meeting.RecurrenceType recurrenceType : recurrenceTypes) {
            dataList.add(recurrenceType.label);
        }
        adapter = new ArrayAdapter<String>(MainActivity.getInstance(), android.R.layout.simple_spinner_item, dataList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recurrenceSpinner.setAdapter(adapter);

        participantList.setHasFixedSize(true);

        // Uses the columnCount chosen in onAttach.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
        participantList.setLayoutManager(layoutManager);
        // Nested scrolling is turned off so the grid scrolls with the outer ScrollView.
        participantList.setNestedScrollingEnabled(false);

        // A scroll change listener on a View needs API 23 (M). On older devices the keyboard is
        // not hidden on scroll.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rootScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view,
                                           int scrollX,
                                           int scrollY,
                                           int oldScrollX,
                                           int oldScrollY) {

                    AppUtils.hideCurrentKeyboard();
                }
            });
        }

        rootLayout.setBackgroundColor(MainActivity.getPageBackgroundColor());

        return rootView;
    }

    /**
     * The create item saves the visible form, or, when the form is hidden, shows and resets it.
     * The Edit item turns the user's own read-only meeting into an editable existing one. Both
     * paths then invalidate the menu so onPrepareOptionsMenu relabels it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_schedule_meeting_create: {
                if (rootScroll.getVisibility() == View.VISIBLE) {
                    saveMeeting();
                    return true;
                }

                rootScroll.setVisibility(View.VISIBLE);
                participantList.setVisibility(View.GONE);
                noParticipantsText.setVisibility(View.VISIBLE);

                resetForm();

                break;
            }

            case R.id.action_conf_lecture_mode: {
                // Acts only when the title reads "Edit", the text onPrepareOptionsMenu gives this
                // item for the host's read-only meeting.
                if (!item.getTitle().equals("Edit")) {
                    return true;
                }

                if (!MainActivity.isOwnAddress(meeting.host)) {
                    return true;
                }

                if (!meeting.readOnly) {
                    return true;
                }

                // With existing set, a later save sends an update under the same id. onStart is
                // called directly to rebind the form with inputs unlocked.
                meeting.readOnly = false;
                meeting.existing = true;

                onStart();
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only after the create reset or the Edit switch; the early returns skip this
        // refresh.
        MainActivity.getInstance().invalidateOptionsMenu();

        return true;
    }

    /**
     * Closes the join dialog and the picker so neither stays open after the screen pauses.
     */
    @Override
    public void onPause() {
        dismissJoinDialog();
        dismissPicker();

        super.onPause();
    }

    /**
     * The main action's title follows the meeting: Create with no meeting or id, Open when a
     * session exists, Update for existing meetings, otherwise Join for read-only and Create for
     * the rest.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (meeting == null || TextUtils.isEmpty(meeting.id)) {
            MenuItem menuItem = menu.findItem(R.id.action_schedule_meeting_create);
            menuItem.setTitle(LanguageUtils.passThrough("V200", "Create")).setVisible(true);
        }

        else {
            if (ChatManager.getInstance().containsSessionId(meeting.id)) {
                MenuItem menuItem = menu.findItem(R.id.action_schedule_meeting_create);
                menuItem.setTitle(LanguageUtils.passThrough("", "Open")).setVisible(true);

            }

            else if (meeting.existing) {
                MenuItem menuItem = menu.findItem(R.id.action_schedule_meeting_create);
                menuItem.setTitle(LanguageUtils.passThrough("", "Update")).setVisible(true);

            } else {
                MenuItem menuItem = menu.findItem(R.id.action_schedule_meeting_create);
                menuItem.setTitle(meeting.readOnly ?
                        LanguageUtils.passThrough("V201", "Join") : LanguageUtils.passThrough("V200", "Create")).setVisible(true);

                // The Edit item is shown only to the host of a read-only meeting that is neither
                // open nor existing.
                if (MainActivity.isOwnAddress(meeting.host) &&
                        meeting.readOnly) {
                    menuItem = menu.findItem(R.id.action_conf_lecture_mode);
                    menuItem.setTitle(LanguageUtils.passThrough("", "Edit")).setVisible(true);
                }
            }
        }

        // Reapplied after each menu rebuild so the action text matches the theme.
        updateMenuTextColor();
    }

    /**
     * Fills the form from meeting each time the fragment starts, or resets it to a blank form when
     * meeting is null.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Listeners are set again on every start, before any read-only lock below.
        setClickListeners();

        if (meeting != null) {
            rootScroll.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(meeting.title)) {
                subjectInput.setText(meeting.title);
            }

            // A start of -1 means no time was set. The method returns here, so participants,
            // spinners and read-only handling are skipped for such a meeting.
            if (meeting.startTime == -1) {
                return;
            }

            // The calendar is seeded from meeting.startTime, so the time that saving reads matches
            // the labels.
            if (calendar != null) {
                calendar.setTimeInMillis(meeting.startTime);

                startDateTimeText.setText(calendar.get(Calendar.DAY_OF_MONTH) + " - " + DateTimePickerFragment.monthName(calendar.get(Calendar.MONTH)) + " - " + calendar.get(Calendar.YEAR) + " " +
                        DateTimePickerFragment.formatTime(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE)));
                startDateText.setText(calendar.get(Calendar.DAY_OF_MONTH) + " - " + DateTimePickerFragment.monthName(calendar.get(Calendar.MONTH)) + " - " + calendar.get(Calendar.YEAR));
                startTimeText.setText(DateTimePickerFragment.formatTime(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE)));

                // The list is cleared before loading so repeated starts do not duplicate tiles;
                // refreshing with null rebinds every entry.
                if (meeting.participants.size() > 0) {
                    participants.clear();
                    loadParticipants();

                    refreshParticipants(null);
                } else {
                    participantList.setVisibility(View.GONE);
                    noParticipantsText.setVisibility(View.VISIBLE);
                }

                // Without an end time, the stored duration code selects the entry. With one,
                // formatDuration computes a text such as "1 hour", writes it back to durationType
                // and uses it for the lookup.
                if (meeting.endTime == -1) {
                    durationSpinner.setSelection(ChatData.Meeting.MeetingDuration.indexOf(meeting.durationType, true));
                } else {
                    meeting.durationType = formatDuration(meeting.startTime, meeting.endTime);
                    durationSpinner.setSelection(ChatData.Meeting.MeetingDuration.indexOf(meeting.durationType, false));
                }
                recurrenceSpinner.setSelection(ChatData.Meeting.RecurrenceType.indexForCode(meeting.recurrenceType));

                lobbySwitch.setChecked(meeting.lobby);

            }

            // Read-only meetings lock the inputs. Unless a session is already open, the create
            // button stays usable as the Join action and adding participants is blocked.
            if (meeting.readOnly) {
                setInputsEnabled(false);

                if (!ChatManager.getInstance().containsSessionId(meeting.id)) {
                    if (meeting.isInProgress()) {
                        showJoinDialog(meeting);
                    }

                    // setInputsEnabled does not touch createButton, so it is set to fully opaque
                    // and enabled here.
                    createButton.setAlpha(1);
                    createButton.setEnabled(true);

                    addParticipantLayout.setEnabled(false);
                    addParticipantLayout.setClickable(false);
                }

            }

            else {
                setInputsEnabled(true);
            }

        } else {
            // With no meeting, the form is blank with the empty-participants text, and the menu is
            // rebuilt so it shows Create.
            rootScroll.setVisibility(View.VISIBLE);
            participantList.setVisibility(View.GONE);
            noParticipantsText.setVisibility(View.VISIBLE);

            resetForm();

            MainActivity.getInstance().invalidateOptionsMenu();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Grid adapter over participant contacts. It keeps a parallel list of image requests, one per
     * contact in the same order, so each removal must drop both at the same index.
     */
    private class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder> {

        /**
         * Pixel size read from the profile icon dimension; each image request is sized to it.
         */
        private final float iconSize;

        /**
         * setParticipants replaces this with the fragment's static list, so both fields then refer
         * to the same list.
         */
        private List<ChatData.Contact> participants = new ArrayList<>();
        private List<ImageLoader.ImageRequest> items = new ArrayList<>();

        /**
         * Builds the picture request for one contact, keyed by address and group id, with initials
         * from the display name as fallback text.
         */
        private void addItem(int index, ChatData.Contact contact) {
            // The image key combines address and group id.
            ImageLoader.ImageRequest imageRequest = new ImageLoader.ImageRequest(contact.mobileNo + "_" + contact.groupId, index, -1);
            imageRequest.setSizeF(iconSize,
                    iconSize);

            // An iconRes of -1 means there is no bundled picture, so the photo is loaded from its
            // path instead.
            if (contact.iconRes != -1) {
                imageRequest.setPlaceholder(contact.iconRes);

            } else {
                imageRequest.setPath(contact.downloadPath,
                        contact.photoUri);
            }

            imageRequest.setText(ChatData.getInitials(contact.displayName));

            items.add(imageRequest);
        }

        ParticipantAdapter(Context context) {
            iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        @Override
        public ParticipantAdapter.ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return participants.size();
        }

        @Override
        public void onBindViewHolder(ParticipantAdapter.ParticipantViewHolder holder, int position) {
            bindParticipant(holder, position);
        }

        /**
         * Binds the name, presence, blocked marker and picture. Remove buttons show only in edit
         * mode. A long press on the photo enters edit mode for editable meetings and rebinds every
         * tile.
         */
        public void bindParticipant(final ParticipantViewHolder holder, final int position) {
            final ChatData.Contact contact = participants.get(position);

            holder.nameText.setText(contact.displayName);

            AppUtils.setPresenceIndicator(true, contact.isContactVisible(), holder.presenceView, contact.statusText);

            holder.removeButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
            holder.blockedIcon.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);

            MainActivity.imageLoader.display(holder.photo, holder.initialText, getItem(position));

            holder.photoContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // For read-only meetings it returns false, leaving the long press unhandled.
                    if (!meeting.readOnly) {
                        editMode = true;

                        notifyDataSetChanged();
                        return true;
                    }

                    return false;
                }
            });

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time because earlier removals shift tiles.
                    // NO_POSITION means the holder is no longer bound, so nothing is removed.
                    int currentPosition = holder.getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // The 'c' prefix that loadParticipants strips is added back to match the entry
                    // stored in the meeting.
                    meeting.participants.remove("c" + contact.mobileNo);

                    removeItem(currentPosition);
                }
            });
        }

        /**
         * Rebuilds every image request from scratch for the new list. Each request gets
         * participants.size() as its index argument.
         */
        void setParticipants(List<ChatData.Contact> participants) {
            this.participants = participants;

            items.clear();

            for (int i = 0; i < participants.size(); ++i) {
                ChatData.Contact c = participants.get(i);
                addItem(participants.size(), c);
            }
        }

        public ParticipantViewHolder inflateViewHolder(ViewGroup parent, final int viewType) {

            View view;
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_meeting_participant_item, parent, false);

            return new ParticipantViewHolder(view);
        }

        /**
         * Removes from both lists at the same index and notifies only that slot, so the other
         * tiles move into place.
         */
        public void removeItem(int index) {
            participants.remove(index);
            items.remove(index);
            notifyItemRemoved(index);
        }

        ImageLoader.ImageRequest getItem(int index) {
            return items.get(index);
        }

        /**
         * Holds one tile's views. The photo and the initials are clipped to their outline.
         */
        public class ParticipantViewHolder extends RecyclerView.ViewHolder {

            private ImageView photo;
            private TextView nameText;
            private TextView initialText;
            private View presenceView;
            private ImageView blockedIcon;
            private ImageView removeButton;
            private RelativeLayout photoContainer;

            ParticipantViewHolder(View view) {
                super(view);

                photoContainer = view.findViewById(R.id.cmpiRlPhoto);
                photo = view.findViewById(R.id.cmpiIvPhoto);
                nameText = view.findViewById(R.id.cmpiTvDisplayName);
                initialText = view.findViewById(R.id.cmpiTvChar);
                presenceView = view.findViewById(R.id.cmpiVBuddyPresence);
                blockedIcon = view.findViewById(R.id.cmpiIvBlocked);
                removeButton = view.findViewById(R.id.cmpiIvRemoveParty);

                photo.setClipToOutline(true);
                initialText.setClipToOutline(true);
            }
        }
    }

}
