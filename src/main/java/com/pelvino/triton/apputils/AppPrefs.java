/*
 * Stores app-wide settings in one private SharedPreferences file that init opens, and init must
 * run before any method that uses the static prefs field. Login timestamps, typed values, widget
 * and shortcut contact lists (as JSON strings) and a cleared-chat map (as a JSON object) all live
 * in that preferences file. Message counts and group flags are held in static HashMaps and written
 * to separate files with Java serialization through saveObject and loadObject. Those maps are
 * filled from disk only by loadMessageCounts and loadGroupFlags, so call them before the matching
 * save or query methods; otherwise a save writes the empty starting map over the stored one.
 */
package com.pelvino.triton.apputils;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.RegistrationFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppPrefs {

	private final static String TAG = "ae";
	/**
	 * Shared by every static method and null until init runs; most methods use it directly, so
	 * calling them before init throws NullPointerException.
	 */
	private static android.content.SharedPreferences prefs;
	/**
	 * In-memory copy of the .msg.dat file, keyed by the jid passed to saveMessageCount;
	 * loadMessageCounts replaces it wholesale.
	 */
	private static HashMap<String, Integer> messageCounts = new HashMap<String, Integer>();
	/**
	 * In-memory copy of the .group.dat file; loadGroupFlags replaces it wholesale.
	 */
	private static HashMap<String, Boolean> groupFlags = new HashMap<String, Boolean>();

	/**
	 * Set to true only by recordLogin when no first-login time was stored; nothing in this class
	 * resets it, so it stays true for the rest of the process.
	 */
	private static boolean firstLogin = false;
	/**
	 * Makes recordLogin write timestamps at most once until clearSession resets it.
	 */
	private static boolean loginRecorded = false;
	
	/**
	 * Opens the file named after the package only on the first call; later calls keep the first
	 * instance whatever Context they pass.
	 */
	public static void init(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(context.getPackageName(),
					Context.MODE_PRIVATE);
		}
	}

	/**
	 * clearPrefs applies the clear on its own editor before this editor commits. The -1 login
	 * values are therefore written after the wipe and stay in the file, while every other key is
	 * removed.
	 */
	public static void clearSession() {
		loginRecorded = false;
		Editor editor = prefs.edit();
		long firstLogin = getFirstLoginTime();
		// When no first-login time is stored, reading it already gives -1, so only an existing
		// value needs overwriting.
		if(firstLogin != -1){
			editor.putLong("flgnat",-1);
		}
		editor.putLong("lgnat", -1);
		clearPrefs();
		RegistrationFragment.currentUser = null;
		editor.commit();
	}
	/**
	 * Reflects recordLogin calls in this process, not anything read from stored preferences.
	 */
	public static boolean isFirstLogin(){

		return firstLogin;
	}
	/**
	 * Returns -1 when no first login has been stored, including after clearSession.
	 */
	public static long getFirstLoginTime(){
		return prefs.getLong("flgnat",-1); //first login time
	}

	/**
	 * A login has been recorded since the last clearSession.
	 */
	public static boolean isRegistered() {
		// Any stored timestamp counts as registered, because -1 is exactly what clearSession
		// writes.
		return prefs.getLong("lgnat", -1) != -1;
	}

	/**
	 * On the very first login both keys get the same timestamp and the in-process firstLogin flag
	 * is raised; on later logins only the latest-login key moves.
	 */
	public static void recordLogin(String username) {
		if(loginRecorded){
			return;
		}
		loginRecorded = true;
		long time = System.currentTimeMillis();
		long firstLogin = getFirstLoginTime();
		Editor editor = prefs.edit();
		if(firstLogin == -1){
			AppPrefs.firstLogin = true;
			editor.putLong("flgnat",time);
		}
		editor.putLong("lgnat", time);
		editor.commit();
	}

	/**
	 * commit writes synchronously, so the value is on disk when the call returns.
	 */
	public static void setString(int id, String name, String value) {
		Editor editor = prefs.edit();
		editor.putString(name, value);
		editor.commit();
	}
	public static void setPreviousUsername(String value){
		Editor editor = prefs.edit();
		editor.putString("PREVIOUS_USERNAME", value);
		editor.commit();
	}

	public static String getPreviousUsername(){
		// Returns an empty string when no username was saved.
		return prefs.getString("PREVIOUS_USERNAME", "");
	}

	public static void setMeetingListClosedOn(String value){
		Editor editor = prefs.edit();
		editor.putString("S_MEETING_LIST_CLOSED_ON", value);
		editor.commit();
	}

	public static String getMeetingListClosedOn(){
		return prefs.getString("S_MEETING_LIST_CLOSED_ON", "");
	}

	public static void setLastLoginGuest(boolean value){
		Editor editor = prefs.edit();
		// The getter reads the same key text, so both must change together.
		editor.putBoolean("LAST_LOGIN_GUSET", value);
		editor.commit();
	}
	public static boolean isLastLoginGuest(){
		return prefs.getBoolean("LAST_LOGIN_GUSET", false);
	}

	public static String getString(int id, String name, String defvalue) {
		return prefs.getString(name, defvalue);
	}

	public static Integer getInt(int id, String name, int defvalue) {
		return prefs.getInt(name, defvalue);
	}


	public static void setInt(int id, String name, Integer value) {
		// The Integer is unboxed for putInt, so a null value throws NullPointerException.
		prefs.edit().putInt(name, value).commit();
	}

	public static boolean getBoolean(int id, String name, boolean defvalue) {
		return prefs.getBoolean(name, defvalue);
	}

	public static void setBoolean(int id, String name, boolean value) {
		Editor editor = prefs.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	public static void setLocationEnabled(boolean value){
		Editor editor = prefs.edit();
		editor.putBoolean("setlocation", value);
		editor.commit();
	}
	public static boolean isLocationEnabled(){
		return prefs.getBoolean("setlocation", false);
	}

	public static void saveLatLng(String lat, String lng) {
		Editor editor = prefs.edit();
		editor.putString("lat", lat);
		editor.putString("lng", lng);
		editor.commit();
	}

	/**
	 * Each element falls back to "0.0" when never saved, so the initial empty strings never reach
	 * the caller.
	 */
	public static String[] getLatLng() {
		String[] latLng = { "", "" };
		latLng[0] = prefs.getString("lat", "0.0");
		latLng[1] = prefs.getString("lng", "0.0");
		return latLng;
	}

	/**
	 * Gives an empty map when the file is missing or unreadable; the unchecked cast assumes the
	 * file holds a HashMap<String, Integer>.
	 */
	public static HashMap<String, Integer> loadMessageCounts() {

		Object value = loadObject(".msg.dat");
		messageCounts = (value != null)?(HashMap<String, Integer>) value : new HashMap<String, Integer>();
		return messageCounts;
	}
	/**
	 * Copies the whole file into memory in 1 KB chunks; on a read error it returns whatever bytes
	 * were copied so far, possibly none.
	 */
	private static ByteArrayOutputStream readFile(File f) {

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			byte[] buffer = new byte[1024];
			int length = 0;
			while( (length = fis.read(buffer)) != -1 ) {
				outputStream.write(buffer, 0, length);
			}
			fis.close();

		}
		catch (Exception e) {
		}
		finally {
			if (fis != null) {
				try { fis.close(); } catch (Exception e) {}
			}
		}
		return outputStream;
	}
	/**
	 * Resolves the name through AppUtils.getFilePath, then deserializes one object. Returns null
	 * when the file does not exist. If path lookup or deserialization fails, it tries to delete
	 * the file and returns null, so an unreadable file is not read again.
	 */
	public static Object loadObject(String filename) {
		Object ret = null;
		String fname = "";
		try{
			fname = AppUtils.getFilePath(filename);
		}catch(Exception ex){
			try { MediaStorage.deleteFile(AppUtils.getFilePath(filename)); } catch (Exception e) {}
			return ret;
		}
		try {		
			File fl = new File(fname);
			if(fl!=null && fl.exists()){
				// Reads the whole file before parsing, so deserialization runs entirely from
				// memory.
				byte[] contents = readFile(fl).toByteArray();
				ByteArrayInputStream byteStream = new ByteArrayInputStream(contents);
				ObjectInputStream ois = new ObjectInputStream(byteStream);
				ret = ois.readObject();
				ois.close();
			}
		} catch (Exception e) {
			MediaStorage.deleteFile(fname);
			return ret;
		}

		return ret;
	}

	/**
	 * A new jid is added only with a positive count, while a known jid takes any value, including
	 * 0. Example: with {a=2}, saveMessageCount("b", 0) leaves {a=2} and saveMessageCount("a", 0)
	 * gives {a=0}. The map is written on every call, even when nothing changed.
	 */
	public static void saveMessageCount(String jid, int count) {
		if (messageCounts.size() > 0 && messageCounts.containsKey(jid)) {
			if (messageCounts.get(jid) != count) {
				messageCounts.put(jid, count);
			}
		} else if (count > 0) {
			messageCounts.put(jid, count);
		}
		saveObject(".msg.dat", messageCounts);
	}

	/**
	 * Any existing file is deleted first, so passing null leaves no file at all. Exceptions are
	 * swallowed, so a failed write is silent and may leave the file missing or partly written.
	 */
	public static void saveObject(String object, Object objects) {
		FileOutputStream fos = null;
		try {		
			String fileP = AppUtils.getFilePath(object);
			File file = new File(fileP);						
			if(file!=null && file.exists()){
				file.delete();
			}
			if(objects != null){
				fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(objects);
				oos.close();
			}
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (Exception e) {}
			}
		}
	}

	/**
	 * The stored key is a fixed prefix plus the given key; getTypedString builds the same composed
	 * key.
	 */
	public static void saveTypedString(String key, String value) {
		Editor editor = prefs.edit();
		editor.putString("TYPED_STRING_OF"+key, value);
		editor.commit();
	}

	public static String getTypedString(String key) {
		// A null or empty key returns an empty string without reading prefs.
		if(TextUtils.isEmpty(key)){
			return "";
		}
		return prefs.getString("TYPED_STRING_OF"+key, "");
	}

	/**
	 * Does nothing, not even a save, while the map is empty. For a known jid, true removes the
	 * entry and false stores false. An unknown jid is left out, but the map is still saved.
	 * Removing the last entry makes saveGroupFlags delete the file.
	 */
	public static void updateGroupFlag(String jid, boolean flag) {
		if(groupFlags.size()==0){
			return;
		}
		if (groupFlags.containsKey(jid)) {
			if (flag) {
				groupFlags.remove(jid);
			} else {
				groupFlags.put(jid, false);
			}
		}
		saveGroupFlags();
	}
	/**
	 * Only a jid not yet present is added; an existing entry keeps its value even when flag
	 * differs, so use updateGroupFlag to change one.
	 */
	public static void saveGroupFlag(String jid, boolean flag) {
		if(!groupFlags.containsKey(jid)){
			groupFlags.put(jid, flag);
		}
		saveGroupFlags();
	}

	public static void saveGroupFlags() {
		// An empty map is passed as null so saveObject deletes the file rather than write an empty
		// map.
		saveObject(".group.dat", (groupFlags.size() != 0) ? groupFlags : null);
	}
	/**
	 * An absent jid and an empty map both read as false.
	 */
	public static boolean isGroupFlagged(String jid) {
		if(groupFlags.size()==0){
			return false;
		}
		Boolean flag = groupFlags.get(jid);
		if (flag != null) {
			return flag;
		}
		return false;
	}

	public static void loadGroupFlags() {
		Object value = loadObject(".group.dat");
		groupFlags = (value != null)?(HashMap<String, Boolean>) value : new HashMap<String, Boolean>();
	}

	private static void clearPrefs() {
		// apply updates the in-memory preferences at once and writes to disk in the background.
		prefs.edit().clear().apply();
	}

	/**
	 * Opens the preferences by the same name and mode as init, so it works without init. A valid
	 * widget id takes priority over the shortcut id; if neither is usable, contactsList stays null
	 * and parseContacts returns an empty list.
	 */
	public static ArrayList<ChatData.Contact> loadContactsForWidget(Context context, int appWidgetId, String shortcutId) {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String contactsList = null;
		if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

			contactsList = pref.getString("Widget_Contact"+appWidgetId,"");
		}else if(!TextUtils.isEmpty(shortcutId)){
			contactsList = pref.getString("Shortcut_Contact"+shortcutId,"");
		}

		return parseContacts(contactsList);
	}

	public static ArrayList<ChatData.Contact> loadWidgetContacts(Activity activity) {

		SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		String contactsList = pref.getString("Widget_Contacts_List",null);
		return parseContacts(contactsList);

	}
	/**
	 * Null or empty input gives an empty list. Display name, group flag, gid, username and the
	 * active, blocked and deleted flags are required; download path and photo URI are optional. A
	 * JSON error stops parsing and returns the contacts built so far: if the third of five
	 * elements lacks a required key, two contacts come back.
	 */
	private static ArrayList<ChatData.Contact> parseContacts(String contactsList){
		ArrayList<ChatData.Contact> mContacts = new ArrayList<ChatData.Contact>();
		if(TextUtils.isEmpty(contactsList)) {
			return mContacts;
		}

		try {

			JSONArray contactsArray = new JSONArray(contactsList);

			for (int i = 0; i < contactsArray.length(); i++) {
				ChatData.Contact contact = new ChatData.Contact();

				JSONObject contactObject = contactsArray.getJSONObject(i);
				contact.displayName = contactObject.getString("WC_displayName");
				if(contactObject.has("WC_downloadedPath"))
					contact.downloadPath = contactObject.getString("WC_downloadedPath");
				contact.isGroup = contactObject.getBoolean("WC_isGroup");
				contact.groupId = contactObject.getString("WC_gid");
				contact.mobileNo = contactObject.getString("WC_username");
				contact.isActive = contactObject.getBoolean("WC_isActive");
				contact.isBlocked = contactObject.getBoolean("WC_isBlocked");
				contact.isDeleted = contactObject.getBoolean("WC_isDeleted");
				if(contactObject.has("WC_photoUri"))
					contact.photoUri = contactObject.getString("WC_photoUri");
				mContacts.add(contact);

			}

		}catch(Exception ex){}
		return mContacts;
	}
	/**
	 * Removes only this widget's entry; shortcut entries and the shared widget list stay.
	 */
	public static void removeWidgetContact(Context context,int appWidgetId) {
		SharedPreferences.Editor pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
		pref.remove("Widget_Contact"+appWidgetId);
		pref.apply();
	}

	/**
	 * Uses the same keys as parseContacts; download path and photo URI are written only when
	 * non-empty. If a put throws, the array keeps the contacts added before it, and a null list
	 * gives "[]".
	 */
	public static String serializeContacts(ArrayList<ChatData.Contact> contacts) {

		JSONArray contactsArray = new JSONArray();
		try {
			for (ChatData.Contact contact : contacts) {
				JSONObject contactObj = new JSONObject();

				contactObj.put("WC_displayName", contact.displayName);
				if(!TextUtils.isEmpty(contact.downloadPath))
					contactObj.put("WC_downloadedPath", contact.downloadPath);
				contactObj.put("WC_isGroup", contact.isGroup);
				contactObj.put("WC_gid", contact.groupId);
				contactObj.put("WC_username", contact.mobileNo);
				contactObj.put("WC_isActive", contact.isActive);
				contactObj.put("WC_isBlocked", contact.isBlocked);
				contactObj.put("WC_isDeleted", contact.isDeleted);
				if(!TextUtils.isEmpty(contact.photoUri))
					contactObj.put("WC_photoUri", contact.photoUri);
				contactsArray.put(contactObj);
			}
		}catch(Exception ex){}
		return String.valueOf(contactsArray);
	}

	public static void saveWidgetContacts(Activity activity, ArrayList<ChatData.Contact> contacts) {
		SharedPreferences.Editor pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit();
		String contactsStr = serializeContacts(contacts);
		pref.putString("Widget_Contacts_List",contactsStr);
		pref.commit();
	}
	/**
	 * The key is chosen as in loadContactsForWidget; when neither id is usable nothing is put, but
	 * commit still runs.
	 */
	public static void saveWidgetContact(Context context, int appWidgetId, String shortcutId, ArrayList<ChatData.Contact> contacts) {
		SharedPreferences.Editor pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
		String contactsStr = serializeContacts(contacts);
		if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			pref.putString("Widget_Contact"+appWidgetId,contactsStr);
		}else if(!TextUtils.isEmpty(shortcutId)){
			pref.putString("Shortcut_Contact"+shortcutId,contactsStr);
		}
		pref.commit();
	}

	/**
	 * Returns an empty map if init has not run or the stored JSON cannot be read. Each value must
	 * come back from the JSON as a Long; a failed parse or cast ends the loop and keeps the
	 * entries already added.
	 */
	public static HashMap<String,Long> loadClearedChats(){
		HashMap<String,Long> clearedChatList = new HashMap();
		try {
			if (prefs != null) {

				// The default is an empty JSON object's text, so a missing key yields an empty
				// map.
				String str = prefs.getString("CLEARED_CHATS_LIST", new JSONObject().toString());

				JSONObject jsonObject = new JSONObject(str);
				for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
					String key = iter.next();
					clearedChatList.put(key, (Long) jsonObject.get(key));
				}
			}
		}catch(Exception ex){}
		return clearedChatList;
	}
	/**
	 * Replaces the whole stored map with the given one rather than merging it.
	 */
	public static void saveClearedChats(Map<String,Long> clearedChatList){
		Editor editor = prefs.edit();
		// Saving
		JSONObject jsonObject = new JSONObject(clearedChatList);
		editor.putString("CLEARED_CHATS_LIST", jsonObject.toString());
		editor.commit();
	}

}
