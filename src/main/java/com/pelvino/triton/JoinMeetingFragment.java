/*
 * Guest entry to a meeting: the user types a meeting id and a display name and asks the SDK to
 * join. onCreateView styles the form and wires its click handlers. onClick checks both fields,
 * then calls joinMeetingNirvana with the device's Bluetooth name. On success it records a guest
 * login and locks the form in a Joining state; on failure it shows a toast and re-enables the
 * inputs. The login link goes back to the previous screen.
 */
package com.pelvino.triton;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

public class JoinMeetingFragment extends PageFragment implements View.OnClickListener
{
	private TextView infoView;
	private EditText meetingIdInput, nameInput;
	private Button joinButton;
	private TextView loginLink;

	public JoinMeetingFragment()
	{
		this.page = ChatData.Screen.JoinMeeting;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.join_meeting_fragment, container, false);
		
		LinearLayout root = (LinearLayout)view.findViewById(R.id.joinfLlRoot);
		LinearLayout holder = (LinearLayout)view.findViewById(R.id.joinfLlInputsHolder), holder2 = (LinearLayout)view.findViewById(R.id.joinfLlInputsHolder2);
		infoView = (TextView)view.findViewById(R.id.joinfTvInfo);

		meetingIdInput = (EditText)view.findViewById(R.id.joinfEtMeetingId);
		nameInput = (EditText)view.findViewById(R.id.joinfEtDispName);

		joinButton = (Button)view.findViewById(R.id.joinfBtnJoin);
		loginLink = (TextView)view.findViewById(R.id.joinfTvLogin);
		
		root.setBackgroundColor(MainActivity.getPageBackgroundColor());
		holder.setBackgroundColor(MainActivity.getSecondaryColor());
		holder2.setBackgroundColor(MainActivity.getSecondaryColor());

		meetingIdInput.setSingleLine();
		nameInput.setSingleLine();

		infoView.setBackgroundColor(MainActivity.getSecondaryColor());
		// The session id from MainActivity is inserted into the encryption notice and also used as
		// the header title below.
		infoView.setText(LanguageUtils.formatString("", "All %s sessions including messages, calls and conferences are secured with end-to-end encryption", MainActivity.getSessionId()));

		joinButton.setOnClickListener(this);
		loginLink.setOnClickListener(this);

		MainActivity.getInstance().setHeader(MainActivity.getSessionId(), null);

		trackEvent("read");
		setInputsEnabled(true);

		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Hides the keyboard when the page pauses, so it does not stay open over the next screen.
		AppUtils.hideCurrentKeyboard();
	}

	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{
			case R.id.joinfBtnJoin:
				final String meetingId = meetingIdInput.getText().toString(), displayName = nameInput.getText().toString();
				// If either field is empty, the method stops before reaching the SDK. Input made
				// only of spaces gets through, because TextUtils.isEmpty checks length only.
				if(TextUtils.isEmpty(meetingId) || TextUtils.isEmpty(displayName))
				{
					ToastHelper.showOnMainThread("Field cannot be empty", -1);
					return;
				}

				MOCA_STATUS_CODE status = Moca.instance().joinMeetingNirvana(displayName, meetingId, AppUtils.getBluetoothName());
				if(status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
				{
					AppUtils.hideCurrentKeyboard();
					AppPrefs.setLastLoginGuest(true);

					trackEvent("write");
					setInputsEnabled(false);
					return;
				}

				ToastHelper.showOnMainThread("Unable to join meeting", -1);
				setInputsEnabled(true);
				break;

			case R.id.joinfTvLogin:
				MainActivity.getInstance().onBackPressed();
				break;
		}
	}

	private void trackEvent(String type)
	{
    }

	/**
	 * Enables or disables both inputs and the button together, and switches the button label
	 * between "Join Meeting" and "Joining".
	 */
	private void setInputsEnabled(boolean value)
	{
		this.nameInput.setEnabled(value);
		this.meetingIdInput.setEnabled(value);

		joinButton.setEnabled(value);
		joinButton.setText(LanguageUtils.formatString("", value ? "Join Meeting" : "Joining"));
	}
}
