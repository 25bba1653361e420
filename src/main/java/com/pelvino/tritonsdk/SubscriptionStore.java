package com.pelvino.tritonsdk;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Store for purchase rows. This class only creates, drops and deletes them; currentUsername is
 * set by reset.
 */
@SuppressWarnings("unused")
final class SubscriptionStore {

	protected static final String TAG = "m";

	private static SubscriptionStore instance = null;				
	private static final String tableName = TableSchema.purchaseAux;

	private SQLiteDatabase database = null;
	private String currentUsername = "";

	private SubscriptionStore(SQLiteDatabase db) {
		database = db;
	}

	protected static SubscriptionStore getInstance() {
		return instance;
	}

	// Doubles single quotes so the value can be placed inside a quoted SQL literal
	private static String escape(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	protected enum SubscriptionColumn {
		Pid     ("pid"),
		Username      ("username"),
		FeatureType ("featuretype"),
		
		TransactionDate ("transactiondate"),		
		ActivateDate ("activatedate"),
		ExpiryDate ("expirydate"),
		
		Validity	("validity"),
		Status      ("status"),
		SyncStatus      ("syncstatus"),		
		
		LocalIp      ("localip"),
		PublicIp      ("publicip"),
		Remark ("remark");

		private final String columnName;

		SubscriptionColumn(String value) {
			columnName = value;
		}

		private String getColumnName() {
			return columnName;
		}
	}

	protected synchronized static void init(SQLiteDatabase db) {
		if(instance == null) {
			instance = new SubscriptionStore(db);
		}
	}

	/**
	 * Counts the given user's rows, and returns -1 when no cursor comes back.
	 */
	private synchronized int countRows(String user) {
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName 
				+ " WHERE "	+ SubscriptionColumn.Username.getColumnName()
				+ " = '"	+ escape(user) + "'", null);

		int result = -1;
		
		if (cursor != null) {
			result = cursor.getCount();
			DatabaseHelper.closeCursor(cursor);
		}

		return result;
	}

	protected synchronized void reset(boolean dropExistingTables, String username) {
		if(dropExistingTables == true) {
			String drop_table_sql = "DROP TABLE IF EXISTS " + tableName;			
			database.execSQL(drop_table_sql);
		}

		currentUsername = username;

		String create_table_sql = TableSchema.purchaseTableSql;
		database.execSQL(create_table_sql);
	}

	/**
	 * Success is judged by username's row count before and after. When that count is zero or -1,
	 * it returns true without running the delete.
	 */
	protected synchronized boolean deleteByUsername(String username) {
		String selection = "DELETE FROM " + tableName
				+ " WHERE " + SubscriptionColumn.Username.getColumnName() + "='" + escape(username) + "'";

		boolean result = false;

		int beforeDeleteTotalRowCount = countRows(username);

		if (beforeDeleteTotalRowCount <= 0) {
			return true;
		}

		database.execSQL(selection);

		int afterDeleteTotalRowCount = countRows(username);

		result = beforeDeleteTotalRowCount > afterDeleteTotalRowCount;

		return result;
	}
}
