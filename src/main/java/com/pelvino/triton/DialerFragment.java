/*
 * Implements a phone keypad page. Each pad key inserts its character at the cursor of numberField
 * and plays a DTMF tone through MainActivity. Delete removes the character before the cursor, and
 * a long press on delete empties the field. The dial key recalls the last stored number when the
 * field is empty. Otherwise it stores the typed number and starts a call: through CallManager when
 * ChatManager does not see a mobile dial plan, else through AppUtils.dialPhone. A String passed to
 * setArgument waits in pendingNumber until the next onStart puts it in the field.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelvino.triton.ChatData.Contact;
import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.mursal.R;

import java.util.HashMap;

public class DialerFragment extends PageFragment implements android.view.View.OnClickListener
{
	private static final String		TAG 		= "aa";
	/**
	 * Set in onAttach; nothing in this class sets it back to null.
	 */
	private static DialerFragment 	instance 	= null;
	private EditText 				numberField;
	/**
	 * Holds a number handed over by setArgument until onStart copies it into the field.
	 */
	private String 					pendingNumber;

	public DialerFragment()
	{
		page = Screen.Dialer;
	}

	/**
	 * Does nothing when the field is empty or the cursor sits at position 0. For example, "123"
	 * with the cursor at 0 stays, while with the cursor at 2 the whole field is cleared.
	 */
	private void clearText()
	{	
		int len = numberField.getText().toString().length();
		int startPos = numberField.getSelectionStart();
		
		if(len == 0 || startPos == 0)
			return;
			
		numberField.setText("");			
	}

	public static void setInstance(DialerFragment instance)
	{
		DialerFragment.instance = instance;
	}

	/**
	 * Inserts at the selection start, so a selected range is not replaced. For "12" with the
	 * cursor at 1, pressing 5 gives "152" with startPos 2. The text is then rebuilt as a
	 * SpannableStringBuilder, with the string ch as a span over the inserted character (1..2).
	 * Because setText moves the cursor, the selection is set back to 2.
	 */
	private void appendDigit(String ch)
	{
		MainActivity.getInstance().playDtmfTone(ch);
		int selectionStart = numberField.getSelectionStart();
		numberField.getText().insert(selectionStart,ch);
		int startPos = numberField.getSelectionStart();
		SpannableStringBuilder style =  
				new SpannableStringBuilder(numberField.getText());		
		style.setSpan(ch,startPos - ch.length(), startPos,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		numberField.setText(style);
		numberField.setSelection(startPos);
	}

	/**
	 * Removes the single character before the cursor, and is a no-op when the field is empty or
	 * the cursor is at 0. For example, "152" with the cursor at 2 becomes "12" with the cursor at
	 * 1. The rebuilt text carries the pre-deletion string as a span over 0..cursor.
	 */
	private void deleteDigit()
	{	
		int curpos = 0;
		CharSequence numberString = numberField.getText();
		curpos = numberField.getSelectionStart();
		String number = numberString.toString();
		int len = number.length();
		if(len == 0 || curpos == 0)
			return;
		numberField.getText().delete(curpos-1,curpos);		
		
		int startPos = numberField.getSelectionStart();
		SpannableStringBuilder style =  
				new SpannableStringBuilder(numberField.getText());		
		style.setSpan(number,0,startPos,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		numberField.setText(style);		
		numberField.setSelection(startPos);
	}

	/**
	 * An empty field with nothing stored under the key does nothing. A recalled number is only
	 * placed in the field, with the cursor at its end; the next press of dial calls it.
	 */
	private void dialNumber()
	{
		String text = numberField.getText().toString();
		if(TextUtils.isEmpty(text))
		{
			// Empty field: recall the last dialed number
			String number = AppPrefs.getString(page.ordinal(), "KLSTDIALNM", "");
			if(!TextUtils.isEmpty(number))
			{
				numberField.setText(number);
				numberField.setSelection(number.length());
			}
			return;
		}

		// The number is stored before the call starts, so it is recalled even if the call fails.
		AppPrefs.setString(page.ordinal(), "KLSTDIALNM", text);

		if(!ChatManager.getInstance().isMobileDialPlan(text))
		{
			boolean video = false;
			boolean e2e = false;
			Contact contact;
			contact = ChatManager.getInstance().getContactByNumber(text);
			// An unknown number gets a contact named by the number itself and marked as PSTN
			// before the call starts. The call is audio only, without e2e, and tagged "pstncall".
			if(contact == null)
			{
				contact = ChatManager.getInstance().getOrCreateContact(text, text, null);
				contact.network = "PSTN";
				contact.pstn = true;
			}
			CallManager.startCall(text, video, e2e, "pstncall");	
		}
		else
		{
			AppUtils.dialPhone(text);
		}
	}
	
	/**
	 * A null argument is ignored, and only a String argument is kept, in pendingNumber.
	 */
	public void setArgument(Object argument)
	{
		if(argument == null)
			return;

		if(argument instanceof HashMap)
		{
			
		}
		
		else if(argument instanceof String)
		{
			pendingNumber = (String) argument;
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		setInstance(this);
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v)
	{
		String ch = "";
		switch(v.getId())
		{
			case R.id.dfIvPadHash:
				ch = "#";
				appendDigit(ch);
				break;
			case R.id.dfIvPadStar:
				ch = "*";
				appendDigit(ch);
				break;
			case R.id.dfIvPad0:
				ch = "0";
				appendDigit(ch);
				break;
			case R.id.dfIvPad1:
				ch = "1";
				appendDigit(ch);
				break;
			case R.id.dfIvPad2:
				ch = "2";
				appendDigit(ch);
				break;
			case R.id.dfIvPad3:
				ch = "3";
				appendDigit(ch);
				break;
			case R.id.dfIvPad4:
				ch = "4";
				appendDigit(ch);
				break;
			case R.id.dfIvPad5:
				ch = "5";
				appendDigit(ch);
				break;
			case R.id.dfIvPad6:
				ch = "6";
				appendDigit(ch);
				break;
			case R.id.dfIvPad7:
				ch = "7";
				appendDigit(ch);
				break;
			case R.id.dfIvPad8:
				ch = "8";
				appendDigit(ch);
				break;
			case R.id.dfIvPad9:
				ch = "9";
				appendDigit(ch);
				break;
			case R.id.dfIvDial:
				dialNumber();
				break;
			case R.id.dfIvDelete:
				deleteDigit();
				break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialer_fragment, container, false);
		
		MainActivity.getInstance().togglePanel(true);
		
		ImageView k1 = (ImageView)view.findViewById(R.id.dfIvPad1);
		ImageView k2 = (ImageView)view.findViewById(R.id.dfIvPad2);
		ImageView k3 = (ImageView)view.findViewById(R.id.dfIvPad3);
		ImageView k4 = (ImageView)view.findViewById(R.id.dfIvPad4);
		ImageView k5 = (ImageView)view.findViewById(R.id.dfIvPad5);
		ImageView k6 = (ImageView)view.findViewById(R.id.dfIvPad6);
		ImageView k7 = (ImageView)view.findViewById(R.id.dfIvPad7);
		ImageView k8 = (ImageView)view.findViewById(R.id.dfIvPad8);
		ImageView k9 = (ImageView)view.findViewById(R.id.dfIvPad9);
		ImageView k0 = (ImageView)view.findViewById(R.id.dfIvPad0);
		ImageView kstar = (ImageView)view.findViewById(R.id.dfIvPadStar);
		ImageView khash = (ImageView)view.findViewById(R.id.dfIvPadHash);
		ImageView delete = (ImageView)view.findViewById(R.id.dfIvDelete);
		numberField = (EditText)view.findViewById(R.id.dfEtTextPad);
		ImageView dial = (ImageView)view.findViewById(R.id.dfIvDial);
		
		numberField.setCursorVisible(true);

		// The field keeps a visible cursor for choosing where digits go, but focusing it does not
		// open the soft keyboard; input comes from the pad views.
		numberField.setShowSoftInputOnFocus(false);

		k1.setOnClickListener(this);
		k2.setOnClickListener(this);
		k3.setOnClickListener(this);
		k4.setOnClickListener(this);
		k5.setOnClickListener(this);
		k6.setOnClickListener(this);
		k7.setOnClickListener(this);
		k8.setOnClickListener(this);
		k9.setOnClickListener(this);
		k0.setOnClickListener(this);
		kstar.setOnClickListener(this);
		khash.setOnClickListener(this);
		dial.setOnClickListener(this);
		delete.setOnClickListener(this);
		
		delete.setOnLongClickListener(new View.OnLongClickListener()
		{
		    @Override
		    public boolean onLongClick(View view)
		    {
		    	clearText();
		    	// Returning false leaves the long press unconsumed, so a click may still follow on
		    	// release. deleteDigit then finds the field empty and returns.
		    	return false;
		    }
		});

		return view;
	}

	@Override
	public void onPause()
	{
		AppUtils.hideCurrentKeyboard();
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		return;
	}

	@Override
	public void onResume() 
	{
		AppUtils.hideCurrentKeyboard();
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		final int resId = -1;
		// The header title is the session display name followed by its presence in brackets, as
		// "name [presence]".
		MainActivity.getInstance().resetHeader(resId, true, MainActivity.getSessionId(), MainActivity.session.displayName+" ["+MainActivity.session.presence+"]");
		
		// pendingNumber is cleared once shown, so it is put into the field only on the next start.
		if(!TextUtils.isEmpty(pendingNumber))
		{
			numberField.setText(pendingNumber);
			// The cursor is placed at the end, so the next pad key appends rather than inserts at
			// position 0.
			numberField.setSelection(pendingNumber.length());
			numberField.requestFocus();		
			pendingNumber = null;
		}
	}
}
