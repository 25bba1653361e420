/*
 * Stores group membership rows for the active user, one row per member (rusername) of a group
 * (gid), with role, state, history flag and transaction id. reset must run before any other
 * method: it binds the username that scopes the reads and writes and runs the table's schema SQL.
 * Only the display name is encoded through TimeUtils. insert has no duplicate check, so the same
 * member can appear more than once, and getUsernames and getGroupIds remove repeats. Most lookups
 * go through readCursor, which returns null for no rows. Most statements are built as text with
 * escapeSql; deleteMember binds its arguments instead.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class MemberTable {

    protected static final String TAG = "e";
    private static MemberTable instance;
    private SQLiteDatabase database = null;
    private String username = "";
    private static final String tableName = TableSchema.groupContactAux;

    /**
     * insert and readCursor use the lowercase column strings, while updateMember expects the
     * constant names such as "HistoryOn" as keys.
     */
    protected enum MemberColumn {
        Username("username"),
        GId("gid"),
        RUsername("rusername"),
        RDisplayName("rdisplayname"),
        Role("role"),
        HistoryOn("historyon"),
        State("state"),
        TransactionId("tid");
        ;

        private final String columnName;

        private MemberColumn(String cName) {
            this.columnName = cName;
        }

        private String getColumnName() {
            return this.columnName;
        }

        /**
         * Only RDisplayName is passed through TimeUtils.encodeValue on write and decodeValue on
         * read.
         */
        public static boolean isEncrypted(MemberColumn column) {
            switch(column) {
                case RDisplayName:
                    return true;
                default:
                    return false;
            }
        }
    }

    private MemberTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns null until init has run.
     */
    protected static MemberTable getInstance() {
        return instance;
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows.
     */
    private synchronized List<ContactModel.GroupMemberRecord> readCursor(Cursor cursor) {
        if(cursor == null || cursor.getCount() == 0) {
            return null;
        }
        if(!cursor.moveToFirst()) {
            return null;
        }
        List<ContactModel.GroupMemberRecord> memberRecords = new ArrayList<>();
        do{
            ContactModel.GroupMemberRecord memberRecord = new ContactModel.GroupMemberRecord();
            for(MemberColumn column : MemberColumn.values()) {
                int columnIndex = cursor.getColumnIndex(column.getColumnName());
                // A column missing from the result set is skipped, and the record keeps its
                // default value for that field.
                if(columnIndex == -1) {
                    continue;
                }
                // Username has no case, so it is not copied; the other columns fill one field
                // each.
                switch (column) {
                    case GId:
                        memberRecord.gid = cursor.getString(columnIndex);
                        break;
                    case RUsername:
                        memberRecord.rUsername = cursor.getString(columnIndex);
                        break;
                    case RDisplayName:
                        memberRecord.displayName = cursor.getString(columnIndex);
                        memberRecord.displayName = TimeUtils.decodeValue(memberRecord.displayName);
                        break;
                    case Role:
                        memberRecord.role = cursor.getInt(columnIndex);
                        break;
                    case HistoryOn:
                        // Only a stored value of 1 gives true; 0 or any other number gives false.
                        memberRecord.historyOn = (cursor.getInt(columnIndex) == 1);
                        break;
                    case State:
                        memberRecord.state = cursor.getInt(columnIndex);
                        break;
                    case TransactionId:
                        memberRecord.transactionId = cursor.getString(columnIndex);
                        break;
                }
            }

            memberRecords.add(memberRecord);
        }while(cursor.moveToNext());
        return memberRecords;
    }

    /**
     * Only the first call creates the instance; later calls keep the first database.
     */
    protected static synchronized void init(SQLiteDatabase uDatabase) {
        if(instance == null) {
            instance = new MemberTable(uDatabase);
        }
    }

    /**
     * Keys must be MemberColumn constant names, because MemberColumn.valueOf throws
     * IllegalArgumentException for anything else.
     */
    protected synchronized void updateMember(ContentValues values,String gid, String runame) {
        if(values == null || values.size() == 0) {
            return;
        }
        // An empty gid or runame returns without writing, so a call can never update every member
        // of a group.
        if(TextUtils.isEmpty(gid) || TextUtils.isEmpty(runame)) {
            return;
        }
        Set<String> preKeys = values.keySet();
        StringBuffer buffer = new StringBuffer();
        buffer.append("UPDATE " + tableName + " SET ");
        for(String preKey : preKeys) {
            // For {Role:2, HistoryOn:true} the loop builds SET role=2, historyon=1, and the WHERE
            // clause below then limits the update to one member row of the current user.
            MemberColumn column = MemberColumn.valueOf(preKey);
            switch (column) {
                case HistoryOn:
                    buffer.append(column.getColumnName());
                    // Booleans are stored as 1 or 0, which matches the test in readCursor.
                    buffer.append("=" + (values.getAsBoolean(preKey) ? 1 : 0));
                    break;
                case State:
                case Role:
                    buffer.append(column.getColumnName());
                    // Integers are appended unquoted, since role and state are numeric columns.
                    buffer.append("=" + values.getAsInteger(preKey));
                    break;
                case RUsername:
                case GId:
                case RDisplayName:
                default:
                    // String values are escaped and quoted; only RDisplayName is encoded first.
                    String value = values.getAsString(preKey);
                    if(MemberColumn.isEncrypted(column)) {
                        value = TimeUtils.encodeValue(value);
                    }
                    buffer.append(column.getColumnName());
                    buffer.append("=" + "'" + DatabaseHelper.escapeSql(value) + "'");
                    break;
            }
            buffer.append(", ");
        }
        // This check always passes after the SET prefix; the two deletes remove the trailing ", ".
        if(buffer.length() >= 2) {
            buffer.deleteCharAt(buffer.length() - 1);
            buffer.deleteCharAt(buffer.length() - 1);
        }
        buffer.append(" WHERE " + MemberColumn.Username.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(username) + "'");
        buffer.append(" AND " + MemberColumn.GId.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(gid) + "'");
        buffer.append(" AND " + MemberColumn.RUsername.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(runame) + "'");
        String sql = buffer.toString();
        database.execSQL(sql);
    }

    protected synchronized void deleteByGroup(String gid) {
        // Unlike a delete on gid alone, this one also matches the current username, so other
        // users' rows for the group stay.
        String sql = "DELETE FROM " + tableName + " WHERE " + MemberColumn.Username.getColumnName() + " = "
                + "'" + DatabaseHelper.escapeSql(username) + "'"
                + " AND " + MemberColumn.GId.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(gid) + "'";
        database.execSQL(sql);
    }

    protected synchronized void setHistoryOn(String gid, String runame, boolean isHistoryOn) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("UPDATE " + tableName + " SET ");
        buffer.append(MemberColumn.HistoryOn.getColumnName());
        buffer.append("=" + (isHistoryOn ? 1 : 0));
        buffer.append(" WHERE " + MemberColumn.Username.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(username) + "'");
        buffer.append(" AND "  + MemberColumn.GId.getColumnName()  + "=" + "'" + DatabaseHelper.escapeSql(gid) + "'");
        buffer.append(" AND "  + MemberColumn.RUsername.getColumnName()  + "=" + "'" + DatabaseHelper.escapeSql(runame) + "'");
        String sql = buffer.toString();
        database.execSQL(sql);
    }

    /**
     * Drops the table only when the version changed; the schema SQL runs on every call, and the
     * username set here scopes later queries.
     */
    protected synchronized void reset(boolean versionChanged, final String uname) {
        if(versionChanged) {
            String dropSql = "DROP TABLE IF EXISTS " + tableName;
            database.execSQL(dropSql);
        }
        username = uname;
        String sql = TableSchema.groupContactTableSql;
        database.execSQL(sql);
    }

    protected synchronized boolean insert(ContactModel.GroupMemberRecord mRecord) {
        // Changes the caller's record: an empty display name is replaced by rUsername before it is
        // stored.
        if(TextUtils.isEmpty(mRecord.displayName)) {
            // display name empty;
            mRecord.displayName = mRecord.rUsername;
        }
        ContentValues values = new ContentValues();
        values.put(MemberColumn.Username.getColumnName(),username);
        values.put(MemberColumn.GId.getColumnName(), mRecord.gid);
        values.put(MemberColumn.RUsername.getColumnName(), mRecord.rUsername);
        String rdisplayName = mRecord.displayName;
        values.put(MemberColumn.RDisplayName.getColumnName(), TimeUtils.encodeValue(rdisplayName));
        values.put(MemberColumn.Role.getColumnName(), mRecord.role);
        values.put(MemberColumn.HistoryOn.getColumnName(), mRecord.historyOn ? 1 : 0);
        values.put(MemberColumn.State.getColumnName(), mRecord.state);
        values.put(MemberColumn.TransactionId.getColumnName(), mRecord.transactionId);
        // No existing row is checked first, so inserting the same member twice stores two rows;
        // insertOrThrow throws SQLException when the insert fails.
        return (database.insertOrThrow(tableName,"",values) != -1);
    }

    protected synchronized boolean deleteMember(String gid, String runame) {
        // Returns false without deleting when either key is empty.
        if(TextUtils.isEmpty(gid) || TextUtils.isEmpty(runame)) {
            return false;
        }
        // The values are bound as arguments here, so they do not pass through escapeSql.
        String whereClause = MemberColumn.Username.getColumnName() + "=?"
                + " AND " + MemberColumn.GId.getColumnName() + "=?"
                + " AND "  + MemberColumn.RUsername.getColumnName() + "=?";
        String[] whereArgs = new String[]{username, gid, runame};
        // True only when at least one row was removed.
        return (database.delete(tableName, whereClause, whereArgs) > 0);
    }

    /**
     * Only rows whose rUsername MocaImpl.isOwnId accepts are checked, and the two flags choose
     * which roles count. For example, an own row with the moderator role returns true only when
     * isModerator is set; with isOwner alone it returns false.
     */
    protected synchronized boolean hasAdminRole(String gid, boolean isOwner, boolean isModerator) {
        List<ContactModel.GroupMemberRecord> members = queryByGroup(gid);
        if(members == null || members.size() == 0) {
            return false;
        }
        for(ContactModel.GroupMemberRecord record : members) {
            if(MocaImpl.isOwnId(record.rUsername)) {
                // Roles are stored as MOCA_GROUP_ROLE ordinals, so reordering that enum would
                // change what stored values mean.
                if(isOwner && record.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal()) {
                    return true;
                }
                if(isModerator && record.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the current user's rows for this group that carry the given transaction id, or null
     * when none match.
     */
    protected synchronized List<ContactModel.GroupMemberRecord> queryByTransaction(String gid, String tid) {
        String sql = "SELECT * FROM " + tableName + " WHERE " + MemberColumn.Username.getColumnName() + " = " + "'" + DatabaseHelper.escapeSql(username) + "'"
                + " AND " + MemberColumn.GId.getColumnName() + " = " + "'" + DatabaseHelper.escapeSql(gid) + "'"
                + " AND " + MemberColumn.TransactionId.getColumnName() + " = " + "'" + DatabaseHelper.escapeSql(tid) + "'";
        Cursor cursor = database.rawQuery(sql, null);
        List<ContactModel.GroupMemberRecord> records = readCursor(cursor);
        DatabaseHelper.closeCursor(cursor);
        return records;
    }

    protected synchronized void deleteByUser(String uname) {
        // Filters by the uname argument instead of the active username, so deleteData can clear
        // rows for any user.
        String sql = "DELETE FROM " + tableName + " WHERE " + MemberColumn.Username.getColumnName() + " = " + "'" + DatabaseHelper.escapeSql(uname) + "'";
        database.execSQL(sql);
    }

    protected synchronized ContactModel.GroupMemberRecord getMember(String gid, String runame) {
        String sql = "SELECT * FROM " + tableName + " WHERE " + MemberColumn.Username.getColumnName() + " = "
                + "'" + DatabaseHelper.escapeSql(username) + "'"
                + " AND " + MemberColumn.GId.getColumnName() + " = " + "'" + DatabaseHelper.escapeSql(gid) + "'"
                + " AND " + MemberColumn.RUsername.getColumnName() + " = " + "'" + DatabaseHelper.escapeSql(runame) + "'";
        Cursor cursor = database.rawQuery(sql, null);
        List<ContactModel.GroupMemberRecord> records = readCursor(cursor);
        DatabaseHelper.closeCursor(cursor);
        // Only the first row is returned when duplicate rows exist.
        return (records == null || records.size() == 0) ? null : records.get(0);
    }

    /**
     * Returns null when the group has no rows; otherwise each rUsername appears once, even when
     * insert stored duplicates.
     */
    protected synchronized List<String> getUsernames(String gid) {
        List<ContactModel.GroupMemberRecord> records = queryByGroup(gid);
        if(records == null || records.size() == 0) {
            return null;
        }
        List<String> uNames = new ArrayList<>();
        for(ContactModel.GroupMemberRecord record : records) {
            if(!uNames.contains(record.rUsername)) {
                uNames.add(record.rUsername);
            }
        }
        return uNames;
    }

    /**
     * Returns an empty list, not null, when no member has history on, and it does not remove
     * repeated names.
     */
    protected synchronized List<String> getHistoryUsernames(String gid) {
        String sql = "SELECT * FROM " + tableName + " WHERE " + MemberColumn.Username.getColumnName() + " = "
                + "'" + DatabaseHelper.escapeSql(username) + "'"
                + " AND " + MemberColumn.GId.getColumnName() + " = " + "'" + DatabaseHelper.escapeSql(gid) + "'"
                + " AND " + MemberColumn.HistoryOn.getColumnName() + " = 1";
        Cursor cursor = database.rawQuery(sql, null);
        List<String> uNames = new ArrayList<>();
        List<ContactModel.GroupMemberRecord> records = readCursor(cursor);
        DatabaseHelper.closeCursor(cursor);
        if(records == null || records.size() == 0) {
            return uNames;
        }
        for(ContactModel.GroupMemberRecord record : records) {
            uNames.add(record.rUsername);
        }
        return uNames;
    }

    /**
     * Returns every member row of the group for the current user, or null when there are none.
     */
    protected synchronized List<ContactModel.GroupMemberRecord> queryByGroup(String gid) {
        String sql = "SELECT * FROM " + tableName + " WHERE " + MemberColumn.Username.getColumnName() + " = "
                + "'" + DatabaseHelper.escapeSql(username) + "'"
                + " AND " + MemberColumn.GId.getColumnName() + " = " + "'" + DatabaseHelper.escapeSql(gid) + "'";
        Cursor cursor = database.rawQuery(sql, null);
        List<ContactModel.GroupMemberRecord> records = readCursor(cursor);
        DatabaseHelper.closeCursor(cursor);
        return records;
    }

    /**
     * Returns null when runame has no rows; otherwise each gid appears once, in the order first
     * seen.
     */
    protected synchronized List<String> getGroupIds(String runame) {
        String sql = "SELECT * FROM " + tableName + " WHERE " + MemberColumn.Username.getColumnName() + " = "
                + "'" + DatabaseHelper.escapeSql(username) + "'"
                + " AND " + MemberColumn.RUsername.getColumnName() + " = " + "'" + DatabaseHelper.escapeSql(runame) + "'";
        Cursor cursor = database.rawQuery(sql, null);
        List<ContactModel.GroupMemberRecord> records = readCursor(cursor);
        DatabaseHelper.closeCursor(cursor);
        if(records == null || records.size() == 0) {
            return null;
        }
        List<String> groupIds = new ArrayList<>();
        for(ContactModel.GroupMemberRecord record : records) {
            if(!groupIds.contains(record.gid)) {
                groupIds.add(record.gid);
            }
        }
        return groupIds;
    }
}
