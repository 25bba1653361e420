/*
 * Keeps per-user notification settings in one SQLCipher table and converts rows to
 * NotificationSettingsData objects and back. init must run once to create the shared instance.
 * reset then sets currentUsername, which queryByTypeAndGid, update and insert use to scope rows to
 * that user; until reset runs it is the empty string. NotificationColumn maps fields to column
 * names and says which columns hold integers and which hold paths, so parseCursor, update and
 * insert agree on how each value is stored. Path columns pass through TimeUtils.encodeValue on the
 * way in and decodeValue on the way out.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import com.pelvino.tritonsdk.ContactModel.NotificationSettingsData;
import com.pelvino.tritonsdk.ContactModel.NotificationScope;

@SuppressWarnings("unused")
final class NotificationSettingsStore {

	protected static final String TAG = "l";

	/**
	 * Shared instance; it stays null until init runs, so getInstance returns null before that.
	 */
	private static NotificationSettingsStore instance = null;				
	private static final String tableName = TableSchema.notificationAux;

	private SQLiteDatabase database = null;
	/**
	 * Set only by reset; it builds the username filter in queries and updates, and insert writes
	 * it into every new row.
	 */
	private String currentUsername = "";

	private NotificationSettingsStore(SQLiteDatabase db) {
		database = db;
	}

	protected static NotificationSettingsStore getInstance() {
		return instance;
	}

	// Doubles single quotes so the value can be placed inside a quoted SQL literal
	private static String escape(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * update expects these constant names as its ContentValues keys, while insert keys its values
	 * by getColumnName; for example, update needs "MuteOn", not "muteon".
	 */
	protected enum NotificationColumn {
		Username     ("username"),
		Type      ("type"),
		RUsernameGid ("rusernamegid"),
		
		ImFilePath             ("imfilepath"),
		CallFilePath             ("callfilepath"),
		GroupFilePath             ("groupfilepath"),
		
		ImVibrateLevel    ("imvibratelevel"),
		ImPopup      ("impopup"),	
		ImNotificationColor           ("imnotificationcolor"),
		
		GroupVibrateLevel    ("groupvibratelevel"),
		GroupPopup      ("grouppopup"),	
		GroupNotificationColor     ("groupnotificationcolor"),
		
		CallVibrateLevel    ("callvibratelevel"),
		
		PlaySoundsIm       ("playsoundsim"),
		CustomizationOn       ("customizationon"),
		MuteOn       ("muteon"),
		NotifyOn       ("notifyon"),
		MuteType  ("mutetype"),
		
		MuteExpireAt       ("muteexpireat");

		private final String columnName;

		NotificationColumn(String value) {
			columnName = value;
		}

		public String getColumnName() {
			return columnName;
		}

		/**
		 * Decides how a column is read and written: true for the type, level, popup, color, flag
		 * and mute-type columns, which parseCursor reads with getInt and update writes unquoted;
		 * every other column is handled as text.
		 */
		public static boolean isIntegerColumn(NotificationColumn columnName) {
			boolean isIntegerColumn = false;

			switch (columnName) {
			case Type:
			case ImVibrateLevel:
			case ImPopup:
			case ImNotificationColor:
			case GroupVibrateLevel:
			case GroupPopup:
			case GroupNotificationColor:
			case CallVibrateLevel:
			case PlaySoundsIm:
			case CustomizationOn:
			case MuteOn:
			case NotifyOn:
			case MuteType:
				isIntegerColumn = true;
				break;
			default:
				break;
			}

			return isIntegerColumn;
		}
		
		/**
		 * Marks the three file path columns whose text is encoded before storage and decoded after
		 * reading.
		 */
		public static boolean isPathColumn(NotificationColumn columnName) {
			boolean isPathColumn = false;

			switch (columnName) {
			case ImFilePath:
			case CallFilePath:
			case GroupFilePath:
				isPathColumn = true;
				break;
			default:
				break;
			}

			return isPathColumn;
		}
	}

	/**
	 * Builds one NotificationSettingsData per row, in cursor order. It returns null rather than an
	 * empty list when the cursor is null or empty, or cannot move to its first row.
	 */
	private synchronized List<NotificationSettingsData> parseCursor(Cursor cursor) {

		if(cursor == null || cursor.getCount() == 0) {
			return null;
		}

		if(cursor.moveToFirst() == false) {
			return null;
		}						

		List<NotificationSettingsData> newUnreadCount = new ArrayList<ContactModel.NotificationSettingsData>();

		do {
			NotificationSettingsData item = new NotificationSettingsData();
			
			// A column missing from the result set is skipped, so its field keeps whatever value a
			// new NotificationSettingsData holds.
			for(NotificationColumn checkColumn : NotificationColumn.values()) {
				
				int intColumnValue = -1;
				
				final int columnIndex = cursor.getColumnIndex(checkColumn.getColumnName());

				if(columnIndex == -1) {
					continue;
				}
				
				String columnValue = "";
				
				// Integer columns fill intColumnValue and leave columnValue as the empty string;
				// text columns do the reverse. The switch below reads only the one that applies to
				// that column.
				if(NotificationColumn.isIntegerColumn(checkColumn)) {
					intColumnValue = cursor.getInt(columnIndex);
				}	
				else {
					columnValue = cursor.getString(columnIndex);					
					
					{				
						if(NotificationColumn.isPathColumn(checkColumn)) {
							columnValue = TimeUtils.decodeValue(columnValue);
						}
					}
				}
				
				switch (checkColumn) {
				case Username:
				{
					item.username = columnValue;
				}
				break;
				case Type:
				{
					item.setType(intColumnValue);
				}
				break;
				case RUsernameGid:
				{
					item.rUsernameGid = columnValue;
				}
				break;
				case ImVibrateLevel:
				{
					item.imVibrateLevel = intColumnValue;
				}
				break;
				case ImPopup:
				{
					item.imPopup = intColumnValue;
				}
				break;
				case ImNotificationColor:
				{
					item.imNotificationColor = intColumnValue;
				}
				break;
				case GroupVibrateLevel:
				{
					item.groupVibrateLevel = intColumnValue;
				}
				break;
				case GroupPopup:
				{
					item.groupPopup = intColumnValue;
				}
				break;
				case GroupNotificationColor:
				{
					item.groupNotificationColor = intColumnValue;
				}
				break;
				case CallVibrateLevel:
				{
					item.callVibrateLevel = intColumnValue;
				}
				break;
				// Flag columns treat any nonzero integer as true: 2 gives true and 0 gives false.
				case PlaySoundsIm:
				{
					item.playSoundsIm = intColumnValue != 0;
				}
				break;
				case CustomizationOn:
				{
					item.customizationOn = intColumnValue != 0;
				}
				break;
				case MuteOn:
				{
					item.muteOn = intColumnValue != 0;
				}
				break;
				case NotifyOn:
				{
					item.notifyOn = intColumnValue != 0;
				}
				break;
				case MuteType:
				{
					item.muteType = intColumnValue;
				}
				break;
				// A stored time that TimeUtils.parseTime cannot read falls back to -1; insert
				// writes "-1" as its default text for this column.
				case MuteExpireAt:
				{
					item.muteExpireAt = TimeUtils.parseTime(columnValue, -1);
				}
				break;				
				case ImFilePath:
				{
					item.imFilePath = columnValue;
				}
				break;
				case CallFilePath:
				{
					item.callFilePath = columnValue;
				}
				break;
				case GroupFilePath:
				{
					item.groupFilePath = columnValue;
				}
				break;
				}												
			}							
			
			// Runs after every column has been copied, so onLoaded sees the complete row.
			item.onLoaded();
			
			newUnreadCount.add(item);

		} while (cursor.moveToNext());

		return newUnreadCount;

	}

	protected synchronized static void init(SQLiteDatabase db) {
		if(instance == null) {
			instance = new NotificationSettingsStore(db);
		}
	}

	/**
	 * Returns the first of the current user's rows that matches the scope and, when given, the
	 * gid, or null when nothing matches.
	 */
	protected synchronized NotificationSettingsData queryByTypeAndGid(NotificationScope type, String gid) {
		StringBuffer selection = 
			new StringBuffer("SELECT * FROM " + tableName 
				+ " WHERE "
				+ NotificationColumn.Username.getColumnName()
				+ "='" + escape(currentUsername) + "'");
		
		{
			// A null scope falls back to Default. The ordinal is compared as quoted text: ordinal
			// 2 gives type='2'.
			if(type == null) {
				type = NotificationScope.Default;
			}
			
			selection.append(" AND " + NotificationColumn.Type.getColumnName() 
					+ "='" + type.ordinal() + "'");
		}
		
		// An empty or null gid drops the gid condition, so any of the user's rows with that scope
		// can match.
		if(!TextUtils.isEmpty(gid)) {
			selection.append(" AND " + NotificationColumn.RUsernameGid.getColumnName() 
					+ "='" + escape(gid) + "'");
		}	

		selection.append(" LIMIT 1");
		
		Cursor cursor = database.rawQuery(selection.toString(), null);
		List<NotificationSettingsData> result = parseCursor(cursor);

		// Closed only after parseCursor has copied every value out of it.
		DatabaseHelper.closeCursor(cursor);
		
		if(result == null || result.size() == 0) {
			return null;
		}
		
		return result.get(0);
	}

	/**
	 * Writes values into the current user's rows for the given scope. type must not be null, since
	 * its ordinal is read. Each key must be a NotificationColumn constant name, because valueOf
	 * throws IllegalArgumentException for anything else.
	 */
	protected synchronized void update(ContentValues values, NotificationScope type, String gid) {

		// Empty values would leave the SET clause with no assignments, so nothing runs.
		if(values.size() == 0) {
			return;
		}
		
		Set<String> columnKeys = values.keySet();

		StringBuffer sql = new StringBuffer();

		sql.append("UPDATE " + tableName + " SET ");

		// Assignments follow keySet order. For example, {MuteOn=true, MuteType=2} with scope
		// ordinal 1 and gid g gives SET muteon=1, mutetype=2 WHERE username='u' AND type='1' AND
		// rusernamegid='g'.
		for (String columnNameString : columnKeys) {
			NotificationColumn column = NotificationColumn.valueOf(columnNameString);

			switch (column) {
			case MuteExpireAt:
			{
				sql.append(column.getColumnName());

				// MuteExpireAt must be supplied as a Long, which TimeUtils.formatTime turns into
				// the stored text.
				String time = TimeUtils.formatTime(values.getAsLong(columnNameString));
				
				sql.append("='" + time + "'");
				
			}

			break;
			case PlaySoundsIm:
			case CustomizationOn:
			case MuteOn:
			case NotifyOn:
				sql.append(column.getColumnName());
				// Flag columns are given as Booleans and stored as 1 or 0, matching the nonzero
				// test in parseCursor.
				sql.append("=" + (values.getAsBoolean(columnNameString) ? 1: 0));
				break;
			default:
			{
				if(NotificationColumn.isIntegerColumn(column)) {
					sql.append(column.getColumnName());
					sql.append("=" + values.getAsInteger(columnNameString));
				}	
				else {
					String columnValue = values.getAsString(columnNameString);
					
					// Path text is encoded before escaping, so parseCursor can decode it on the
					// way back.
					if(NotificationColumn.isPathColumn(column)) {
						columnValue = TimeUtils.encodeValue(columnValue);
					}

					sql.append(column.getColumnName());

					sql.append("='" + escape(columnValue) + "'");
				}
			}
			}

			sql.append(", ");
		}

		// Strips the last ", " the loop left behind.
		if(sql.length() >= 2) {
			sql.deleteCharAt(sql.length() - 1); // remove trailing space
			sql.deleteCharAt(sql.length() - 1); // remove trailing comma
		}

		sql.append(" WHERE " 
				+ NotificationColumn.Username.getColumnName()
				+ "='" + escape(currentUsername) + "'");
		
		sql.append(" AND " 
				+ NotificationColumn.Type.getColumnName()
				+ "='" + type.ordinal() + "'");
		
		// Default-scope rows are matched by user and scope alone; every other scope also needs gid
		// to pick the row.
		if(type != NotificationScope.Default) {
			sql.append(" AND " 
					+ NotificationColumn.RUsernameGid.getColumnName()
					+ "='" + escape(gid) + "'");
		}

		database.execSQL(sql.toString());

	}

	/**
	 * Uses the username argument, not currentUsername, so it can clear another user's settings.
	 */
	protected synchronized void deleteByUsername(String username) {
		String selection = "DELETE FROM " + tableName
				+ " WHERE " + NotificationColumn.Username.getColumnName() + "='" + escape(username) + "'";

		database.execSQL(selection);
	}

	/**
	 * Dropping comes first so the create statement rebuilds the table. currentUsername changes
	 * even when nothing is dropped.
	 */
	protected synchronized void reset(boolean dropExistingTables, String username) {
		if(dropExistingTables == true) {
			String drop_table_sql = "DROP TABLE IF EXISTS " + tableName;			
			database.execSQL(drop_table_sql);
		}

		currentUsername = username;

		String create_table_sql = TableSchema.notificationTableSql;
		database.execSQL(create_table_sql);
	}

	/**
	 * Keys here are column names, unlike in update. item.type must be non-null, and the row is
	 * tagged with currentUsername. Returns true when insertOrThrow reports a row id other than -1.
	 */
	protected synchronized boolean insert(NotificationSettingsData item) {

		ContentValues values = new ContentValues();
		values.put(NotificationColumn.Username.getColumnName(), currentUsername);
		values.put(NotificationColumn.Type.getColumnName(), item.type.ordinal());
		values.put(NotificationColumn.RUsernameGid.getColumnName(), item.rUsernameGid);
		
		values.put(NotificationColumn.ImFilePath.getColumnName(), TimeUtils.encodeValue(item.imFilePath));
		values.put(NotificationColumn.CallFilePath.getColumnName(), TimeUtils.encodeValue(item.callFilePath));
		values.put(NotificationColumn.GroupFilePath.getColumnName(), TimeUtils.encodeValue(item.groupFilePath));
		
		values.put(NotificationColumn.ImVibrateLevel.getColumnName(), item.imVibrateLevel);
		values.put(NotificationColumn.ImPopup.getColumnName(), item.imPopup);
		values.put(NotificationColumn.ImNotificationColor.getColumnName(), item.imNotificationColor);
		
		values.put(NotificationColumn.GroupVibrateLevel.getColumnName(), item.groupVibrateLevel);
		values.put(NotificationColumn.GroupPopup.getColumnName(), item.groupPopup);
		values.put(NotificationColumn.GroupNotificationColor.getColumnName(), item.groupNotificationColor);
		
		values.put(NotificationColumn.CallVibrateLevel.getColumnName(), item.callVibrateLevel);
		
		values.put(NotificationColumn.PlaySoundsIm.getColumnName(), item.playSoundsIm);
		values.put(NotificationColumn.CustomizationOn.getColumnName(), item.customizationOn);
		values.put(NotificationColumn.MuteOn.getColumnName(), item.muteOn);
		values.put(NotificationColumn.NotifyOn.getColumnName(), item.notifyOn);
		values.put(NotificationColumn.MuteType.getColumnName(), item.muteType);		
		
		values.put(NotificationColumn.MuteExpireAt.getColumnName(), TimeUtils.formatTimeOrDefault(item.muteExpireAt, "-1"));	

		long result = database.insertOrThrow(tableName, "", values);

		return (result != -1);
	}
}
