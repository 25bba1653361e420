/*
 * A single screen gathers text or a selection for one group or profile action and sends it to the
 * Moca SDK. Callers set the static state through configure and, if needed, setData before the
 * fragment starts. onStart then checks that state, applies the length limit and calls
 * updateLayout, which shows the panel for the current mode. For member-list modes, loadMembers
 * fills ContactSelectionAdapter, and the rows the user ticks become the selection that submit
 * compares with the current members. The OK button, the IME Done action, the Enter key and the
 * update menu item all lead to submit. When submit returns no error, the screen is popped unless
 * the action handed off to another screen.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData.Contact;
import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.ChatData.GroupInfo;
import com.pelvino.triton.ChatData.GroupAction;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.InputCharFilter;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One fragment per input action; the action is chosen by the static mode, not by a subclass.
 */
public class UserInputFragment extends PageFragment implements View.OnClickListener
{
	private static final String TAG = "bj";
	/**
	 * The static fields below persist across fragment instances and are written by configure
	 * before the fragment is shown; onStart reads them, so a stale value carries over if configure
	 * is skipped.
	 */
	private static GroupAction mode = GroupAction.None;
	private static String title = "";
	private static String initialText = "";
	/**
	 * Holds the last text that passed the non-empty check in submit; RenameGroup, CustomMsg and
	 * DisplayName send this value rather than the raw argument.
	 */
	private static String inputText = "";
	/**
	 * A value of -1 or less means no length filter; configure replaces -1 with 64 for the four
	 * free-text modes.
	 */
	private static int maxLength = -1;
	/**
	 * The target group is set through setData and cleared by every configure call, so setData must
	 * run after configure.
	 */
	private static GroupInfo group = null;
	/**
	 * Set in onAttach so that static callers such as onGroupChanged and isShowing can reach the
	 * live fragment.
	 */
	private static UserInputFragment instance = null;
	private RelativeLayout rootLayout;
	private RelativeLayout singleInputHolder;
	private RelativeLayout changePasswordHolder;
	private RelativeLayout forgotPasswordHolder;
	private EditText inputField;
	private EditText userNameInput;
	private EditText emailInput;
	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;
	private TextView inputLimitText;
	private ImageButton smileyButton;
	private Button cancelButton;
	private Button okButton;
	private ListView memberList;
	private LinearLayout inviteFriendsHolder;
	private LinearLayout inviteFriendsContainer;
	private Button inviteMoreButton;
	private LinearLayout footer;
	private LinearLayout progressHolder;
	private ProgressBar progressBar;
	private TextView progressText;
	private String suggestedGroupName;
	/**
	 * True only when the local user owns the group and the mode is ManageContacts; it controls
	 * checkbox editing, the footer and the "Change role" menu item.
	 */
	private boolean canEdit = false;
	/**
	 * True while the member list is switched into moderator-selection mode from the edit menu
	 * item.
	 */
	private boolean changingRoles = false;
	private String localUserId = null;
	private String adminId = null;
	/**
	 * Set once CreateGroup hands off to the contact picker, so that OK and back no longer pop this
	 * screen.
	 */
	private boolean submitted = false;
	private ContactSelectionAdapter adapter = null;
	/**
	 * The current members as loaded, kept so that submit can compare them with the adapter's
	 * ticked numbers.
	 */
	private List<Contact> members = null;
	/**
	 * Numbers of members whose role is anything other than participant; the adapter reads it to
	 * append the moderator tag.
	 */
	private List<String> moderatorIds = new ArrayList<String>();
	
	public UserInputFragment()
	{
		super();
		page = Screen.Input;
	}
	
	/**
	 * Builds the view id from the hash of "id", the current child count, "-" and the hint, e.g.
	 * "id0-Mobile Number" for the first field, so ids differ by position.
	 */
	private EditText createInviteField(String hint)
	{
		EditText field = new EditText(getActivity());
		field.setId(("id" + inviteFriendsContainer.getChildCount() + "-" + hint).hashCode());
		field.setHint(hint);
		field.setSingleLine();
		return field;
	}
	
	/**
	 * Replaces every existing invite field with count fresh ones, each capped at 16 characters
	 * plus the extra character filter.
	 */
	private void setInviteCount(int count)
	{
		inviteFriendsContainer.getChildCount();
		inviteFriendsContainer.removeAllViews();
		
		for (int i = 0; i < count; i++) 
		{
			EditText field = createInviteField("Mobile Number");
			inviteFriendsContainer.addView(field);
			field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16), new InputCharFilter("+", false, true) });
		}
	}
	
    /**
     * A null text becomes an empty string, so initialText and inputText are never null. Example:
     * configure(RenameGroup, "Rename", null, -1) leaves maxLength at 64, while a mode outside the
     * four text modes keeps -1 and gets no filter.
     */
    public static void configure(GroupAction inputMode, String t, String text, int maxChars) 
    {
		mode = inputMode;
		title = t;
		
		if (text == null)
		{
			text = "";
		}
		
		initialText = text;
		inputText = text;
		maxLength = maxChars;
		group = null;
		
		if (maxLength == -1)
		{
			switch (mode) 
			{
			case CreateGroup:
			case RenameGroup:
			case DisplayName:
			case CustomMsg:
			{
				maxLength = 64;
				break;
			}
			default:
				break;
			}
		}
	}
    
    /**
     * Reloads the member list only when this fragment exists, is the active page and is showing
     * the group whose id matches; other change notices are ignored.
     */
    public static void onGroupChanged(String groupId, String type)
    {
    	UserInputFragment userInput = getInstance();
    	
    	if (userInput != null)
    	{
    		if (userInput.isActivePage())
    		{
    			if (group != null)
    			{
    				if (group.groupId.equals(groupId))
    				{
    					userInput.loadMembers();
    				}
    			}
    		}
    	}
    }
	
	public static UserInputFragment getInstance()
	{
		return instance;
	}
	
	/**
	 * Returns null on success or a user-facing error string. The first switch rejects blank or
	 * whitespace-only text for the four text modes. The second switch performs the action for the
	 * mode, and the first SDK status that is not OK turns into an error.
	 */
	private String submit(String inputString)
	{
		String errorMsg = "";
		String errorTopic = "";

		switch (mode)
		{
		case CreateGroup:
		case RenameGroup:
		case DisplayName:
		case CustomMsg:
		{
			if ((TextUtils.isEmpty(inputString)) || (inputString.trim().length() == 0))
			{
				errorTopic = "W61";
				errorMsg = "Input is required";
				return LanguageUtils.passThrough(errorTopic, errorMsg);
			}
			else
			{
				inputText = inputString;
			}

			break;
		}
		default:
			break;
		}
		
		switch (mode)
		{
		case CreateGroup:
		{
			// The keyboard is hidden before the picker opens, because the hand-off below leaves
			// this screen in place.
			AppUtils.hideKeyboard(inputField);
			
			// Check the group names
			if (!CallManager.hasActiveCall(inputString)) {

			} else {

				errorTopic = "";
				errorMsg = "Group name is already exists,Please give another name";
				return LanguageUtils.passThrough(errorTopic, errorMsg);	

			}	
						
			// The flag is set before showPicker so that the fall-through in onClick and
			// handleBackPressed both see the hand-off.
			submitted = true;
			String encodedGroupName = AppUtils.encodeTempName(inputString);
			ContactsPickerFragment.showPicker(ContactsPickerFragment.PickerType.AddContactToGroup, encodedGroupName, null, "New Group", null);
			break;
		}
		case RenameGroup:
		{
			if (!CallManager.hasActiveCall(inputString)) {
				
				MOCA_STATUS_CODE status = Moca.instance().renameGroup(group.groupId, inputText);

				if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
				{
				} else {
					
					errorTopic = "";
					errorMsg = "Unable to rename group";
					return LanguageUtils.passThrough(errorTopic, errorMsg);
				}

			} else {
				
				errorTopic = "";
				errorMsg = "Group name is already exists, Please give another name";
				return LanguageUtils.passThrough(errorTopic, errorMsg);
			}		

			break;
		}
		case CustomMsg:
		{
			MOCA_STATUS_CODE status = Moca.instance().setProfileInfo(MainActivity.session.presence, inputText);

			if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
			{
			}
			else
			{
				errorTopic = "";
				errorMsg = "Unable to set custom message.";
				return LanguageUtils.passThrough(errorTopic, errorMsg);
			}

			break;
		}
		case DisplayName:
		{
			MOCA_STATUS_CODE status = Moca.instance().setProfileDisplayName(inputText);

			if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
			{
				MainActivity.session.displayName = inputText;
			}
			else
			{
				errorTopic = "";
				errorMsg = "Unable to set display name.";
				return LanguageUtils.passThrough(errorTopic, errorMsg);
			}

			break;
		}
		
		case ManageContacts:
		{
			// The group is fetched again rather than reusing the cached one, so a group removed
			// meanwhile fails with an error instead of sending SDK calls.
			GroupInfo groupContact = ChatManager.getInstance().getGroupInfo(group.groupId);

			if (groupContact == null)
			{
				return "Unable to add contact. Try again later";
			}

			// This is the adapter's own list, so the removals below also change what the list
			// shows as ticked.
			List<String> selectedIds = adapter.getSelectedIds();

			// Selection starts as the current members, so an unticked member is removed from the
			// group and ticked numbers left after the loop are new. Example: members {A, B},
			// ticked {A, C} → B is deleted, A is dropped from the list, and C is added.
			if ((members != null) && (members.size() != 0))
			{
				for (Contact contact : members)
				{
					if (selectedIds.contains(contact.mobileNo))
					{
						selectedIds.remove(contact.mobileNo);
					}
					else
					{
						Moca.instance().deleteContactFromGroup(groupContact.groupId, contact.mobileNo);
					}
				}
			}

			if (selectedIds.size() != 0)
			{
				for (String number : selectedIds)
				{
					MOCA_STATUS_CODE status;
					Contact contact = ChatManager.getInstance().getContactByNumber(number);

					// A known contact is added with its stored name, photo and type; an unknown
					// number is added with the number as its name and empty photo and type.
					if (contact != null)
					{
						status = Moca.instance().addContactToGroup(groupContact.groupId, number, contact.displayName, contact.photoUri, contact.type);
					}
					else
					{
						status = Moca.instance().addContactToGroup(groupContact.groupId, number, number, "", "");
					}

					if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
					{
					}
					else
					{
						// Returns at the first failed add, so numbers later in the list are not
						// attempted.
						return "Unable to add contact. Try again later";
					}
				}
			}

			break;
		}
		
		case ChangeContactRole:
		{
			GroupInfo groupContact = ChatManager.getInstance().getGroupInfo(group.groupId);

			if (groupContact == null)
			{
				return "Unable to add contact. Try again later";
			}

			// In role mode the preselection is the moderators only, since loadMembers prunes
			// members to that role. Unticked moderators are demoted to participant and newly
			// ticked numbers are promoted.
			List<String> selectedIds = adapter.getSelectedIds();

			if ((members != null) && (members.size() != 0))
			{
				for (Contact contact : members)
				{
					if (selectedIds.contains(contact.mobileNo))
					{
						selectedIds.remove(contact.mobileNo);
					}
					else
					{
						Moca.instance().changeGroupRole(groupContact.groupId, contact.mobileNo, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);
					}
				}
			}

			if (selectedIds.size() != 0)
			{
				for (String number : selectedIds)
				{
					MOCA_STATUS_CODE status;
					Contact contact = ChatManager.getInstance().getContactByNumber(number);

					status = Moca.instance().changeGroupRole(groupContact.groupId, number, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR);

					if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
					{
					}
				}
			}

			break;
		}
		
		case DeleteGroup:
			{
				MOCA_STATUS_CODE status = Moca.instance().deleteGroup(group.groupId);

				if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
				{
				}
				else
				{
					return "Unable to delete group";
				}

				break;
			}
			
		case BlockedContacts:
		{
			// Every blocked contact starts ticked, so unticking a row and pressing OK unblocks
			// that number, while ticked rows stay blocked.
			List<String>  selectedIds = adapter.getSelectedIds();
			
			if ((members != null) && (members.size() != 0))
			{
				for (Contact contact : members)
				{
					if (selectedIds.contains(contact.mobileNo))
					{
						selectedIds.remove(contact.mobileNo);
					}
					else
					{
						Moca.instance().unblockContact(contact.mobileNo);
					}
				}
			}
			
			break;
		}	
			
		case ChangePassword:
			{		
			
				// All three fields are trimmed and checked in this order: old, new, confirm, then
				// equality. Each needs at least 6 characters, so "abc" as the old password fails
				// first with the old-password message.
				String oldPassword = oldPasswordInput.getText().toString().trim();
				String newPassword = newPasswordInput.getText().toString().trim();
				String confirmPassword = confirmPasswordInput.getText().toString().trim();
						
					if ((!TextUtils.isEmpty(oldPassword)) && oldPassword.length() >= 6) {
					
						if ((!TextUtils.isEmpty(newPassword)) && newPassword.length() >= 6) {
							
							if ((!TextUtils.isEmpty(confirmPassword)) && confirmPassword.length() >= 6) {
								
								if (newPassword.equals(confirmPassword)) {
									
									
									// Both passwords go through AppUtils.md5 before they are sent;
									// the SDK never receives the trimmed plain text.
									String oldPasswordMd5 = AppUtils.md5(oldPassword);
									String newPasswordMd5 = AppUtils.md5(newPassword);
									
									MOCA_STATUS_CODE status = Moca.instance().changePassword(oldPasswordMd5, newPasswordMd5);

									if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
										
									}  else {
										
										errorTopic = "";
										errorMsg = "Unable to change password";
										return LanguageUtils.passThrough(errorTopic, errorMsg);	
										
									}
									
								} else {
									
									errorTopic = "";
									errorMsg = "New password and confirm password must be same";
									return LanguageUtils.passThrough(errorTopic, errorMsg);	
								}
								
							} else {
								
								errorTopic = "";
								errorMsg = "Enter valid confirm password";
								return LanguageUtils.passThrough(errorTopic, errorMsg);	
							}
							
						} else {
							
							errorTopic = "";
							errorMsg = "Enter valid new password";
							return LanguageUtils.passThrough(errorTopic, errorMsg);	
						}
					
				}  else {
					
					errorTopic = "";
					errorMsg = "Enter valid old password";
					return LanguageUtils.passThrough(errorTopic, errorMsg);	
				}

				break;
			}
			
		
			
		case ForgotPassword : 
		{
					String userName = userNameInput.getText().toString().trim();
					String email = emailInput.getText().toString().trim();	
					
					// Either field alone is enough. Each non-blank field must match the Android
					// email pattern, including the username. If both are blank, no request is sent
					// and the method returns null, which onClick treats as success.
					if (!TextUtils.isEmpty(userName) || !TextUtils.isEmpty(email)) {
						
						if (!TextUtils.isEmpty(userName) && !Patterns.EMAIL_ADDRESS.matcher(userName).matches()) {
							
							errorTopic = "";
							errorMsg = "Enter valid username";
							return LanguageUtils.passThrough(errorTopic, errorMsg);	
						}

						if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
							
							errorTopic = "";
							errorMsg = "Enter valid email";
							return LanguageUtils.passThrough(errorTopic, errorMsg);	
						}

						MOCA_STATUS_CODE status = Moca.instance().forgetPassword(userName ,email);

						if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
						{
						} else {
							
							errorTopic = "T90";
							errorMsg = "Unable to process";
							return LanguageUtils.passThrough(errorTopic, errorMsg);	
						}
						
					}
				
				break;	
		}
		
		default:
			break;
		}

		return null;
	}
	
	public static boolean isShowing()
	{
		if (instance == null)
		{
			return false;
		}
		else
		{
			return instance.isActivePage();
		}
	}
	
	/**
	 * Resets the edit flags and the panel visibility on every call, then adjusts them per mode.
	 * The member-list modes call refreshGroupInfo before loadMembers, because loadMembers depends
	 * on canEdit and adminId.
	 */
	private void updateLayout()
	{
		canEdit = false;
		changingRoles = false;
		
		localUserId = MainActivity.session.getLoginId();
		adminId = "";

		singleInputHolder.setVisibility(View.VISIBLE);
		changePasswordHolder.setVisibility(View.GONE);
		forgotPasswordHolder.setVisibility(View.GONE);
		progressHolder.setVisibility(View.GONE);

		switch (mode)
		{
		case InviteFriends:
		{
			singleInputHolder.setVisibility(View.VISIBLE);
			inputLimitText.setVisibility(View.GONE);
			inputField.setHint(LanguageUtils.passThrough("V71", "Mobile number"));
			// Relabels the IME action button as "Invite" and keeps numbers to at most 16
			// characters of phone-class input.
			inputField.setImeActionLabel(LanguageUtils.passThrough("W40", "Invite"), 66);
			inputField.setInputType(InputType.TYPE_CLASS_PHONE);
			inputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
			
			break;
		}
		case CreateGroup:
		{
			smileyButton.setVisibility(View.INVISIBLE);

			// The suggested name from setData replaces the initial text only when present; it is
			// applied after onStart has set initialText.
			if (!TextUtils.isEmpty(suggestedGroupName))
			{
				inputField.setText(suggestedGroupName);
			}

			break;
		}
		case ManageContacts:
		case ViewContacts:
		case ChangeContactRole:
		{
			smileyButton.setVisibility(View.INVISIBLE);
			memberList.setVisibility(View.VISIBLE);
			// The text field only shows the title context here; the list below it carries the
			// input.
			inputField.setEnabled(false);
			refreshGroupInfo();
			loadMembers();

			break;
		}
		case RenameGroup:
		{
			smileyButton.setVisibility(View.INVISIBLE);
			inputField.setEnabled(true);

			break;
		}
		case DeleteGroup:
		{
			smileyButton.setVisibility(View.INVISIBLE);
			inputField.setEnabled(false);

			break;
		}
		
		case BlockedContacts:
		{
			singleInputHolder.setVisibility(View.GONE);
			memberList.setVisibility(View.VISIBLE);
			loadMembers();
			break;
		}
		
		case ChangePassword:
		{
			singleInputHolder.setVisibility(View.GONE);
			changePasswordHolder.setVisibility(View.VISIBLE);
			break;
		}
		
		case ForgotPassword:
		{
			singleInputHolder.setVisibility(View.GONE);
			// The username field starts with the configured initial text, so a caller can prefill
			// it.
			userNameInput.setText(initialText);
			forgotPasswordHolder.setVisibility(View.VISIBLE);
			break;
		}

		case DisplayName:
		case CustomMsg:
		{
			smileyButton.setVisibility(View.VISIBLE);
			break;
		}
		default:
			break;
		}
		
		smileyButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * canEdit stays false unless the re-fetched group reports the local user as owner and the mode
	 * is ManageContacts. The footer is hidden whenever editing is off. If the group can no longer
	 * be found, group becomes null and adminId stays empty.
	 */
	private void refreshGroupInfo()
	{
		if (group != null)
		{
			group = ChatManager.getInstance().getGroupInfo(group.groupId);
		}

		if (group != null)
		{
			if (group.isOwner())
			{
				if (mode == GroupAction.ManageContacts)
				{
					canEdit = true;
				}
				else
				{
					canEdit = false;
				}
			}

			adminId = group.mobileNo;
		}

		if (!canEdit)
		{
			footer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The adapter and its click listener are created once and reused on later reloads, such as
	 * those from onGroupChanged or a role-mode toggle.
	 */
	private void loadMembers()
	{
		if (adapter == null)
		{
			adapter = new ContactSelectionAdapter(getActivity());
			memberList.setAdapter(adapter);
			
			memberList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int index, long rowId) 
				{
					UserInputFragment.this.adapter.onRowClicked(index);
				}
			});
		}

		List<Contact> contacts = null;
		
		if (mode == GroupAction.BlockedContacts)
		{
			// Blocked mode hides role tags and always allows ticking; a copy of the blocked list
			// becomes the preselected members.
			contacts =  CallManager.getBlockedContacts();
			adapter.setSelectable(true);
			adapter.setShowRoles(false);
			members = new ArrayList<Contact>();
			members.addAll(contacts);
		}
		else
		{		
			members = CallManager.getGroupContacts(group.groupId);
			
			moderatorIds.clear();
			
			if ((members != null) && (members.size() != 0))
			{
				for (Contact member : members)
				{
					if (member.role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT)
					{
						moderatorIds.add(member.mobileNo);
					}
				}
			}
			
			// When editing membership, the rows are every unique contact plus any member not among
			// them, so every member has a row. The check compares each member with each contact,
			// so its cost grows with members × contacts.
			if (!changingRoles && canEdit)
			{	
				contacts = ChatManager.getInstance().getUniqueContacts(false);
		
				if (members != null)
				{
					for (Contact member : members)
					{
						boolean missing = true;
												
						for (Contact contact : contacts)
						{
							if (contact.mobileNo.equals(member.mobileNo))
							{
								missing = false;
								break;
							}
						}
												
						if (missing)
						{
							contacts.add(ChatManager.getInstance().getOrCreateContact(member.mobileNo, null, null));
						}
					}
				}
			}
			else
			{
				// In view or role mode, only the members themselves are listed, each resolved to a
				// stored contact or created from its number.
				contacts = new ArrayList<Contact>();
				
				if (members != null)
				{
					for (Contact member : members)
					{
						Contact contact = ChatManager.getInstance().getContactByNumber(member.mobileNo);
						
						if (contact == null)
						{
							contact = ChatManager.getInstance().getOrCreateContact(member.mobileNo, null, null);
						}
						
						contacts.add(contact);
					}
					
					if (changingRoles)
					{
						// Walks backwards so that remove(i) does not shift members that have not
						// been checked yet. What remains, the moderators, becomes the
						// preselection.
						for (int i = members.size() - 1; i >= 0; i--)
						{
							if (members.get(i).role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR)
							{
								members.remove(i);
							}
						}
					}
				}
			}
			
			adapter.setSelectable(canEdit || changingRoles);
		}
		adapter.setMembers(members, contacts);
	}
	
	private static void setInstance(UserInputFragment fragment)
	{
		instance = fragment;
	}
	
	/**
	 * A GroupInfo sets the target group; a map supplies a suggested group name under the key
	 * "input_group_name". Any other type is ignored.
	 */
	public void setData(Object data)
	{
		if (data instanceof GroupInfo)
		{
			group = (GroupInfo) data;
		}
		else if (data instanceof HashMap<?, ?>)
		{
			suggestedGroupName = ((HashMap<String, String>) data).get("input_group_name");
		}
	}
	
	/**
	 * Returning true consumes the back press. After a CreateGroup hand-off, back does nothing
	 * here. In role mode, back returns to ManageContacts instead of leaving the screen.
	 */
	public boolean handleBackPressed()
	{
		if (submitted)
		{
			return true;
		}
		
		if (changingRoles)
		{
			changingRoles = false;
			MainActivity.getInstance().setHeader(title, "");
			mode = GroupAction.ManageContacts;
			loadMembers();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		// The instance is published before super.onAttach so that static lookups work as soon as
		// the fragment is attached.
		setInstance(this);
		super.onAttach(activity);
	}

	@Override
	public void onClick(View view) 
	{
		int resId = view.getId();
		
		switch (resId) 
		{
			case R.id.inputfBtnInviteMore:
			{
				
				// Each press resets the container to a single invite field rather than adding one.
				setInviteCount(1);
				
				break;
			}
			case R.id.inputfBtnOK:
			{
				// Every mode passes the main text field here, although only the text modes read
				// it.
				String error = submit(inputField.getText().toString());
				
				if (!TextUtils.isEmpty(error))
				{
					ToastHelper.showOnMainThread(error, -1);
					return;
				}
			
				AppUtils.hideKeyboard(inputField);
				
				// With no break before the cancel case, a successful OK falls through to the back
				// navigation below, unless the action handed off to the picker.
				if (submitted)
				{
					return;
				}
			}
			case R.id.inputfBtnCancel:
			{
				MainActivity.getInstance().onBackPressed();
				break;
			}
			case R.id.inputfIbSmiley:
			{
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View root  = inflater.inflate(R.layout.user_input_fragment, container, false);
		rootLayout = (RelativeLayout) root.findViewById(R.id.inputfRlRoot);
		singleInputHolder = (RelativeLayout) root.findViewById(R.id.inputfRlSingleInputHolder);
		inputField = (EditText) root.findViewById(R.id.inputfEtInputText);
		inputLimitText = (TextView) root.findViewById(R.id.inputfTvInputLimit);
		
		changePasswordHolder = (RelativeLayout) root.findViewById(R.id.inputfRlChangePassword);
		oldPasswordInput = (EditText) root.findViewById(R.id.inputfEtOldPassword);
		newPasswordInput = (EditText) root.findViewById(R.id.inputfEtNewPassword);
		confirmPasswordInput = (EditText) root.findViewById(R.id.inputfEtConfirmPassword);
		
		forgotPasswordHolder = (RelativeLayout) root.findViewById(R.id.inputfRlForgotPassword);
		userNameInput = (EditText) root.findViewById(R.id.inputfEtUserName);
		emailInput = (EditText) root.findViewById(R.id.inputfEtEmail);
		
		inviteFriendsHolder = (LinearLayout) root.findViewById(R.id.inputfLlInviteFriendsHolder);
		inviteFriendsContainer = (LinearLayout) root.findViewById(R.id.inputfLlInviteFriends);
		inviteMoreButton = (Button) root.findViewById(R.id.inputfBtnInviteMore);
		memberList = (ListView) root.findViewById(R.id.inputfLvManageContacts);
		smileyButton = (ImageButton) root.findViewById(R.id.inputfIbSmiley);
		footer = (LinearLayout) root.findViewById(R.id.inputfLlFooter);
		cancelButton = (Button) root.findViewById(R.id.inputfBtnCancel);
		okButton = (Button) root.findViewById(R.id.inputfBtnOK);
		cancelButton.setText(LanguageUtils.passThrough("V50", "CANCEL"));
		okButton.setText(LanguageUtils.passThrough("D27", "OK"));
		progressHolder = (LinearLayout) root.findViewById(R.id.uifLlProgressBar);
		progressBar = (ProgressBar) root.findViewById(R.id.uifProgressBar);
		progressText = (TextView) root.findViewById(R.id.uifTvProgress);
		inviteFriendsHolder.setVisibility(View.GONE);
		memberList.setVisibility(View.GONE);
		inviteMoreButton.setVisibility(View.GONE);
		progressHolder.setVisibility(View.GONE);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		
		rootLayout.setBackgroundColor(MainActivity.getSecondaryColor());
				
		// Tapping the background hides the keyboard; returning false lets the touch continue to
		// other handlers.
		rootLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) 
			{
				AppUtils.hideCurrentKeyboard();
				return false;
			}
		});
		
		inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		inputField.setImeActionLabel(LanguageUtils.passThrough("", "Send"), 66);
		
		// The Done action and the hardware Enter key both trigger OK, so a submission follows the
		// same path as a button press.
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView inputField, int actionId, KeyEvent event) 
			{
				switch (actionId) 
		        {
		        	case EditorInfo.IME_ACTION_DONE:
		        	{
		        		okButton.performClick();
		    			return true;
		        	}
	        		default:
	        		{
	        			return false;
	        		}
	        	}
			}
		});
		
		inputField.setOnKeyListener(new View.OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // If the event is a key-down event on the "enter" button
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	                (keyCode == KeyEvent.KEYCODE_ENTER)) {
	            	okButton.performClick();
	              return true;
	            }
	            return false;
	        }
	    });
				
		return root;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// This menu item, shown as "Update" by onPrepareOptionsMenu, acts exactly like the OK
			// button.
			case R.id.action_schedule_meeting_create:
			{
				okButton.performClick();
				break;
			}
			case R.id.action_edit:
			{
				// Toggles role mode. Leaving it restores ManageContacts and the plain header;
				// entering it requires canEdit, switches mode to ChangeContactRole and reloads so
				// that only moderators start ticked.
				if (changingRoles)
				{
					changingRoles = false;
					MainActivity.getInstance().setHeader(title, "");
					mode = GroupAction.ManageContacts;
					loadMembers();
					return true;
				}
				else
				{
					if (!canEdit)
					{
						return true;
					}
					
					changingRoles = true;
					MainActivity.getInstance().setHeader(title, LanguageUtils.passThrough("D330", "Change role"));
					
					mode = GroupAction.ChangeContactRole;
					loadMembers();
				}
				
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// input modes, by ordinal, that show the update action
		switch (mode.ordinal())
		{
		case 1:
		case 3:
		case 4:
		case 11:
		case 12:
				{
					Drawable icon = BitmapUtils.loadTintedDrawable(R.drawable.tick_single, Color.WHITE, MainActivity.selectedColor(true));
					MenuItem item = menu.findItem(R.id.action_schedule_meeting_create);
					item.setVisible(true).setTitle(LanguageUtils.passThrough("", "Update")).setIcon(icon);
					break;
				}
		default:
			break;
		}
		
		// The edit item reads "Back" while in role mode and "Change role" when the owner may edit;
		// otherwise it is left as the menu defines it.
		if (changingRoles)
		{
			MenuItem item = menu.findItem(R.id.action_edit);
			item.setVisible(true).setTitle(LanguageUtils.passThrough("D63", "Back"));
		}
		else if (canEdit)
		{
			MenuItem item = menu.findItem(R.id.action_edit);
			item.setVisible(true).setTitle(LanguageUtils.passThrough("D330", "Change role")).setCheckable(false);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Without a configured mode and a non-empty title, the screen cannot be built, so it is
		// popped at once.
		if ((mode != GroupAction.None) && (!TextUtils.isEmpty(title)))
		{
			MainActivity.getInstance().setHeader(title, null);
			
			InputFilter[] filters = null;
			
			if (maxLength > 0)
			{
				filters = new InputFilter[] { new InputFilter.LengthFilter(maxLength) };
			}
			
			if (maxLength > 0)
			{
				inputField.setFilters(filters);
				// Shows the remaining characters. For example, with maxLength 64 and 10 characters
				// typed, the label reads "54".
				inputField.addTextChangedListener(new TextWatcher() 
				{
				    @Override
				    public void onTextChanged(CharSequence s, int start, int before, int count) 
				    {
				        
				    }

				    @Override
				    public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				    {
				        
				    }

				    @Override
				    public void afterTextChanged(Editable s) 
				    {
				    	inputLimitText.setText("" + (maxLength - s.length()));
				    }
				});
			}

			// The text is set after the watcher is attached, so the counter already reflects the
			// initial text; updateLayout then runs and may replace the text with a suggested group
			// name.
			inputField.setText(initialText);
			updateLayout();
		}
		else
		{
			MainActivity.getInstance().onBackPressed();
		}
	}
	
	/**
	 * Displays contacts as rows with an optional checkbox. Ticked rows are tracked by mobile
	 * number in selectedIds, which submit reads and changes directly.
	 */
	private class ContactSelectionAdapter extends BaseAdapter
	{
		private List<Contact> memberList = new ArrayList<Contact>();
		private List<String> selectedIds = new ArrayList<String>();
		/**
		 * Image requests are kept in step with memberList by index, so getView can look one up by
		 * row position.
		 */
		private List<ImageLoader.ImageRequest> rowIcons = new ArrayList<ImageLoader.ImageRequest>();
		private final float iconSize;
		private LayoutInflater inflater;
		private boolean selectable = false;
		private boolean showRoles = true;
		
		private ContactSelectionAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
		}
		
		public Contact getMember(int position)
		{
			return memberList.get(position);
		}
		
		List<String> getSelectedIds()
		{
			return selectedIds;
		}
		
		/**
		 * Rows come from contacts, and the ticks come from the numbers in selected. With no
		 * contacts, the list is cleared and left empty even if selected has entries.
		 */
		void setMembers(List<Contact> selected, List<Contact> contacts)
		{
			memberList.clear();
			rowIcons.clear();
			selectedIds.clear();
			
			if ((contacts == null) || (contacts.size() == 0))
			{
				notifyDataSetChanged();
				return;
			}
			
			if ((selected != null) && (selected.size() != 0))
			{
				for (Contact contact : selected)
				{
					selectedIds.add(contact.mobileNo);
				}
			}
			
			Contact contact;
			
			for (int i = 0; i < contacts.size(); i++)
			{
				contact = contacts.get(i);
				memberList.add(contact);
				contact.displayName = contact.displayName;
				// These writes change the shared Contact objects, so the labels and the local
				// user's display name are visible to other holders of the same contacts.
				contact.label = contact.mobileNo;
				
				if (showRoles)
				{
					if (contact.mobileNo.equals(localUserId))
					{
						contact.displayName = MainActivity.session.displayName;
						contact.label = contact.label + " [You]";
					}
					
					
					
					// Admin takes precedence over moderator. For example, the local user who is
					// also the admin gets "number [You] [Admin]".
					if (contact.mobileNo.equals(adminId))
					{
						contact.label = contact.label + " [Admin]";
					}
					else if (moderatorIds.contains(contact.mobileNo))
					{
						contact.label = contact.label + " [Moderator]";
					}
				}
				else
				{
					if (contact.mobileNo.equals(localUserId))
					{
						contact.displayName = MainActivity.session.displayName;
					}
				}
				
				// The request key joins the mobile number and group id, and the row index is
				// passed with it.
				ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(contact.mobileNo + "_" + contact.groupId, i, -1);
				request.setSizeF(iconSize, iconSize);
				
				// A contact with a resource icon uses it as the placeholder; otherwise the request
				// carries the image size and the initials of the display name.
				if (contact.iconRes != -1)
				{
					request.setPlaceholder(contact.iconRes);
				}
				else
				{
					request.setSize(contact.imageWidth, contact.imageHeight);
					request.setText(ChatData.getInitials(contact.displayName));
				}
				
				rowIcons.add(request);
			}
			
			notifyDataSetChanged();
		}
		
		void setSelectable(boolean selectable)
		{
			this.selectable = selectable;
		}
		
		void onRowClicked(int index)
		{	
			notifyDataSetChanged();
		}

		void setShowRoles(boolean showRoles)
		{
			this.showRoles = showRoles;
		}
		
		@Override
		public int getCount() 
		{
			return memberList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return getMember(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			// Recycled rows keep their child views in a ContactRowHolder tag, so findViewById runs
			// only when a row is first inflated.
			ContactRowHolder holder = null;
			
			if (view == null)
			{
				view = inflater.inflate(R.layout.contact_item_selection_row, parent, false);
				
				holder = new ContactRowHolder();
				holder.photo = (ImageView) view.findViewById(R.id.cisrIvPhoto);
				holder.initial = (TextView) view.findViewById(R.id.cisrTvChar);
				holder.displayName = (TextView) view.findViewById(R.id.cisrTvDisplayName);
				holder.mobileNumber = (TextView) view.findViewById(R.id.cisrTvMobileNumber);
				holder.checkBox = (CheckBox) view.findViewById(R.id.cisrCbSelected);
				holder.photo.setClipToOutline(true);
				holder.initial.setClipToOutline(true);
				
				view.setTag(holder);
			}
			else
			{
				holder = (ContactRowHolder) view.getTag();
			}
			
			final Contact contact = getMember(position);
			
			holder.displayName.setText(contact.displayName);
			holder.mobileNumber.setText(contact.label);
			
			if (contact.iconRes != -1)
			{
				holder.photo.setImageResource(contact.iconRes);
			}
			else
			{
				MainActivity.imageLoader.display(holder.photo, holder.initial, rowIcons.get(position));
			}
			
			holder.checkBox.setChecked(selectedIds.contains(contact.mobileNo));
			
			if (selectable)
			{
				// The local user and the admin can never be ticked or unticked. Their rows return
				// early with the checkbox hidden and without a listener.
				if (contact.mobileNo.equals(localUserId) || contact.mobileNo.equals(adminId))
				{
					holder.checkBox.setVisibility(View.INVISIBLE);
					holder.checkBox.setOnClickListener(null);
					return view;
				}
				
				holder.checkBox.setVisibility(View.VISIBLE);
				
				// A click only updates selectedIds; the checkbox draws its own new state, and the
				// set of numbers is read later by submit.
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view) 
					{
						if (selectedIds.contains(contact.mobileNo))
						{
							selectedIds.remove(contact.mobileNo);
						}
						else
						{
							selectedIds.add(contact.mobileNo);
						}
					}
				});
			}
			else
			{
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.checkBox.setOnClickListener(null);
				holder.checkBox.setEnabled(false);
			}
			
			return view;
		}
		
		/**
		 * Caches a row's child views between recycles.
		 */
		private class ContactRowHolder
		{
			private ImageView photo;
			private TextView initial;
			private TextView displayName;
			private TextView mobileNumber;
			private CheckBox checkBox;
		}
	}
}
