/*
 * Shows the user's meetings from ChatManager in a RecyclerView built by MeetingAdapter, or an
 * empty-state message. loadMeetings runs when the view is created and can be called again with
 * force set. The options menu offers create, which opens the create screen, and refresh, which
 * asks the SDK to fetch meetings. A static instance set in onAttach lets other code check
 * visibility or reach the fragment. onPause releases the adapter.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialogs.MeetingAdapter;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.List;

public class MeetingsFragment extends PageFragment
{

	private LinearLayout listHolder;
	private TextView emptyView;
	
	private MeetingAdapter adapter;
	
	private static final String TAG = "an";
	
	public MeetingsFragment()
	{
		this.page = ChatData.Screen.Meetings;
	}
	
	/**
	 * Not cleared on detach, so isMeetingsVisible also asks isActivePage instead of trusting a
	 * non-null instance.
	 */
	private static MeetingsFragment instance;
	
	private static void setInstance(MeetingsFragment fragment) 
	{
		instance = fragment;
	}
	
	public static boolean isMeetingsVisible()
	{
		if(instance != null)
		{
			return instance.isActivePage();
		}
		
		return false;
	}
	
	public static MeetingsFragment getInstance()
	{
		return instance;
	}

	@Override
	public void onAttach(Activity activity)
	{
		setInstance(this);
		super.onAttach(activity);
	}
	
	private void tintCreateMenuItem()
	{
		// The create item's view is looked up in the activity, so it exists only once the action
		// bar has laid out the menu; if it is missing or not a TextView, nothing is tinted.
		View view = MainActivity.getInstance().findViewById(R.id.action_schedule_meeting_create);
		if(view == null || view instanceof TextView == false)
		{
			return;
		}

		//black text on light themes, white otherwise
		((TextView)view).setTextColor(!ThemeManager.isDarkTheme() ? -16777216 : -1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.meetings_fragment, container, false);
		
		listHolder = (LinearLayout)view.findViewById(R.id.meetingsfLlListHolder);
		emptyView = (TextView)view.findViewById(R.id.meetingsfTvNoMeetings);
		
		listHolder.setBackgroundColor(MainActivity.getPageBackgroundColor());
		
		loadMeetings(false);
		
		return view;
	}
	
	public void showEmptyState()
	{
		listHolder.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Passes force on to ChatManager.getMeetings. When meetings exist, it creates the adapter
	 * once, gets a RecyclerView from it, and makes that view the holder's only child. Either way
	 * it invalidates the options menu, so onPrepareOptionsMenu runs again.
	 */
	public void loadMeetings(boolean force)
	{
		List<ChatData.Meeting> meetings = ChatManager.getInstance().getMeetings(force);
		if(meetings.size() != 0)
		{
			listHolder.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			
			if(adapter == null)
			{
				adapter = new MeetingAdapter(MainActivity.getInstance());
				adapter.setup();
			}
			
			RecyclerView view = adapter.buildView(meetings);
			// A view that still has a parent cannot be added to another ViewGroup, so it is
			// detached from its old parent first.
			if(view.getParent() != null)
			{
				((ViewGroup)view.getParent()).removeView(view);
			}
			
			if(listHolder.getChildCount() > 0)
			{
				listHolder.removeAllViews();
			}
			listHolder.addView(view);
		}
		else
		{
			listHolder.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
		
		MainActivity.getInstance().invalidateOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.action_schedule_meeting_create:
				MainActivity.getInstance().showScreen(ChatData.Screen.CreateMeeting, null);
				// Returns the superclass result instead of true, unlike the refresh case.
				return super.onOptionsItemSelected(item);
			case R.id.action_schedule_meeting_refresh:
				// Only starts the fetch; the list is not reloaded here, and a toast appears only
				// when the request is not accepted.
				if(Moca.instance().getMeetings() != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				{
					ToastHelper.showOnMainThread(LanguageUtils.formatString("W107", "Unable to process. Try again later"), page.ordinal());
				}
				
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		menu.findItem(R.id.action_schedule_meeting_create)
				.setTitle(LanguageUtils.formatString("V200", "Create"))
				.setVisible(true);

		// The refresh icon is tinted with the selected color before it is shown.
		Drawable drawable = BitmapUtils.loadTintedDrawable(R.drawable.wb_refresh_black_24dp, -1, MainActivity.selectedColor(true));
		
		menu.findItem(R.id.action_schedule_meeting_refresh)
				.setVisible(true)
				.setIcon(drawable);
		
		tintCreateMenuItem();
    }
	
	public boolean isFilterEnabled()
	{
		return false;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();		
		
		MainActivity.getInstance().setHeader("Meetings", "");
    }
	
	@Override
	public void onPause()
	{
		// The adapter object is kept after release; the next loadMeetings call reuses it to build
		// the list.
		if(this.adapter != null)
		{
			this.adapter.release();
		}
		
		super.onPause();
	}
}
