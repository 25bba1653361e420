package com.pelvino.tritonsdk;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Per-user rows. This class only handles dropping and recreating the table and deleting rows by
 * user.
 */
final class PendingTable {

    protected static final String TAG = "g";
    private static PendingTable instance;
    private SQLiteDatabase database = null;
    private String username = "";
    private static final String tableName = TableSchema.imMoreInfoAux;

    protected enum PendingColumn {
        Username("username"),
        ImId("imid"),
        Gid("gid"),
        rUsername("rusername"),
        Type("type"),
        Time("time"),
        Extra1("extra1"),
        Extra2("extra2")
        ;

        private final String columnName;

        private PendingColumn(String cName) {
            this.columnName = cName;
        }

        private String getColumnName() {
            return this.columnName;
        }
    }

    private PendingTable(SQLiteDatabase database) {
        this.database = database;
    }

    protected static PendingTable getInstance() {
        return instance;
    }

    protected static synchronized void init(SQLiteDatabase uDatabase) {
        if(instance == null) {
            instance = new PendingTable(uDatabase);
        }
    }

    /**
     * Counts the given user's rows by fetching them, and returns -1 when no cursor comes back.
     */
    private synchronized int countRows(String uname) {
        String sql = "SELECT * FROM " + tableName + " WHERE " + PendingColumn.Username.getColumnName() + " = " + "'" + DatabaseHelper.escapeSql(uname) + "'";
        Cursor cursor = database.rawQuery(sql,null);
        int count = (cursor != null) ? cursor.getCount() : -1;
        DatabaseHelper.closeCursor(cursor);
        return count;
    }

    protected synchronized void reset(boolean versionChanged, final String uname) {
        if(versionChanged) {
            String dropSql = "DROP TABLE IF EXISTS " + tableName;
            database.execSQL(dropSql);
        }
        username = uname;
        String sql = TableSchema.imMoreInfoTableSql;
        database.execSQL(sql);
    }

    /**
     * The before and after counts are for uname, the user whose rows the delete targets.
     * When that count is 0 or -1, this returns true without running the delete.
     */
    protected synchronized boolean deleteByUser(String uname) {
        String sql = "DELETE FROM " + tableName + " WHERE " + PendingColumn.Username.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(uname) + "'";
        final int prevCount = countRows(uname);
        if(prevCount <= 0) {
            return true;
        }
        database.execSQL(sql);
        // True only when the named user's row count went down.
        return (prevCount > countRows(uname));
    }
}
