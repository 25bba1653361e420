/*
 * Stores typed entries, each with a sid, rUsername, type, time and two extra fields, in one
 * SQLCipher table, and returns them grouped by sid. init creates the shared instance, and reset
 * sets currentUsername, which the queries, update and insert use to scope rows. deleteBySid and
 * deleteBySids match on sid alone, across all users. Each query passes its cursor to parseCursor,
 * which reads every column as text and builds a map from sid to that sid's entries, and then
 * closes the cursor. The two extra columns are encoded on write and decoded on read.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import com.pelvino.tritonsdk.ContactModel.LikeEntry;
import com.pelvino.tritonsdk.MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE;

final class StatusMoreInfoStore {

	protected static final String TAG = "k";

	/**
	 * Null until init runs.
	 */
	private static StatusMoreInfoStore instance = null;				
	private static final String tableName = TableSchema.myStatusMoreInfoAux;

	private SQLiteDatabase database = null;
	/**
	 * Set only by reset; it scopes queryBySid, queryBySidAndType, queryAll, update and insert to
	 * one user.
	 */
	private String currentUsername = "";

	private StatusMoreInfoStore(SQLiteDatabase db) {
		database = db;
	}

	protected static StatusMoreInfoStore getInstance() {
		return instance;
	}

	// Doubles single quotes so the value can be placed inside a quoted SQL literal
	private static String escape(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * update expects these constant names as ContentValues keys, such as "Time" rather than
	 * "time"; valueOf throws for anything else.
	 */
	protected enum StatusColumn {
		Username     ("username"),
		Sid          ("sid"),
		rUsername      ("rusername"),
		Type      ("type"),
		Time     ("time"),
		Extra1      ("extra1"),
		Extra2 ("extra2");

		private final String columnName;

		StatusColumn(String value) {
			columnName = value;
		}

		private String getColumnName() {
			return columnName;
		}

		/**
		 * Only the two extra columns go through encodeValue before storage and decodeValue after
		 * reading.
		 */
		public static boolean isEncodedColumn(StatusColumn columnName) {
			boolean isEncodedColumn = false;

			switch (columnName) {
			case Extra1:
			case Extra2:
				isEncodedColumn = true;
				break;
			default:
				break;
			}

			return isEncodedColumn;
		}
	}

	/**
	 * Returns null, not an empty map, when the cursor is null or empty, or cannot reach its first
	 * row. Entries that share a sid collect into one list in cursor order: rows (s1,A), (s2,B),
	 * (s1,C) give {s1=[A, C], s2=[B]}.
	 */
	private synchronized HashMap<String, List<LikeEntry> > parseCursor(Cursor cursor) {

		if(cursor == null || cursor.getCount() == 0) {
			return null;
		}

		if(cursor.moveToFirst() == false) {
			return null;
		}						

		HashMap<String, List<LikeEntry> > newUnreadCount = new HashMap<String, List<LikeEntry> >();

		do {
			LikeEntry item = new LikeEntry();
			
			for(StatusMoreInfoStore.StatusColumn checkColumn : StatusMoreInfoStore.StatusColumn.values()) {
				
				final int columnIndex = cursor.getColumnIndex(checkColumn.getColumnName());

				if(columnIndex == -1) {
					continue;
				}

				// Every column, including type and time, is read as text and parsed below.
				String columnValue = cursor.getString(columnIndex);

				if(StatusColumn.isEncodedColumn(checkColumn)) {
					columnValue = TimeUtils.decodeValue(columnValue);
				}

				switch (checkColumn) {
				// The username column is read but not copied into the entry.
				case Username:
					break;
				case Sid:
					item.sid = columnValue;
					break;
				case rUsername:
					item.rUsername = columnValue;
					break;
				case Type:
					// Type text that cannot be parsed falls back to -1 before setType.
					item.setType(ValueParser.parseInt(columnValue,-1));
					break;
				case Time:
					item.time = TimeUtils.parseTime(columnValue, -1);
					break;
				case Extra1:
					item.extra1 = columnValue;
					break;
				case Extra2:
					item.extra2 = columnValue;
					break;
				}												
			}
			
			// Removing the list and putting it back creates it on the first row of a sid and
			// appends to it on later rows.
			List<ContactModel.LikeEntry> value = newUnreadCount.remove(item.sid);
			
			if(value == null) {
				value = new ArrayList<LikeEntry>();
			}
			
			value.add(item);
			
			newUnreadCount.put(item.sid, value);

		} while (cursor.moveToNext());

		return newUnreadCount;

	}

	protected synchronized static void init(SQLiteDatabase db) {
		if(instance == null) {
			instance = new StatusMoreInfoStore(db);
		}
	}

	/**
	 * Counts only the given user's rows, and returns -1 when no cursor comes back.
	 */
	private synchronized int countRows(String user) {
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName 
				+ " WHERE "	+ StatusColumn.Username.getColumnName()
				+ " = '"	+ escape(user) + "'", null);

		int result = -1;
		
		if (cursor != null) {
			result = cursor.getCount();
		}

		DatabaseHelper.closeCursor(cursor);

		return result;
	}

	/**
	 * An empty sid returns null without querying; otherwise the map holds at most one key, the
	 * current user's sid.
	 */
	protected synchronized HashMap<String, List<LikeEntry> > queryBySid(String sid) {
		if (TextUtils.isEmpty(sid)) {
			return null;
		}

		String selection = 
				"SELECT * FROM " + tableName 
				+ " WHERE "
				+ StatusColumn.Username.getColumnName() + "='" + escape(currentUsername) + "'"
				+ " AND " 
				+ StatusColumn.Sid.getColumnName() 	+ " ='" + escape(sid) + "'";

		Cursor cursor = database.rawQuery(selection, null);
		HashMap<String, List<LikeEntry> > result = parseCursor(cursor);

		DatabaseHelper.closeCursor(cursor);

		return result;
	}
	
	protected synchronized HashMap<String, List<LikeEntry> > queryBySidAndType(String sid, MOCA_MYSTATUS_MORE_INFO_TYPE type) {
		if (TextUtils.isEmpty(sid)) {
			return null;
		}

		String selection = 
				"SELECT * FROM " + tableName 
				+ " WHERE "
				+ StatusColumn.Username.getColumnName() + "='" + escape(currentUsername) + "'"
				+ " AND " 
				+ StatusColumn.Sid.getColumnName() 	+ " ='" + escape(sid) + "'";
		
		// A null type, or one the switch does not name, leaves type unfiltered. LikeOrDislike
		// matches either the Like or the Dislike ordinal; the others compare type to their own
		// ordinal as quoted text.
		if(type != null) {
			switch (type) {
			case View:
			case Like:
			case Dislike:
				selection = selection + " AND "
				+ StatusColumn.Type.getColumnName() + "='" + type.ordinal() + "'";
				break;
			case LikeOrDislike:
				selection = selection + " AND ("
						+ StatusColumn.Type.getColumnName() + "='" + MOCA_MYSTATUS_MORE_INFO_TYPE.Like.ordinal() + "'"
						+ " OR "
						+ StatusColumn.Type.getColumnName() + "='" + MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike.ordinal() + "'"
						+ ")";
				break;
			}
		}	

		Cursor cursor = database.rawQuery(selection, null);
		HashMap<String, List<LikeEntry> > result = parseCursor(cursor);

		DatabaseHelper.closeCursor(cursor);

		return result;
	}

	/**
	 * Sets the given columns on the current user's rows with this sid; empty values run nothing.
	 */
	protected synchronized void update(ContentValues values, String sid) {

		Set<String > columnKeys = values.keySet();

		if(columnKeys.size() == 0) {
			return;
		}

		StringBuffer sql = new StringBuffer();

		sql.append("UPDATE " + tableName + " SET ");

		for (String columnNameString : columnKeys) {
			StatusColumn column = StatusColumn.valueOf(columnNameString);

			String columnValue = values.getAsString(columnNameString);

			switch (column) {
			// Time must be supplied as a Long and is stored as TimeUtils.formatTime text, which
			// parseCursor reads back with parseTime.
			case Time:
			{
				sql.append(column.getColumnName());

				String time = TimeUtils.formatTime(values.getAsLong(columnNameString));
				
				sql.append("='" + time + "'");
				
			}

			break;
			default:
			{
				if(StatusColumn.isEncodedColumn(column)) {
					columnValue = TimeUtils.encodeValue(columnValue);
				}

				sql.append(column.getColumnName());

				sql.append("='" + escape(columnValue) + "'");	
			}
			}

			sql.append(", ");
		}

		// Drops the last ", " the loop added.
		if(sql.length() >= 2) {
			sql.deleteCharAt(sql.length() - 1); // remove trailing space
			sql.deleteCharAt(sql.length() - 1); // remove trailing comma
		}

		sql.append(" WHERE " 
				+ StatusColumn.Username.getColumnName()
				+ "='" + escape(currentUsername) + "'"
				+ " AND "
				+ StatusColumn.Sid.getColumnName()
				+ "='" + escape(sid) + "'");

		database.execSQL(sql.toString());

	}

	/**
	 * Empties the caller's list while building the IN list, so the list must allow remove; [a, b]
	 * gives sid IN ('a', 'b'). Rows with those sids are deleted for every user.
	 */
	public synchronized void deleteBySids(List<String> sids) {

		if(sids.size() == 0) {
			return;
		}

		StringBuffer sb = new StringBuffer();

		sb.append("'" + escape(sids.remove(0)) + "'");

		while(sids.size() != 0) {
			sb.append(", '" + escape(sids.remove(0)) + "'");
		}


		String sql = String.format("DELETE FROM " + tableName
				+ " WHERE " + StatusMoreInfoStore.StatusColumn.Sid.getColumnName()
				+ " IN (%s);", sb.toString());

		database.execSQL(sql);
	}

	/**
	 * Dropping first lets the create statement rebuild the table. currentUsername changes whether
	 * or not anything is dropped.
	 */
	protected synchronized void reset(boolean dropExistingTables, String username) {
		if(dropExistingTables == true) {
			String drop_table_sql = "DROP TABLE IF EXISTS " + tableName;			
			database.execSQL(drop_table_sql);
		}

		currentUsername = username;

		String create_table_sql = TableSchema.myStatusMoreInfoTableSql;
		database.execSQL(create_table_sql);
	}

	/**
	 * Writes the type ordinal and the formatted time as quoted text, and the extras encoded then
	 * escaped, under currentUsername. Returns true whenever execSQL returns; a failing statement
	 * surfaces as an exception instead.
	 */
	protected synchronized boolean insert(LikeEntry item) {

		StringBuffer sql = new StringBuffer();		

		sql.append("INSERT INTO " + tableName).append("(username, sid, rusername, type, time, extra1, extra2)").append(" values(");
		sql.append("'" + escape(currentUsername) + "', ");
		sql.append("'" + escape(item.sid) + "', ");
		sql.append("'" + escape(item.rUsername) + "', ");
		sql.append("'" + item.type.ordinal() + "', ");
		sql.append("'" + TimeUtils.formatTime(item.time) + "', ");
		sql.append("'" + escape(TimeUtils.encodeValue(item.extra1)) + "', ");
		sql.append("'" + escape(TimeUtils.encodeValue(item.extra2)) + "' ");
		sql.append(")");

		database.execSQL(sql.toString());

		return true;
		
	}

	/**
	 * Returns all of the current user's entries grouped by sid, or null when there are none.
	 */
	protected synchronized  HashMap<String, List<LikeEntry> > queryAll() {
		String selection = "SELECT * FROM " + tableName
				+ " WHERE " + StatusColumn.Username.getColumnName() + "='" + escape(currentUsername) + "'";
		
		Cursor cursor = database.rawQuery(selection, null);
		HashMap<String, List<LikeEntry> > result = parseCursor(cursor);

		DatabaseHelper.closeCursor(cursor);

		return result;
	}

	/**
	 * Matches on sid only, so entries with this sid are removed for every user.
	 */
	protected synchronized void deleteBySid(String Sid) {
		String selection = "DELETE FROM " + tableName
				+ " WHERE " + StatusColumn.Sid.getColumnName() + "='" + escape(Sid) + "'";

		database.execSQL(selection);
	}

	/**
	 * Success is judged by username's row count before and after. When that count is zero or -1,
	 * it returns true without running the delete.
	 */
	protected synchronized boolean deleteByUsername(String username) {
		String selection = "DELETE FROM " + tableName
				+ " WHERE " + StatusColumn.Username.getColumnName() + "='" + escape(username) + "'";

		boolean result = false;

		int beforeDeleteTotalRowCount = countRows(username);

		if (beforeDeleteTotalRowCount <= 0) {
			return true;
		}

		database.execSQL(selection);

		int afterDeleteTotalRowCount = countRows(username);

		// 3 rows before and 0 after gives true; a count still at 3 gives false.
		result = beforeDeleteTotalRowCount > afterDeleteTotalRowCount;

		return result;
	}
}
