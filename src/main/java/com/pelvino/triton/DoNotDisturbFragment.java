/*
 * Edits the do-not-disturb settings object that lives in PrivacySettings' preferences. It covers a
 * turn-on-now switch, a scheduled switch, day and exception pickers, start and end times, and a
 * hide-notifications toggle. onStart adopts the stored object, refreshing the views from it, or
 * puts this fragment's fresh object into the preferences. Either way the widgets below write
 * straight into the shared object, and handleBackPressed asks PrivacySettings to save it. Turning
 * the first switch off disables and unchecks the scheduled switch. The schedule rows are enabled
 * only while scheduling is checked.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.dialogs.DateTimePickerFragment;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DoNotDisturbFragment extends PageFragment implements View.OnClickListener
{
	private final String					tag				= DoNotDisturbFragment.class.getSimpleName();
	/**
	 * Set in onCreateView; nothing in this class resets it to null.
	 */
	private static DoNotDisturbFragment		instance		= null;
	
	/**
	 * Index 0 is Sunday. Both name arrays are indexed by the same position as selectedDays and
	 * selectedExceptions, so their lengths (7 and 3) must match.
	 */
	private String[]						dayNames 		= {	LanguageUtils.passThrough("D216", "Sun"), LanguageUtils.passThrough("D217", "Mon"), 
														LanguageUtils.passThrough("D218", "Tue"), LanguageUtils.passThrough("D219", "Wed"),
														LanguageUtils.passThrough("D220", "Thu"), LanguageUtils.passThrough("D221", "Fri"),
														LanguageUtils.passThrough("D222", "Sat")};
	private String[]						exceptionNames	= { LanguageUtils.passThrough("D223", "Calls"), LanguageUtils.passThrough("D61", "Messages"),
														LanguageUtils.passThrough("", "Events & Reminders")};
	/**
	 * Working selections shown in the multi-choice dialogs. After refreshViews they are the same
	 * array objects as settings.days and settings.exceptions. Each tap in a dialog writes into
	 * them at once, not only when OK is pressed.
	 */
	private boolean[]						selectedDays	= new boolean[]{false, false, false, false, false, false, false};
	private boolean[]						selectedExceptions	= new boolean[]{false, false, false};
	
	private LinearLayout					daysLayout;
	private LinearLayout					startTimeLayout;
	private LinearLayout					endTimeLayout;
	private LinearLayout					exceptionsLayout;
	private LinearLayout					hideNotifyLayout;
	
	private Switch							turnOnNowSwitch;
	private Switch							scheduledSwitch;
	
	private TextView						daysText;
	private TextView						startTimeText;
	private TextView						endTimeText;
	private TextView						exceptionsText;
	private TextView						hideNotifyText;
	
	private TextView						daysLabel;
	private TextView						startTimeLabel;
	private TextView						endTimeLabel;
	private TextView						exceptionsLabel;
	private TextView						hideNotifyLabel;
	
	/**
	 * After refreshViews or any hide-notify tap this holds the opposite of settings.notify, so
	 * each tap flips settings.notify. The row reads "Off" when notify is true and "On" when it is
	 * false.
	 */
	private boolean							hideNotifications = false;

	/**
	 * Replaced in onStart by the stored object when one exists; otherwise this object itself is
	 * stored in the preferences.
	 */
	private ChatData.DoNotDisturbSettings	settings		= new ChatData.DoNotDisturbSettings();
	
	private DateTimePickerFragment			timePicker		= null;
	
	public DoNotDisturbFragment()
	{
		page = Screen.DoNotDisturb;
	}
	
	/**
	 * Collects the names of the checked entries in order. For example, days {F,T,F,T,F,F,F} give
	 * the list string "[Mon, Wed]", and removing the brackets leaves "Mon, Wed". With nothing
	 * checked, "[]" becomes empty and "None" is returned.
	 */
	private String joinSelection(boolean isDays, boolean selectedArray[])
	{
		List<String> displayNames = new ArrayList<String>();
		
		for(int i = 0; i < selectedArray.length; i++)
		{
			if(selectedArray[i])
			{
				displayNames.add(isDays ? dayNames[i] : exceptionNames[i]);
			}
		}
		
		// Strip the brackets of the list's toString form
		String names = displayNames.toString().replaceAll("[\\[\\](){}]", ""); 
		return TextUtils.isEmpty(names) ? "None" : names;
	}
	
	/**
	 * Times are stored as epoch millis for today's date at the picked hour and minute, with
	 * seconds and millis zeroed. The label is built from an unpadded "hour:minute" string passed
	 * to formatTime, for example "9:5".
	 */
	private DateTimePickerFragment.OnDateTimeSetListener timeSetListener = new DateTimePickerFragment.OnDateTimeSetListener()
	{
		@Override
		public void onValuesSet(int type, int year, int month, int day, int hour, int minute)
		{
			Calendar cal = Calendar.getInstance();
			String timeString;
			
			// 101: start time, 102: end time
			switch(type)
			{
				case 101:
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, minute);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					settings.startAt = cal.getTimeInMillis();
					startTimeText.setText(DateTimePickerFragment.formatTime(hour + ":" + minute));
					break;
					
				case 102:
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, minute);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					settings.endAt = cal.getTimeInMillis();
					
					Calendar startCal = Calendar.getInstance();
					startCal.setTimeInMillis(settings.startAt);
					// Compares minute-of-day values. For example, start 22:00 gives 1320 and end
					// 06:30 gives 390; since 390 <= 1320, the label gets " Next day". An end time
					// equal to the start also gets the suffix. Only the label changes; endAt keeps
					// today's date.
					int startMinutes = startCal.get(Calendar.HOUR_OF_DAY) * 60 + startCal.get(Calendar.MINUTE);
					
					if(settings.startAt >= 0 && hour * 60 + minute <= startMinutes)
					{
						timeString = DateTimePickerFragment.formatTime(hour + ":" + minute);
						endTimeText.setText(timeString + LanguageUtils.passThrough("", " Next day"));
					}
					else
					{
						endTimeText.setText(DateTimePickerFragment.formatTime(hour + ":" + minute));
					}
					break;
					
				default:
					break;
			}
		}
	};
	
	/**
	 * Looks up every view field and sets the labels, click targets and switch listeners. Every
	 * other method that touches these fields depends on it, and onCreateView calls it first.
	 */
	private void bindViews(View view)
	{
		ScrollView rootView = (ScrollView) view.findViewById(R.id.dndfSvRoot); 
		
		TextView dndTextLabel = (TextView) view.findViewById(R.id.dndfTvLabelDNDText);
		
		turnOnNowSwitch = (Switch) view.findViewById(R.id.dndfSwTurnOnNow);
		scheduledSwitch = (Switch) view.findViewById(R.id.dndfSwTurnOnScheduled);
		
		TextView turnOnScheduledLabel = (TextView) view.findViewById(R.id.dndfTvLabelTurnOnAsScheduled);
		TextView turnOnScheduledText = (TextView) view.findViewById(R.id.dndfTvTurnOnAsScheduled);
		
		daysLabel = (TextView) view.findViewById(R.id.dndfTvLabelDays);
		daysText = (TextView)view.findViewById(R.id.dndfTvDays);
		
		endTimeLabel = (TextView) view.findViewById(R.id.dndfTvLabelEndTime);
		endTimeText = (TextView) view.findViewById(R.id.dndfTvEndTime);
		
		startTimeLabel = (TextView) view.findViewById(R.id.dndfTvLabelStartTime);
		startTimeText = (TextView)view.findViewById(R.id.dndfTvStartTime);
		
		exceptionsLabel = (TextView) view.findViewById(R.id.dndfTvLabelAllowExceptions);
		exceptionsText = (TextView)view.findViewById(R.id.dndfTvAllowExceptions);
		
		hideNotifyLabel = (TextView) view.findViewById(R.id.dndfTvLabelHideNotify);
		hideNotifyText = (TextView)view.findViewById(R.id.dndfTvHideNotify);
		
		daysLayout = (LinearLayout)view.findViewById(R.id.dndfLlDays);
		startTimeLayout = (LinearLayout)view.findViewById(R.id.dndfLlStarTime);
		endTimeLayout = (LinearLayout)view.findViewById(R.id.dndfLlEndTime);
		exceptionsLayout = (LinearLayout)view.findViewById(R.id.dndfLlAllowExceptions);
		hideNotifyLayout = (LinearLayout)view.findViewById(R.id.dndfLlHideNotify);
		
		dndTextLabel.setText(LanguageUtils.passThrough("", "Silence all calls, alerts and media sound. You can allow exceptions."));
		
		daysLabel.setText(LanguageUtils.passThrough("", "Days"));
        startTimeLabel.setText(LanguageUtils.passThrough("V237", "Start time"));
        endTimeLabel.setText(LanguageUtils.passThrough("V238", "End time"));
        exceptionsLabel.setText(LanguageUtils.passThrough("", "Allow exceptions"));
        hideNotifyLabel.setText(LanguageUtils.passThrough("", "Hide visual notifications"));
        
        daysText.setText(LanguageUtils.passThrough("D241", "None"));
        
        turnOnNowSwitch.setText(LanguageUtils.passThrough("V234", "Turn on now"));
        turnOnScheduledLabel.setText(LanguageUtils.passThrough("V235", "Turn on as scheduled"));
        turnOnScheduledText.setText(LanguageUtils.passThrough("", "Turn Do not disturb on and off automatically at scheduled times."));
        
		daysLayout.setOnClickListener(this);
		startTimeLayout.setOnClickListener(this);
		endTimeLayout.setOnClickListener(this);
		exceptionsLayout.setOnClickListener(this);
		hideNotifyLayout.setOnClickListener(this);
		
		rootView.setBackgroundColor(MainActivity.getPageBackgroundColor());
		
		turnOnNowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				settings.isOn = isChecked;
				scheduledSwitch.setEnabled(settings.isOn);
				
				// Unchecking the scheduled switch fires its own listener, which clears
				// isScheduledOn and disables the schedule rows.
				if(!isChecked)
				{
					scheduledSwitch.setChecked(false);
				}
			}
		});
		
		scheduledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				settings.isScheduledOn = isChecked;
				setScheduleEnabled(settings.isScheduledOn);
			}
		});
	}
	
	/**
	 * Disabled rows receive no clicks, so the days, time, exceptions and hide-notify rows cannot
	 * be edited while scheduling is off. The labels switch between the two font colours to show
	 * this.
	 */
	private void setScheduleEnabled(boolean isScheduled)
	{
		daysLabel.setTextColor(isScheduled ? getResources().getColor(R.color.colorFontDisplayName) : getResources().getColor(R.color.colorFontLastMsg));
		hideNotifyLabel.setTextColor(isScheduled ? getResources().getColor(R.color.colorFontDisplayName) : getResources().getColor(R.color.colorFontLastMsg));
		startTimeLabel.setTextColor(isScheduled ? getResources().getColor(R.color.colorFontDisplayName) : getResources().getColor(R.color.colorFontLastMsg));
		endTimeLabel.setTextColor(isScheduled ? getResources().getColor(R.color.colorFontDisplayName) : getResources().getColor(R.color.colorFontLastMsg));
		exceptionsLabel.setTextColor(isScheduled ? getResources().getColor(R.color.colorFontDisplayName) : getResources().getColor(R.color.colorFontLastMsg));
		
		daysLayout.setEnabled(isScheduled);
		startTimeLayout.setEnabled(isScheduled);
		endTimeLayout.setEnabled(isScheduled);
		hideNotifyLayout.setEnabled(isScheduled);
		exceptionsLayout.setEnabled(isScheduled);
	}
	
	/**
	 * checkBoxHint supplies the labels and selectedArray the initial check states. The OK button,
	 * set as the negative button, stores the working array itself, not a copy, in settings and
	 * refreshes the summary text. Closing the dialog without OK leaves the summary text unchanged.
	 */
	private void showMultiChoice(boolean isDays, boolean[] selectedArray, String[] checkBoxHint)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMultiChoiceItems(checkBoxHint, selectedArray, new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				if(isDays)
				{
					selectedDays[which] = isChecked;
				}
				else
				{
					selectedExceptions[which] = isChecked;
				}
			}
		});
		
		builder.setNegativeButton(LanguageUtils.passThrough("D27", "OK"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				
				if(isDays)
				{
					settings.days = selectedDays;
					daysText.setText(joinSelection(true, selectedDays));
				}
				else
				{					
					settings.exceptions = selectedExceptions;
					exceptionsText.setText(joinSelection(false, selectedExceptions));
				}
			}
		});
		
		builder.setTitle(isDays ? LanguageUtils.passThrough("D215", "Pick up days") : LanguageUtils.passThrough("", "Allow Exceptions"));
		builder.show();
	}

	/**
	 * False when no instance has been created; otherwise the answer comes from isActivePage.
	 */
	public static boolean isActive()
	{
		if(instance == null) return false;
		return instance.isActivePage();
	}

	public static DoNotDisturbFragment getInstance()
	{
		return instance;
	}
	
	/**
	 * Called before each click, on configuration change and on pause. It closes any open picker
	 * and drops the reference, so at most one picker is held.
	 */
	private void dismissTimePicker()
	{
		if(timePicker != null)
		{
			if(timePicker.isShowing()) timePicker.dismiss();
			timePicker = null;
		}
	}
	
	private void refreshViews()
	{
		// CompoundButton.setChecked runs the change listeners when the state changes, so these
		// lines also write isOn and isScheduledOn back through them. The order matters, because
		// unchecking the first switch also unchecks the second.
		turnOnNowSwitch.setChecked(settings.isOn);
		scheduledSwitch.setChecked(settings.isScheduledOn);
		scheduledSwitch.setEnabled(settings.isOn);
		
		setScheduleEnabled(settings.isScheduledOn);
		
		daysText.setText(joinSelection(true, settings.days));
		exceptionsText.setText(joinSelection(false, settings.exceptions));
		startTimeText.setText(AppUtils.formatDate("hh:mm a", settings.startAt));
		endTimeText.setText(AppUtils.formatDate("hh:mm a", settings.endAt));
		hideNotifyText.setText(LanguageUtils.passThrough("", settings.notify ? "Off" : "On"));		
		hideNotifications = settings.notify ? false : true;
		
		// From here on, dialog taps write straight into the stored settings arrays.
		selectedDays = settings.days;
		selectedExceptions = settings.exceptions;
	}

	private static void setInstance(DoNotDisturbFragment instance)
	{
		DoNotDisturbFragment.instance = instance;
	}

	public boolean handleBackPressed()
	{
		// Saves the preferences but returns false, so the back press is still handled elsewhere.
		PrivacySettings.getInstance().savePrefs();

        return false;
    }

	@Override
	public void onClick(View v)
	{
		dismissTimePicker();

		// Any previous picker was just dismissed; a new one is made only for the two time rows,
		// and the switch below then uses it.
		if(v.getId() == R.id.dndfLlEndTime || v.getId() == R.id.dndfLlStarTime)
		{
			timePicker = new DateTimePickerFragment();
		}

		switch (v.getId())
		{
			case R.id.dndfLlDays:
				showMultiChoice(true, selectedDays, dayNames);
				break;
			case R.id.dndfLlStarTime:
			// Type 101 routes the picked time to the start-time branch of timeSetListener, and 102
			// to the end-time branch.
			timePicker.configure(101, timeSetListener, true, -1);
			timePicker.show(getFragmentManager(), "TimePicker");
				break;
			case R.id.dndfLlEndTime:
				timePicker.configure(102, timeSetListener, true, -1);
			timePicker.show(getFragmentManager(), "TimePicker");
				break;
			case R.id.dndfLlHideNotify:
				hideNotifyText.setText(LanguageUtils.passThrough(hideNotifications ? "D31" : "", hideNotifications ? "Off" : "On"));
				settings.notify = hideNotifications;
				hideNotifications = !hideNotifications;
				break;
			case R.id.dndfLlAllowExceptions:
				showMultiChoice(false, selectedExceptions, exceptionNames);
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		dismissTimePicker();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.do_not_disturb_fragment, container, false);

		setInstance(this);

		setHasOptionsMenu(false);

		bindViews(layout); 

		return layout;
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		dismissTimePicker();
	}

	@Override
	public void onStart()
	{
		// The stored object is adopted by reference, so edits here change the preferences object
		// directly. When nothing is stored, refreshViews is skipped and the views keep the texts
		// set in bindViews and their layout defaults.
		ChatData.DoNotDisturbSettings stored = PrivacySettings.getInstance().getPrefs().notifications.doNotDisturb;
		if(stored != null)
		{
			settings = stored;
			refreshViews();
		}
		else
		{
			PrivacySettings.getInstance().getPrefs().notifications.doNotDisturb = settings;
		}

		final int menuResId = R.drawable.ic_menu_back;
		final boolean darkTheme = true;
		final String title = LanguageUtils.passThrough("", "Do Not Disturb");
		
		// The header shows the back icon in the dark style with the translated title.
		MainActivity.getInstance().resetHeader(menuResId, darkTheme, title, null);
		
		super.onStart();
	}


	@Override
	public void onStop()
	{
		super.onStop();
	}


}
