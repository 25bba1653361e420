/*
 * Builds the rows for each settings screen from a single shared UserSettings object and writes the
 * user's choices back into it. init must run first: it creates the instance, loads the object from
 * "pref.dat" and falls back to a new UserSettings, and until then getInstance returns null.
 * buildSettingRows picks the rows for the screen named by the parent row (the root menu when the
 * parent is null), and both row builders then drop any row whose key is in excludedKeys.
 * setMediaTypes and saveSelection change the object only in memory until savePrefs writes it back
 * to the same file. updatePrivacy also stores comma-joined contact ids in AppPrefs under the
 * privacy type's name, a format that contactsFromIds parses.
 */
package com.pelvino.triton;

import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvino.triton.ChatData.Contact;
import com.pelvino.triton.ChatData.MediaType;
import com.pelvino.triton.ChatData.SettingsItem;
import com.pelvino.triton.ChatData.SettingsRow;
import com.pelvino.triton.ChatData.UserSettings;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.FilePathResolver;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings.MOCA_NOTIFICATIONS;
import com.pelvino.tritonsdk.MocaSettings.MOCA_PRIVACY_TYPE;
import com.pelvino.tritonsdk.MocaSettings.SpecialDialPlan;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that builds the setting rows for each settings screen from the loaded UserSettings
 * and applies the user's choices back to those prefs and to the SDK.
 */
public class PrivacySettings
{
	private static final String LOG_TAG = "az";

	/* setting keys that are never shown */
	private static final List<SettingsItem> excludedKeys = new ArrayList<ChatData.SettingsItem>();
	/**
	 * Both row builders filter against this list after building, so the MyStatusPrivacy and
	 * CC_EnterIsSend rows they add never reach the caller.
	 */
	static
	{
		excludedKeys.add(SettingsItem.MyStatusPrivacy);
		excludedKeys.add(SettingsItem.CC_EnterIsSend);
	}

	/**
	 * Stays null until init runs, and getInstance returns it as is.
	 */
	private static PrivacySettings instance = null;

	/**
	 * Shared by every builder and setter, and read directly without null checks once init has set
	 * it.
	 */
	private UserSettings prefs = null;

	private PrivacySettings()
	{
		/* prevent instantiation */
	}

	/**
	 * A one-element list returns its label as is. Otherwise the labels are joined with ", " and
	 * the trailing separator is cut: labels A and B give "A, B, " and then "A, B". An empty list
	 * gives an empty string.
	 */
	private String describeMediaTypes(List<MediaType> mediaTypes)
	{
		if (mediaTypes.size() == 1)
		{
			return mediaTypes.get(0).getLabel();
		}
		else
		{
			String result = "";
			for (MediaType mediaType : mediaTypes)
			{
				result += mediaType.getLabel();
				result += ", ";
			}
			if (result.endsWith(", "))
			{
				result = result.substring(0, result.length() - 2);
			}
			return result;
		}
	}

	/**
	 * Reads a comma-separated id string stored under the given key. For each id, in stored order,
	 * it adds the first unique contact whose mobileNo equals that id. Ids with no match are
	 * skipped, and a repeated id adds the same contact twice. A missing or empty value gives an
	 * empty list.
	 */
	public static List<Contact> contactsFromIds(String strIdsKey)
	{
		ArrayList<Contact> contacts = new ArrayList<ChatData.Contact>();

		String strIdsInPrefs = AppPrefs.getString(-1, strIdsKey, "");
		if (TextUtils.isEmpty(strIdsInPrefs) == false)
		{
			String[] ids = strIdsInPrefs.split(",");
			// Needed because a value made only of commas, such as ",", splits into zero elements.
			if (ids.length != 0)
			{
				// Fetched once and then scanned in full for each id, so the cost grows with the
				// number of ids times the number of contacts.
				ArrayList<Contact> uniqueContacts = ChatManager.getInstance().getUniqueContacts(false);

				for (int i = 0; i < ids.length; i++)
				{
					for (int j = 0; j < uniqueContacts.size(); j++)
					{
						Contact contact = uniqueContacts.get(j);
						if (ids[i].equals(contact.mobileNo))
						{
							contacts.add(contact);
							break;
						}
					}
				}
			}
		}

		return contacts;
	}

	/**
	 * Only the first call does anything, so later calls keep the existing object and do not reload
	 * the file. The null fallback lets the builders read prefs fields without checks.
	 */
	public static void init()
	{
		if (instance == null)
		{
			instance = new PrivacySettings();
			instance.loadPrefs();
			if (instance.prefs == null)
			{
				instance.prefs = new UserSettings();
			}
		}
	}

	/**
	 * A one-element list can hold a marker value: [All_Media] matches any type and [No_Media]
	 * matches none. Any other list, including one with several entries, falls back to a plain
	 * membership test.
	 */
	public static boolean containsMediaType(List<MediaType> list, MediaType mediaType)
	{
		if (list.size() == 1)
		{
			MediaType single = list.get(0);
			if (single == MediaType.All_Media)
			{
				return true;
			}
			else if (single == MediaType.No_Media)
			{
				return false;
			}
			else
			{
				return list.contains(mediaType);
			}
		}
		else
		{
			return list.contains(mediaType);
		}
	}

	public static PrivacySettings getInstance()
	{
		return instance;
	}

	/**
	 * Casts whatever AppPrefs deserializes from "pref.dat". savePrefs writes the same name, so the
	 * two must stay in step.
	 */
	private void loadPrefs()
	{
		prefs = (UserSettings) AppPrefs.loadObject("pref.dat");
	}

	/**
	 * Returns a new list on each call. A parent key not handled by the switch gives an empty list.
	 * notificationSettings2 is read only in the Notifications branch, where it may be null.
	 */
	public List<SettingsRow> buildSettingRows(SettingsRow parent, MOCA_NOTIFICATIONS notificationSettings2)
	{
		List<SettingsRow> rows = new ArrayList<ChatData.SettingsRow>();

		if (parent == null)
		{
			rows.add(SettingsItem.Profile.getItem());
			rows.add(SettingsItem.Account.getItem());
			rows.add(SettingsItem.General.getItem());
			rows.add(SettingsItem.Chats.getItem());
			rows.add(SettingsItem.FECC.getItem());
			rows.add(SettingsItem.VideoQuality.getItem());
			rows.add(SettingsItem.MeetingAndCalendar.getItem());
			// The Location entry is listed only while the session reports location services as on.
			if (MainActivity.session.locationServicesOn)
			{
				rows.add(SettingsItem.Location.getItem());
			}
			rows.add(SettingsItem.Notifications.getItem());
			// Added here but removed again by the exclusion pass at the end.
			rows.add(SettingsItem.MyStatusPrivacy.getItem());
			rows.add(SettingsItem.Theme.getItem());
			rows.add(SettingsItem.Help.getItem());
			rows.add(SettingsItem.Logout.getItem());
		}
		else
		{
			SettingsRow row = null;
			switch (parent.setting)
			{
				case Account:
					rows.add(SettingsItem.Account_Privacy.getItem());
					// The device count is appended only when there is more than one device: 3
					// devices give the label plus " (3)". The subtitle is this session's device
					// name.
					row = SettingsItem.Account_RegisteredDevice.getItem();
					int devices = ChatManager.getInstance().getDevices().size();
					if (devices > 1)
					{
						row.label += " (" + devices + ")";
					}
					row.subtitle = MainActivity.session.deviceName;
					rows.add(row);
					break;
				case Account_Privacy:
					row = SettingsItem.Account_Privacy_Messaging.getItem();
					row.isHeader = true;
					rows.add(row);
					row = SettingsItem.Account_Privacy_BlockedContact.getItem();
					List<?> blockedList = CallManager.getBlockedContacts();
					// A null or empty blocked list shows "None" and disables the row; otherwise
					// the label carries the count.
					if (blockedList != null && blockedList.size() != 0)
					{
						row.label = LanguageUtils.formatString("", "Blocked contacts: %s", blockedList.size() + "");
					}
					else
					{
						row.label = LanguageUtils.passThrough("", "Blocked contacts: None");
						row.enabled = false;
					}
					row.subtitle = LanguageUtils.passThrough("V132", "List of contacts that you have blocked.");
					rows.add(row);
					row = SettingsItem.Account_Privacy_ReadReceipts.getItem();
					row.markChecked(prefs.privacy.on.value);
					rows.add(row);
					row = SettingsItem.Account_Privacy_InfoTurnOffReceipt.getItem();
					row.markAsInfo();
					rows.add(row);
					break;
				case Account_RegisteredDevice:
					List<MOCA_DEVICE_INFO> devList = ChatManager.getInstance().getDevices();
					// One row per device, with the id as its subtitle. The "[You]" tag is matched
					// by name, so two devices that share this session's name would both be tagged.
					for (MOCA_DEVICE_INFO dev : devList)
					{
						row = new SettingsRow(SettingsItem.Registered_Devices, -1, dev.name);
						if (dev.name.equals(MainActivity.session.deviceName))
						{
							row.label = String.format("%s [You]", row.label);
						}
						row.isDeviceItem = true;
						row.subtitle = dev.id;
						rows.add(row);
					}
					break;
				case General:
					row = SettingsItem.General_BgMode.getItem();
					row.checkedSet = true;
					row.markChecked(prefs.display.backgroundMode);
					rows.add(row);
					row = SettingsItem.General_StartWithChatView.getItem();
					row.checkedSet = true;
					row.markChecked(prefs.display.startWithChatView);
					rows.add(row);
					break;
				case Chats:
					row = SettingsItem.CC_ChatSettings.getItem();
					row.isHeader = true;
					rows.add(row);
					// Built for its checked state and subtitle, but it is filtered out by
					// excludedKeys before return.
					row = SettingsItem.CC_EnterIsSend.getItem();
					row.markChecked(prefs.media.sendOnEnter);
					row.subtitle = row.checked ? "Enter key will send a message" : "Enter key will add a new line";
					rows.add(row);
					rows.add(SettingsItem.CC_MediaAutoDownload.getItem());
					row = SettingsItem.CC_PreviewOff.getItem();
					row.markChecked(prefs.media.previewOff);
					rows.add(row);
					row = SettingsItem.CC_ChatRetry.getItem();
					row.markChecked(prefs.media.chatRetry);
					rows.add(row);
					row = SettingsItem.CC_ShowOnGallery.getItem();
					row.markChecked(prefs.media.saveToGallery);
					rows.add(row);
					row = SettingsItem.CC_CallSettings.getItem();
					row.isHeader = true;
					rows.add(row);
					row = SettingsItem.CC_CallForward.getItem();
					row.subtitle = LanguageUtils.passThrough("", prefs.describeForward());
					rows.add(row);

					// Side effect: each time the Chats screen is built, the forward mode's label
					// is stored under "cfListItem".
					AppPrefs.setString(-1, "cfListItem", LanguageUtils.passThrough("", prefs.media.forwardMode.getLabel()));
					break;
				case FECC:
					// Radio-style: feccMode 1, 2 or 3 checks exactly one row, and any other value
					// leaves all three unchecked. checkedSet mirrors checked, so only the selected
					// row is marked set.
					row = SettingsItem.FECC_Allow_Zoom.getItem();
					row.checked = prefs.feccMode == 1;
					row.checkedSet = row.checked;
					rows.add(row);
					row = SettingsItem.FECC_DoNot_Allow_Zoom.getItem();
					row.checked = prefs.feccMode == 2;
					row.checkedSet = row.checked;
					rows.add(row);
					row = SettingsItem.FECC_Aways_Ask.getItem();
					row.checked = prefs.feccMode == 3;
					row.checkedSet = row.checked;
					rows.add(row);
					break;
				case VideoQuality:
					// Same radio pattern as FECC, with prefs.isVideoQuality deciding which row is
					// the current one.
					row = SettingsItem.VideoQuality_480p_StandardDef.getItem();
					row.checked = prefs.isVideoQuality(row.setting);
					row.checkedSet = row.checked;
					rows.add(row);
					row = SettingsItem.VideoQuality_240p_LowDef.getItem();
					row.checked = prefs.isVideoQuality(row.setting);
					row.checkedSet = row.checked;
					rows.add(row);
					row = SettingsItem.VideoQuality_120p_LowDef.getItem();
					row.checked = prefs.isVideoQuality(row.setting);
					row.checkedSet = row.checked;
					rows.add(row);
					break;
				case MeetingAndCalendar:
					row = SettingsItem.MC_Insert_Events.getItem();
					row.isHeader = true;
					rows.add(row);
					// Unlike the radio groups, these two options are independent, and both have
					// checkedSet true whatever their value.
					row = SettingsItem.MC_Only_Outgoing_Meetings.getItem();
					row.checked = prefs.outgoingOnly;
					row.checkedSet = true;
					rows.add(row);
					row = SettingsItem.MC_Only_Incoming_Meetings.getItem();
					row.checked = prefs.incomingOnly;
					row.checkedSet = true;
					rows.add(row);
					break;
				case Location:
					// The location services switch gates the other three rows: while it is off,
					// they are shown but disabled.
					boolean enabled = prefs.locationEnabled;
					row = SettingsItem.Location_Enable_Location_Services.getItem();
					row.markChecked(enabled);
					rows.add(row);
					row = SettingsItem.Location_Broadcast_My_location.getItem();
					row.markChecked(prefs.view.broadcast);
					row.enabled = enabled;
					rows.add(row);
					row = SettingsItem.Location_Check_My_location.getItem();
					row.subtitle = LanguageUtils.passThrough("V414", prefs.view.timeout.getLabel() + " Seconds");
					row.enabled = enabled;
					rows.add(row);
					row = SettingsItem.Location_Send_Updates_To_My_Contact.getItem();
					row.subtitle = LanguageUtils.passThrough("V415", prefs.view.maxDistance.getLabel() + " Meters");
					row.enabled = enabled;
					rows.add(row);
					break;
				case CC_CallForward:
					// forwardType 0, 1 or 2 checks one row. The target and exclusion rows appear
					// for any value above 0, so a value of 3 or more shows them with no row
					// checked. For example, type 2 with an empty forwardNumber shows the
					// pick-a-contact prompt.
					row = SettingsItem.CC_CF_CallForwardOFF.getItem();
					row.checked = prefs.forwardType == 0;
					row.checkedSet = row.checked;
					rows.add(row);
					row = SettingsItem.CC_CF_CallForwardUnconditional.getItem();
					row.checked = prefs.forwardType == 1;
					row.checkedSet = row.checked;
					rows.add(row);
					row = SettingsItem.CC_CF_CallForwardIfNotAnswered.getItem();
					row.checked = prefs.forwardType == 2;
					row.checkedSet = row.checked;
					rows.add(row);
					if (prefs.forwardType > 0)
					{
						row = SettingsItem.CC_CF_CallForwardTo.getItem();
						row.subtitle = (TextUtils.isEmpty(prefs.forwardNumber)) ? "Pick a contact for call forward" : prefs.forwardNumber;
						rows.add(row);
						row = SettingsItem.CC_CF_CallForwardExclusionList.getItem();
						row.subtitle = (prefs.forwardExceptions.size() == 0) ? "Pick participant(s) for exclusion of call forwarding" : TextUtils
						.join(",", prefs.forwardExceptions);
						rows.add(row);
					}
					break;
				case CC_Voicemail:
					row = SettingsItem.CC_VM_DEPOSIT.getItem();
					row.checkedSet = true;
					row.checked = prefs.voicemailDeposit;
					rows.add(row);
					row = SettingsItem.CC_VM_GREETING.getItem();
					row.subtitle = prefs.voicemailGreeting;
					rows.add(row);
					break;
				case CC_SpecialDialPlans:
					List<SpecialDialPlan> dialPlans = ChatManager.getInstance().getDialPlans();
					for (SpecialDialPlan plan : dialPlans)
					{
						row = new SettingsRow(SettingsItem.CC_SDP_Plans, -1, plan.dialNumber);
						// Subtitle is ON or OFF from useMobile, followed by " | " and the
						// description when one exists: useMobile true with description "x" gives
						// "ON | x".
						row.subtitle = TextUtils.isEmpty(plan.description) ? (plan.useMobile ? "ON" : "OFF") : (plan.useMobile ? "ON | " : "OFF | ") +
						        plan.description;
						rows.add(row);
					}
					break;
				case CC_MediaAutoDownload:
					// Each row reads a different filter list: mobile data reads images, Wi-Fi
					// reads allMedia and roaming reads noMedia.
					row = SettingsItem.CC_MD_WhenUsingMobileData.getItem();
					row.subtitle = describeMediaTypes(prefs.media.filter.images);
					rows.add(row);
					row = SettingsItem.CC_MD_WhenConnectedOnWifi.getItem();
					row.subtitle = describeMediaTypes(prefs.media.filter.allMedia);
					rows.add(row);
					row = SettingsItem.CC_MD_WhenRoaming.getItem();
					row.subtitle = describeMediaTypes(prefs.media.filter.noMedia);
					rows.add(row);
					row = SettingsItem.CC_MD_NOTE.getItem();
					row.markAsInfo();
					rows.add(row);
					break;
				case Notifications:
					row = SettingsItem.Notifications_DND.getItem();
					row.subtitle = prefs.notifications.doNotDisturb.describeSchedule();
					rows.add(row);
					row = SettingsItem.Notifications_PushNotification.getItem();
					row.markChecked(prefs.pushEnabled);
					rows.add(row);
					
					row = SettingsItem.Notifications_MsgNotifications.getItem();
					row.isHeader = true;
					rows.add(row);
					row = SettingsItem.Notifications_MsgNotificationTone.getItem();
					// A custom tone path shows in the subtitle and marks the row checked, then
					// checkedSet is cleared. With null settings or an empty path, the default text
					// is used and the vibrate rows keep their item's own subtitle.
					if (notificationSettings2 != null &&
					    TextUtils.isEmpty(notificationSettings2.getImFilePath()) == false)
					{
						row.subtitle = "Ringtone : " + notificationSettings2.getImFilePath();
						row.markChecked(true);
						row.checkedSet = false;
					}
					else
					{
						row.subtitle = "Default ringtone(Opener)";
					}
					rows.add(row);
					row = SettingsItem.Notifications_MsgVibrate.getItem();
					if (notificationSettings2 != null)
					{
						row.subtitle = "" + notificationSettings2.getImVibrateLevel().getDisplay();
					}
					rows.add(row);
					
					row = SettingsItem.Notifications_CallNotifications.getItem();
					row.isHeader = true;
					rows.add(row);
					row = SettingsItem.Notifications_CallRingtone.getItem();
					if (notificationSettings2 != null &&
					    TextUtils.isEmpty(notificationSettings2.getCallFilePath()) == false)
					{
						row.subtitle = "Ringtone : " + notificationSettings2.getCallFilePath();
						row.markChecked(true);
						row.checkedSet = false;
					}
					else
					{
						// With no custom call tone, the subtitle shows the device's default
						// ringtone resolved to a path. This needs MainActivity's instance to be
						// available.
						Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(MainActivity.getInstance()
								.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
						row.subtitle = "(Default) - " + FilePathResolver.getPath2(MainActivity.getInstance(), defaultRingtoneUri);
					}
					rows.add(row);
					row = SettingsItem.Notifications_CallVibrate.getItem();
					if (notificationSettings2 != null)
					{
						row.subtitle = "" + notificationSettings2.getCallVibrateLevel().getDisplay();
						rows.add(row);
					}
					else
						rows.add(row);
					break;
				case Help:
					rows.add(SettingsItem.Help_About.getItem(false));
					rows.add(SettingsItem.Help_FAQ.getItem(false));
					rows.add(SettingsItem.Help_SystemStatus.getItem(false));
					rows.add(SettingsItem.Help_Terms.getItem(false));

					row = SettingsItem.Help_ContactUs.getItem(false);
					row.subtitle = "Questions? Need help?";
					rows.add(row);
					break;
			}
		}

		// Walks from the end so that removing a row does not shift the indices still to be
		// visited.
		for (int i = rows.size() - 1; i >= 0; i--)
		{
			SettingsRow item = rows.get(i);
			if (excludedKeys.contains(item.setting))
			{
				rows.remove(item);
			}
		}

		return rows;
	}
	
	/**
	 * Same layout as the Notifications branch, but notificationSettings must be non-null here.
	 * Every tone and vibrate row is enabled only while customization is on. A chat session gets 4
	 * rows (switch, header, tone, vibrate); otherwise the call section brings the total to 7.
	 */
	public List<SettingsRow> buildCustomNotificationRows(MOCA_NOTIFICATIONS notificationSettings, boolean isForChatSession)
	{
		List<SettingsRow> rows = new ArrayList<SettingsRow>();

		SettingsRow row = SettingsItem.Custom_Notifications.getItem();
		row.markChecked(notificationSettings.isCustomizationOn());
		rows.add(row);
		
		row = SettingsItem.Custom_Notifications_MsgNotifications.getItem();
		row.isHeader = true;
		rows.add(row);
		row = SettingsItem.Custom_Notifications_MsgNotificationTone.getItem();
		if (TextUtils.isEmpty(notificationSettings.getImFilePath()) == false)
		{
			row.subtitle = "Basic Tone: " + notificationSettings.getImFilePath();
			row.markChecked(true);
			row.checkedSet = false;
		}
		else
		{
			row.subtitle = "Default ringtone(Opener)";
		}
		row.enabled = notificationSettings.isCustomizationOn();
		rows.add(row);
		row = SettingsItem.Custom_Notifications_MsgVibrate.getItem();
		row.subtitle = "" + notificationSettings.getImVibrateLevel().getDisplay();
		row.enabled = notificationSettings.isCustomizationOn();
		rows.add(row);
		
		if (isForChatSession == false)
		{
			row = SettingsItem.Custom_Notifications_CallNotifications.getItem();
			row.isHeader = true;
			rows.add(row);
			row = SettingsItem.Custom_Notifications_CallRingtone.getItem();
			if (TextUtils.isEmpty(notificationSettings.getCallFilePath()) == false)
			{
				row.subtitle = "Basic Tone: " + notificationSettings.getCallFilePath();
				row.markChecked(true);
				row.checkedSet = false;
			}
			else
			{
				Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(MainActivity.getInstance()
						.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
				row.subtitle = "(Default) - " + FilePathResolver.getPath2(MainActivity.getInstance(), defaultRingtoneUri);
			}
			row.enabled = notificationSettings.isCustomizationOn();
			rows.add(row);
			row = SettingsItem.Custom_Notifications_CallVibrate.getItem();
			row.subtitle = "" + notificationSettings.getCallVibrateLevel().getDisplay();
			row.enabled = notificationSettings.isCustomizationOn();
			rows.add(row);
		}

		for (int i = rows.size() - 1; i >= 0; i--)
		{
			SettingsRow item = rows.get(i);
			if (excludedKeys.contains(item.setting))
			{
				rows.remove(item);
			}
		}

		return rows;
	}

	/**
	 * Only the Notifications entry has a side effect: it resets the app's notification prefs to
	 * their defaults (after the SDK notification settings were reset).
	 */
	public void onSettingClicked(SettingsRow row)
	{
		switch (row.setting)
		{
			case Notifications:
				prefs.notifications.resetDefaults();
				break;
			default:
				break;
		}
	}

	/**
	 * Rewrites the given list in place, and key is not read. Position i of checkedItems maps to
	 * MediaType.values()[i]. A count of 0 becomes [No_Media] and a count of 4 becomes [All_Media];
	 * for example {true,false,true,false} gives values[0] and values[2]. This is the marker form
	 * that containsMediaType understands.
	 */
	public void setMediaTypes(SettingsItem key, List<MediaType> list, boolean[] checkedItems)
	{
		int checkedCount = 0;
		for (boolean checked : checkedItems)
		{
			if (checked)
			{
				checkedCount++;
			}
		}

		list.clear();
		/* none or all checked collapse into a single marker value */
		if (checkedCount == 0 || checkedCount == 4)
		{
			list.add(checkedCount == 0 ? MediaType.No_Media : MediaType.All_Media);
		}
		else
		{
			MediaType[] values = MediaType.values();
			for (int i = 0; i < checkedItems.length; i++)
			{
				if (checkedItems[i])
				{
					list.add(values[i]);
				}
			}
		}
	}

	/**
	 * With no contacts, only MY_CONTACTS goes on; any other type returns without changing
	 * anything.
	 */
	public void updatePrivacy(MOCA_PRIVACY_TYPE privacy, List<Contact> contacts)
	{
		if ((contacts == null || contacts.size() == 0) && privacy != MOCA_PRIVACY_TYPE.MY_CONTACTS)
		{
			return;
		}
		List<String> list = new ArrayList<String>();
		if (contacts != null && contacts.size() != 0)
		{
			// mobileNo values are collected and joined with commas: contacts "111" and "222" give
			// "111,222", stored under the privacy type's name.
			StringBuffer joinedIds = new StringBuffer();
			for (int i = 0; i < contacts.size(); i++)
			{
				String idStr = contacts.get(i).mobileNo;
				list.add(idStr);
				if (joinedIds.length() != 0)
				{
					joinedIds.append(",");
				}
				joinedIds.append(idStr);
			}

			// ONLY_SELECTED_CONTACTS fills ChatData.selectedGroups, and every other type fills
			// selectedContacts.
			if (privacy == MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS)
			{
				ChatData.selectedGroups = list;
			}
			else
			{
				ChatData.selectedContacts = list;
			}

			AppPrefs.setString(-1, privacy.name(), joinedIds.toString());
		}

		// MY_CONTACTS always sends null ids, even when contacts were given. The toast appears only
		// on MOCA_STATUS_OK, and any other result produces no message.
		MOCA_STATUS_CODE result = Moca.instance().updateMyStatusPrivacy(privacy,
				privacy == MOCA_PRIVACY_TYPE.MY_CONTACTS ? null : list);
		if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
		{
			ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Updated privacy"), -1);
		}
	}

	/**
	 * CallForwardTo uses only the first id, while other keys replace forwardExceptions entirely. A
	 * leading 'c' is removed from each id, so "c555" becomes "555". An empty list or an empty id
	 * throws from get(0) or charAt(0). Returns true whenever it completes, and changes stay in
	 * memory until savePrefs.
	 */
	public boolean saveSelection(SettingsItem key, List<String> idList)
	{
		if (key == SettingsItem.CC_CF_CallForwardTo)
		{
			String id = idList.get(0);
			String id2 = (id.charAt(0) == 'c') ? id.substring(1) : id;
			prefs.forwardNumber = id2;
		}
		else
		{
			prefs.forwardExceptions.clear();
			for (String id : idList)
			{
				String id2 = (id.charAt(0) == 'c') ? id.substring(1) : id;
				prefs.forwardExceptions.add(id2);
			}
		}
		return true;
	}

	/**
	 * Returns the shared field itself, so edits made through it are what savePrefs writes.
	 */
	public UserSettings getPrefs()
	{
		return prefs;
	}

	/**
	 * Writes the whole object to "pref.dat". loadPrefs reads it back only when init first creates
	 * the instance.
	 */
	public void savePrefs()
	{
		AppPrefs.saveObject("pref.dat", prefs);
	}
}
