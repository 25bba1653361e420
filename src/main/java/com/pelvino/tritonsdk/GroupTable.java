/*
 * Stores the active user's groups in one table, with every row keyed by username and gid. reset
 * must run before any other method: it binds the username that scopes most reads and writes and
 * runs the table's schema SQL. Writes build SQL text with escapeSql, except getGroup, which binds
 * its arguments. Name, status and picture columns are passed through TimeUtils.encodeValue when
 * written and decodeValue when read. insert and setPicUrl look up existing rows through getGroup
 * before they write.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class GroupTable {

    protected static final String TAG = "f";
    private static GroupTable instance;
    private SQLiteDatabase database = null;
    private String username = "";
    private static final String tableName = TableSchema.groupAux;

    /**
     * insert and readCursor use the column strings such as "picture", while updateGroup expects
     * the constant names such as "PicUrl" as keys.
     */
    protected enum GroupColumn {
        Username("username"),
        Owner("owner"),
        GId("gid"),
        Name("name"),
        StatusMsg("statusmsg"),
        PicUrl("picture"),
        IsEnabled("isenabled"),
        IsDeleted("isdeleted"),
        CreatedAt("createdat");

        private final String columnName;

        private GroupColumn(String cName) {
            this.columnName = cName;
        }

        private String getColumnName() {
            return this.columnName;
        }

        public static boolean isEncrypted(GroupColumn column) {
            switch(column) {
                case Name:
                case StatusMsg:
                case PicUrl:
                    return true;
                default:
                    return false;
            }
        }
    }

    private GroupTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns null until init has run.
     */
    protected static GroupTable getInstance() {
        return instance;
    }

    /**
     * Returns null, not an empty list, when there are no rows.
     */
    private synchronized List<ContactModel.GroupRecord> readCursor(Cursor cursor) {
        if(cursor == null || cursor.getCount() == 0) {
            return null;
        }
        if(!cursor.moveToFirst()) {
            return null;
        }
        List<ContactModel.GroupRecord> groupRecords = new ArrayList<>();
        do {
            ContactModel.GroupRecord groupRecord = new ContactModel.GroupRecord();
            for(GroupColumn column : GroupColumn.values()) {
                int columnIndex = cursor.getColumnIndex(column.getColumnName());
                // A column missing from the result set is skipped, and the record keeps its
                // default value for that field.
                if(columnIndex == -1) {
                    continue;
                }
                String value = cursor.getString(columnIndex);
                if(GroupColumn.isEncrypted(column)) {
                    value = TimeUtils.decodeValue(value);
                }
                // Username has no case, so its value is read but not copied into the record.
                switch (column) {
                    case Owner:
                        groupRecord.owner = value;
                        break;
                    case GId:
                        groupRecord.gid = value;
                        break;
                    case Name:
                        groupRecord.name = value;
                        break;
                    case StatusMsg:
                        groupRecord.statusMsg = value;
                        break;
                    case PicUrl:
                        groupRecord.picUrl = value;
                        break;
                    case IsEnabled:
                        groupRecord.isEnabled = ValueParser.parseBoolean(value, false);
                        break;
                    case IsDeleted:
                        groupRecord.isDeleted = ValueParser.parseBoolean(value, false);
                        break;
                    case CreatedAt:
                        // Uses -1L as the fallback when parseTime cannot read the stored text.
                        groupRecord.createdAt = TimeUtils.parseTime(value, -1L);
                        break;
                }

            }
            groupRecords.add(groupRecord);
        }while(cursor.moveToNext());
        return groupRecords;
    }

    /**
     * Only the first call creates the instance; later calls keep the first database even if
     * another is passed.
     */
    protected static synchronized void init(SQLiteDatabase uDatabase) {
        if(instance == null) {
            instance = new GroupTable(uDatabase);
        }
    }

    /**
     * Keys must be GroupColumn constant names; GroupColumn.valueOf throws IllegalArgumentException
     * for anything else, such as "picture".
     */
    protected synchronized void updateGroup(ContentValues values, String gid) {
        Set<String> preKeys = values.keySet();
        if(preKeys.size() == 0) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        // For {IsEnabled:"true", Owner:"bob"}, the loop builds UPDATE <table> SET isenabled=1,
        // owner='bob' WHERE username='<user>' AND gid='<gid>', with the pairs in keySet order.
        buffer.append("UPDATE " + tableName + " SET ");
        for(String preKey : preKeys) {
            GroupColumn column = GroupColumn.valueOf(preKey);
            String value = values.getAsString(preKey);
            switch(column) {
                case IsEnabled:
                case IsDeleted:
                    buffer.append(column.getColumnName());
                    // Writes 1 or 0; a value that parseBoolean cannot read becomes 0 through its
                    // false default.
                    buffer.append("=" + (ValueParser.parseBoolean(value, false) ? 1 : 0));
                    break;
                case CreatedAt:
                    buffer.append(column.getColumnName());
                    buffer.append("=" + "'" + TimeUtils.formatTime(values.getAsLong(preKey)) + "'");
                    break;
                case Owner:
                case GId:
                case Name:
                case StatusMsg:
                case PicUrl:
                default:
                    // In this branch, only Name, StatusMsg and PicUrl are encoded; the other keys
                    // are stored as given after escaping.
                    if(GroupColumn.isEncrypted(column)) {
                        value = TimeUtils.encodeValue(value);
                    }
                    buffer.append(column.getColumnName());
                    buffer.append("=" + "'" + DatabaseHelper.escapeSql(value) + "'");
                    break;
            }
            buffer.append(", ");
        }
        // This check always passes after the SET prefix; the two deletes remove the trailing ", "
        // left by the last pair.
        if(buffer.length() >= 2) {
            buffer.deleteCharAt(buffer.length() - 1);
            buffer.deleteCharAt(buffer.length() - 1);
        }
        // Limits the update to the current user's row for this gid.
        buffer.append(" WHERE " + GroupColumn.Username.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(username) + "'");
        buffer.append(" AND " + GroupColumn.GId.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(gid) + "'");
        String sql = buffer.toString();
        database.execSQL(sql);
    }

    protected synchronized void deleteByGroup(String gid) {
        // Matches on gid only, so rows for that gid are removed under every username.
        String sql = "DELETE FROM " + tableName + " WHERE " + GroupColumn.GId.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(gid) + "'";
        database.execSQL(sql);
    }

    protected synchronized void setEnabled(String gid, boolean isEnabled) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("UPDATE " + tableName + " SET ");
        buffer.append(GroupColumn.IsEnabled.getColumnName());
        buffer.append("=" + (isEnabled ? 1 : 0));
        buffer.append(" WHERE " + GroupColumn.Username.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(username) + "'");
        buffer.append(" AND "  + GroupColumn.GId.getColumnName()  + "=" + "'" + DatabaseHelper.escapeSql(gid) + "'");
        String sql = buffer.toString();
        database.execSQL(sql);
    }

    /**
     * Drops the table only when the version changed; the schema SQL runs on every call, and the
     * username set here scopes later per-user queries.
     */
    protected synchronized void reset(boolean versionChanged, final String uname) {
        if(versionChanged) {
            String dropSql = "DROP TABLE IF EXISTS " + tableName;
            database.execSQL(dropSql);
        }
        username = uname;
        String sql = TableSchema.groupTableSql;
        database.execSQL(sql);
    }

    protected synchronized boolean insert(ContactModel.GroupRecord gRecord) {
        // Returns false when the current user already has this gid; a gid that getGroup rejects as
        // empty or too short counts as absent.
        ContactModel.GroupRecord exists = getGroup(gRecord.gid);
        if(exists != null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(GroupColumn.Username.getColumnName(), username);
        values.put(GroupColumn.Owner.getColumnName(), gRecord.owner);
        values.put(GroupColumn.GId.getColumnName(), gRecord.gid);
        values.put(GroupColumn.Name.getColumnName(), TimeUtils.encodeValue(gRecord.name));
        values.put(GroupColumn.StatusMsg.getColumnName(), TimeUtils.encodeValue(gRecord.statusMsg));
        values.put(GroupColumn.PicUrl.getColumnName(), TimeUtils.encodeValue(gRecord.picUrl));
        values.put(GroupColumn.IsEnabled.getColumnName(), gRecord.isEnabled ? 1 : 0);
        values.put(GroupColumn.IsDeleted.getColumnName(), gRecord.isDeleted ? 1 : 0);
        values.put(GroupColumn.CreatedAt.getColumnName(), TimeUtils.formatTime(gRecord.createdAt));
        // insertOrThrow throws SQLException when the insert fails, rather than returning -1.
        return(database.insertOrThrow(tableName,"",values) != -1);
    }

    public synchronized boolean setPicUrl(String gid, String url) {
        ContactModel.GroupRecord record = getGroup(gid);

        // record.picUrl is already decoded, so the comparison is between plain values; updateGroup
        // encodes url before it stores it.
        if(record != null && ValueParser.differs(record.picUrl,url)) {

            ContentValues contentValues = new ContentValues();
            // name() gives "PicUrl", the key form that updateGroup's valueOf accepts.
            contentValues.put(GroupColumn.PicUrl.name(),url);
            updateGroup(contentValues,gid);
            return true;
        } else {
            return false;
        }
    }

    protected synchronized List<ContactModel.GroupRecord> queryAll() {
        // Returns null, not an empty list, when the user has no groups.
        String sql = "SELECT * FROM " + tableName + " WHERE " + GroupColumn.Username.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(username) + "'";
        Cursor cursor = database.rawQuery(sql, null);
        List<ContactModel.GroupRecord> records = readCursor(cursor);
        DatabaseHelper.closeCursor(cursor);
        return records;
    }

    protected synchronized void deleteByUser(String uname) {
        // Filters by the uname argument instead of the active username, so deleteData can clear
        // rows for any user.
        String sql = "DELETE FROM " + tableName + " WHERE " + GroupColumn.Username.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(uname) + "'";
        database.execSQL(sql);
    }

    protected synchronized void setDeleted(String gid, boolean isDeleted) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("UPDATE " + tableName + " SET ");
        buffer.append(GroupColumn.IsDeleted.getColumnName());
        buffer.append("=" + (isDeleted ? 1 : 0));
        buffer.append(" WHERE " + GroupColumn.Username.getColumnName() + "=" + "'" + DatabaseHelper.escapeSql(username) + "'");
        buffer.append(" AND "  + GroupColumn.GId.getColumnName()  + "=" + "'" + DatabaseHelper.escapeSql(gid) + "'");
        String sql = buffer.toString();
        database.execSQL(sql);
    }

    /**
     * Returns null for an empty gid, or when NetworkUtils.hasMinimumLength(gid) returns false.
     * Otherwise returns the first matching row for the current user.
     */
    protected synchronized ContactModel.GroupRecord getGroup(String gid)  {
        if(TextUtils.isEmpty(gid)) {
            return null;
        }
        if(!NetworkUtils.hasMinimumLength(gid)) {
            return null;
        }
        // The values are bound as arguments here, so they do not pass through escapeSql.
        String sql = "SELECT * FROM " + tableName + " WHERE " + GroupColumn.Username.getColumnName() + "=?"
                + " AND " + GroupColumn.GId.getColumnName() + " = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{username, gid});
        List<ContactModel.GroupRecord> records = readCursor(cursor);
        DatabaseHelper.closeCursor(cursor);
        // Only the first row is returned when several rows match.
        return (records == null || records.size() == 0) ? null : records.get(0);
    }
}
