/*
 * Stores local account records in one SQLCipher table through a process-wide instance that init
 * sets and getInstance returns. Column maps each enum constant to an SQL column name and marks
 * which values go through TimeUtils.encodeValue on write and TimeUtils.decodeValue on read.
 * findByUsername and queryAllSorted turn cursor rows into AccountRecord objects via readRows. Each
 * method that runs SQL is synchronized on the instance.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.pelvino.tritonsdk.ContactModel.AccountRecord;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class UserDatabase 
{
	static final String LOG_TAG = "a";
	private static UserDatabase instance = null;
	private SQLiteDatabase database = null;
	private static final String tableName = TableSchema.accountAux;

	/**
	 * update resolves ContentValues keys with Column.valueOf, so keys must be constant names such
	 * as "DisplayName", not SQL names such as "displayname"; an unknown key throws
	 * IllegalArgumentException.
	 */
	enum Column
	{
		Username("username"),
		Password("password"),
		UDID("udid"),
		DisplayName("displayname"),
		Presence("presence"),
		StatusMsg("statusmsg"),
		Picture("picture"),
		Email("email"),
		Mobile("mobile"),
		DID("did"),
		Extn("extn"),
		DeviceName("devicename"),
		State("state"),
		LastContactsSyncTime("lastcontactssynctime"),
		LastImsSyncTime("lastimssynctime"), 
		LastPictsSyncTime("lastpicsynctime"),
		Time("time"),
		ReadReceipts("readreceipts"),
		HideContacts("hidecontacts"),
		FirstLoginAt("firstloginat"),
		LastLoginAt("lastloginat"),
		Latitude("latitude"),
		Longitude("longitude"),
		Extra1("extra1"),
		Extra2("extra2"),
		DeviceToken("devicetoken");
		
		private final String columnName;
		
		Column(String s) 
		{
			columnName = s; 
		}
		
		private String getName() 
		{
			return columnName; 
		}
		
		/**
		 * Username and UDID are not in the list, so lookups by username compare stored plain text.
		 */
		public static boolean isEncrypted(Column column) 
		{
			try 
			{
				switch (column) 
				{
					case Password:
					case DisplayName:
					case Presence:
					case StatusMsg:
					case Picture:
					case Email:
					case Mobile:
					case DeviceName:
					case DeviceToken:
					case Extra1:
					case Extra2:
						return true;
					case DID:
					case Extn:
					default:
						break;
				}
				return false;
			} 
			catch (Exception e) 
			{
				return false;
			}
		}
	}

	
	private UserDatabase(SQLiteDatabase sqLiteDatabase)
	{
		database = sqLiteDatabase;
	}
	
	/**
	 * Returns null until init has run.
	 */
	static UserDatabase getInstance()
	{
		return instance;
	}
	
	/**
	 * Only the first call creates the instance; later databases are ignored.
	 */
	static synchronized void init(SQLiteDatabase database)
	{
		if (instance == null)
			instance = new UserDatabase(database);
	}
	
	/**
	 * Returns null for a null or empty cursor, otherwise one record per row; an exception partway
	 * through keeps the rows read so far.
	 */
	private synchronized List<AccountRecord> readRows(Cursor cursor)
	{
		String tag = null;
		if (cursor == null || cursor.getCount() == 0)
			return null;
		if (!cursor.moveToFirst())
			return null;
		
		ArrayList records = new ArrayList();
		try
		{
			do
			{
				AccountRecord record = new AccountRecord();
				for (Column column : Column.values())
				{
					int i = cursor.getColumnIndex(column.getName());
					// A column absent from the result set gives index -1 and is skipped.
					if (i != -1)
					{
						// Integer columns are read directly below; text columns keep the last read value
						switch (column)
						{
							case ReadReceipts:
							case HideContacts:
							case State:
								break;
							default:
								String i_string = cursor.getString(i);
								if (Column.isEncrypted(column))
									i_string = TimeUtils.decodeValue(i_string);
								tag = i_string;
								break;
						}
						
						switch (column)
						{
							case Username:
								record.username = tag;
								break;
							case Password:
								record.password = tag;
								break;
							case DisplayName:
								record.displayName = tag;
								break;
							case Email:
								record.email = tag;
								break;
							case DeviceName:
								record.deviceName = tag;
								break;
							case DeviceToken:
								record.deviceToken = tag;
								break;
							case UDID:
								record.udid = tag;
								break;
							case Presence:
								// An unparseable presence falls back to Offline, and the time
								// columns fall back to -1.
								record.presence = MOCA_USER_PRESENCE.getPresence(tag, MOCA_USER_PRESENCE.Offline);
								break;
							case StatusMsg:
								record.statusMsg = tag;
								break;
							case Picture:
								record.picture = tag;
								break;
							case LastContactsSyncTime:
								record.lastContactsSyncTime = TimeUtils.parseTime(tag, -1L);
								break;
							case Time:
								record.time = TimeUtils.parseTime(tag, -1L);
								break;
							case ReadReceipts:
								record.readReceipts = (cursor.getInt(i) != 0 ? true : false);
								break;
							case State:
								// The stored int is the state's ordinal, as written by insert.
								record.setState(cursor.getInt(i));
								break;
							case HideContacts:
								record.hideContacts = (cursor.getInt(i) != 0 ? true : false);
								break;
							default:
								break;
						}
					}
				}
				records.add(record);
			} while (cursor.moveToNext());
		}
		catch (Exception e)
		{
		}
		return records;	
	}
	
	/**
	 * Pass false on first creation to skip the drop.
	 */
	protected synchronized void recreateTable(boolean exist)
	{
		if (exist)
		{
			String dropTable = "DROP TABLE IF EXISTS " + tableName;
			database.execSQL(dropTable);
		}
		String createTable = TableSchema.accountTableSql;
		database.execSQL(createTable);
	}
	
	/**
	 * An empty username returns null; if several rows match, only the first is returned.
	 */
	protected synchronized AccountRecord findByUsername(String username)
	{
		if (TextUtils.isEmpty(username))
			return null;
		
		String query = "SELECT * FROM " + tableName + " WHERE " + Column.Username.getName() + "=?";
		Cursor cursor = database.rawQuery(query, new String[] { username });
		List<AccountRecord> list = readRows(cursor);
		DatabaseHelper.closeCursor(cursor);
		if (list == null || list.size() == 0)
			return null;
		return list.get(0);
	}
	
	protected synchronized boolean insert(AccountRecord acc)
	{
		// An existing username returns false and writes nothing.
		AccountRecord ar = findByUsername(acc.username);
		if (ar != null)
			return false;

		ContentValues cv = new ContentValues();
		cv.put(Column.Username.getName(), acc.username);
		cv.put(Column.Password.getName(), TimeUtils.encodeValue(acc.password));
		cv.put(Column.UDID.getName(), acc.udid);
		cv.put(Column.DisplayName.getName(), TimeUtils.encodeValue(acc.displayName));
		// Presence is stored as the encoded text of acc.presence and read back through
		// MOCA_USER_PRESENCE.getPresence.
		cv.put(Column.Presence.getName(), TimeUtils.encodeValue("" + acc.presence));
		cv.put(Column.StatusMsg.getName(), TimeUtils.encodeValue(acc.statusMsg));
		cv.put(Column.Picture.getName(), TimeUtils.encodeValue(acc.picture));
		cv.put(Column.Email.getName(), TimeUtils.encodeValue(acc.email));
		cv.put(Column.DeviceName.getName(), TimeUtils.encodeValue(acc.deviceName));
		cv.put(Column.State.getName(), acc.state.ordinal());
		cv.put(Column.LastContactsSyncTime.getName(), TimeUtils.formatTime(acc.lastContactsSyncTime));
		// Time, FirstLoginAt and LastLoginAt are stamped with the current time, ignoring the
		// values in acc.
		cv.put(Column.Time.getName(), TimeUtils.formatTime(System.currentTimeMillis()));
		cv.put(Column.ReadReceipts.getName(), acc.readReceipts? 1 : 0);
		cv.put(Column.HideContacts.getName(), acc.hideContacts? 1 : 0);
		cv.put(Column.FirstLoginAt.getName(), TimeUtils.formatTime(System.currentTimeMillis()));
		cv.put(Column.LastLoginAt.getName(), TimeUtils.formatTime(System.currentTimeMillis()));
		cv.put(Column.DeviceToken.getName(), TimeUtils.encodeValue(acc.deviceToken));

		return database.insertOrThrow(tableName, "", cv) == -1? false : true;
	}
	
	protected synchronized void delete(String username)
	{
		String sql = "DELETE FROM " + tableName + " WHERE " + Column.Username.getName() + "=?";
		// String.valueOf turns a null username into the text "null".
		database.execSQL(sql, new Object[] { String.valueOf(username) });
	}
	
	protected synchronized void updateDeviceToken(MocaCommon.UserProfile acc, String token)
	{
		String value = TimeUtils.encodeValue(token);
		String sql = "UPDATE " + tableName + " SET " + Column.DeviceToken.getName() + "=?" + " WHERE " 
						+ Column.Username.getName() + "=?";
		// The row is matched by comparing acc.getSipAddress() with the username column.
		database.execSQL(sql, new Object[] { String.valueOf(value), String.valueOf(acc.getSipAddress()) });
	}
	
	protected void setDeviceToken(MocaCommon.UserProfile acc, String token) { updateDeviceToken(acc, token); }
	
	/**
	 * Returns the decoded token from the first matching row, or null when no row matches.
	 */
	protected synchronized String getDeviceToken(MocaCommon.UserProfile acc)
	{
		String deviceToken = null;
		String sql = "SELECT devicetoken FROM " + tableName + " WHERE " + Column.Username.getName() + "=?";
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(acc.getSipAddress()) });
		if (cursor != null && cursor.getCount() != 0)
		{
			if (cursor.moveToFirst())
			{
				deviceToken = TimeUtils.decodeValue(cursor.getString(0));
				DatabaseHelper.closeCursor(cursor);
				return deviceToken;
			}
		}
		DatabaseHelper.closeCursor(cursor);
		return null;
	}
	
	/**
	 * State is written as a literal int, time columns are formatted and quoted inline, booleans
	 * become 1 or 0, and other values are bound as parameters and encoded where isEncrypted holds.
	 * Example: {State=2, Email=x} with username u gives "state=2, email=?" plus "WHERE username=?"
	 * and args [encoded x, u]; the column order follows keySet. An empty username adds no WHERE
	 * clause, so every row is updated.
	 */
	protected synchronized void update(ContentValues cv, String username)
	{
		if (cv == null || cv.size() == 0)
			return;
		Set<String> set = cv.keySet();
		List<Object> args = new ArrayList<Object>();
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE " + tableName + " SET ");
		for (String key : set)
		{
			String value = null;
			Column column = Column.valueOf(key);
			switch (column)
			{
				case State:
					sb.append(column.getName());
					sb.append("=" + cv.getAsInteger(key));
					break;
				case LastContactsSyncTime:
				case LastImsSyncTime:
				case LastPictsSyncTime:
				case Time:
					value = TimeUtils.formatTime(cv.getAsLong(key));
					sb.append(column.getName());
					sb.append("=" + "'" + value + "'");
					break;
				case ReadReceipts:
				case HideContacts:
					sb.append(column.getName());
					sb.append("=" + (cv.getAsBoolean(key)? 1 : 0));
					break;
				default:
					value = cv.getAsString(key);
					if (Column.isEncrypted(column))
						value = TimeUtils.encodeValue(value);
					sb.append(column.getName());
					sb.append("=?");
					args.add(String.valueOf(value));
					break;
			}
			sb.append(", ");
		}
		
		// Drop the trailing ", "
		if (sb.length() >= 2)
		{
			sb.deleteCharAt(sb.length() - 1);
			sb.deleteCharAt(sb.length() - 1);
		}
		
		if (!TextUtils.isEmpty(username))
		{
			sb.append(" WHERE " + Column.Username.getName() + "=?");
			args.add(username);
		}
		
		database.execSQL(sb.toString(), args.toArray());
	}
	
	protected synchronized List<AccountRecord> queryAllSorted(Column column)
	{
		String sort = "ASC";
		// Time sorts newest first; every other column sorts ascending. An empty table gives null.
		if (column == Column.Time)
			sort = "DESC";
		String query = "SELECT * FROM " + tableName + " ORDER BY " + column.getName() + " " + sort;
		Cursor cursor = database.rawQuery(query, null);
		List<AccountRecord> list = readRows(cursor);
		DatabaseHelper.closeCursor(cursor);
		return list;
	}
}
