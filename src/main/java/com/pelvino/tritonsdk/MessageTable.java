/*
 * Keeps the current user's status records (ContactModel.MyStatusRecord) in one SQLCipher table
 * through a single shared instance. initialize creates the instance, and resetTable creates the
 * table and sets the username that insert writes and that the reads and update match on. insert
 * and update build SQL text directly, encoding free-text columns through TimeUtils, doubling
 * single quotes and saving type and status as enum ordinals. readMessageRecords reverses this for
 * each row. Every instance method that touches the database is synchronized, and deleteByUsername
 * calls countForUser before and after deleting to report whether rows went away.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import com.pelvino.tritonsdk.ContactModel.MyStatusRecord;

final class MessageTable
{
    protected static final String TAG = "j";

    /**
     * Null until initialize; set once.
     */
    private static MessageTable instance = null;

    private static final String tableName = TableSchema.myStatusAux;

    private SQLiteDatabase database = null;

    /**
     * Set by resetTable; written by insert and matched by findBySid, getAll, getMuted and update.
     */
    private String username = "";

    private MessageTable(SQLiteDatabase database)
    {
        super();
        this.database = database;
    }

    /**
     * Returns null before initialize has run.
     */
    protected static MessageTable getInstance() {
        return instance;
    }

    // Doubles single quotes so a value can be embedded in an SQL string literal.
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Turns each cursor row into a MyStatusRecord, looking up every MessageColumn by name. Returns
     * null, not an empty list, for a null or empty cursor. Unlike FileTable, Extra1 and Extra2 are
     * copied; Username is the only column not copied.
     */
    private synchronized List<MyStatusRecord> readMessageRecords(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0)
            return null;

        if (!cursor.moveToFirst())
            return null;

        List<MyStatusRecord> records = new ArrayList<MyStatusRecord>();

        do {
            MyStatusRecord record = new MyStatusRecord();
            for (MessageColumn column : MessageColumn.values()) {
                int idx = cursor.getColumnIndex(column.getColumnName());
                // A column missing from the result set is skipped and the field keeps its default.
                if (idx == -1)
                    continue;

                String val = cursor.getString(idx);

                // Decodes the seven text columns that insert and update encode.
                if (MessageColumn.needsEncoding(column))
                    val = TimeUtils.decodeValue(val);

                switch (column) {
                    case Sid:
                        record.sid = val;
                        break;

                    case rUsername:
                        record.remoteUsername = val;
                        break;

                    case Caption:
                        record.caption = val;
                        break;

                    case Text:
                        record.text = val;
                        break;

                    case Filepath:
                        record.filePath = val;
                        break;

                    case Filename:
                        record.fileName = val;
                        break;

                    case Filesize:
                        record.fileSize = ValueParser.parseLong(val, -1L);
                        break;

                    case Type:
                        // type and status hold the enum ordinals written by insert, passed to
                        // setType and setStatus.
                        record.setType(ValueParser.parseInt(val, -1));
                        break;

                    case Url:
                        record.url = val;
                        break;

                    case Status:
                        record.setStatus(ValueParser.parseInt(val, -1));
                        break;

                    case Time:
                        record.time = TimeUtils.parseTime(val, -1L);
                        break;

                    case Ttl:
                        record.ttl = val;
                        break;

                    case ExpireAt:
                        record.expireAt = TimeUtils.parseTime(val, -1L);
                        break;

                    case MuteStartAt:
                        record.muteStartAt = TimeUtils.parseTime(val, -1L);
                        break;

                    case MuteEndAt:
                        record.muteEndAt = TimeUtils.parseTime(val, -1L);
                        break;

                    case ViewCount:
                        // The counts pass 0 as the second argument, while the numeric fields above
                        // pass -1.
                        record.viewCount = ValueParser.parseInt(val, 0);
                        break;

                    case LikeCount:
                        record.likeCount = ValueParser.parseInt(val, 0);
                        break;

                    case DisLikeCount:
                        record.dislikeCount = ValueParser.parseInt(val, 0);
                        break;

                    case IsDeleted:
                        // Only the stored text 1 counts as true; insert writes 1 or 0 for both
                        // flags.
                        record.isDeleted = val.equalsIgnoreCase("1");
                        break;

                    case IsViewed:
                        record.isViewed = val.equalsIgnoreCase("1");
                        break;

                    case Extra1:
                        record.extra1 = val;
                        break;

                    case Extra2:
                        record.extra2 = val;
                        break;

                    default:
                        break;
                }
            }
            records.add(record);
        } while (cursor.moveToNext());

        return records;
    }

    /**
     * Creates the instance once; later calls keep the first database.
     */
    protected static synchronized void initialize(SQLiteDatabase database) {
        if (instance == null)
            instance = new MessageTable(database);
    }

    /**
     * Counts rows for the given username by loading them all. Returns -1 when rawQuery gives no
     * cursor.
     */
    private synchronized int countForUser(String user) {
        // SELECT * loads whole rows even though only getCount is used.
        String sql = "SELECT * FROM " + tableName + " WHERE " + MessageColumn.Username.getColumnName() + " = '" + escape(user) + "'";
        Cursor cursor = database.rawQuery(sql, null);
        int count = cursor != null ? cursor.getCount() : -1;
        DatabaseHelper.closeCursor(cursor);
        return count;
    }

    /**
     * Returns the first row of the current user with this sid, or null when sid is null or empty
     * (no query runs) or nothing matches.
     */
    protected synchronized MyStatusRecord findBySid(String sid)
    {
        if (TextUtils.isEmpty(sid))
            return null;

        String sql = "SELECT * FROM " + tableName + " WHERE " + MessageColumn.Username.getColumnName() + "='" + escape(username) + "'";
        sql += " AND " + MessageColumn.Sid.getColumnName() + " ='" + escape(sid) + "'";

        Cursor cursor = database.rawQuery(sql, null);
        List<MyStatusRecord> records = readMessageRecords(cursor);
        DatabaseHelper.closeCursor(cursor);

        if (records == null || records.size() == 0)
            return null;
        else
            return records.get(0);
    }

    /**
     * Builds one UPDATE for the current username and sid. Keys must be MessageColumn constant
     * names such as LikeCount, not column names, since valueOf throws IllegalArgumentException
     * otherwise. values must be non-null; an empty set does nothing. Columns appear in keySet
     * order.
     */
    protected synchronized void update(ContentValues values, String sid) {
        Set<String> keys = values.keySet();
        if (keys.size() == 0)
            return;

        StringBuffer buffer = new StringBuffer();
        buffer.append("UPDATE " + tableName + " SET ");

        for (String key : keys) {
            MessageColumn column = MessageColumn.valueOf(key);
            String value = values.getAsString(key);

            switch (column) {
                case Status:
                case ViewCount:
                case LikeCount:
                case DisLikeCount:
                    buffer.append(column.getColumnName());
                    // Status and the counts are written unquoted as integers, with -1 passed to
                    // parseInt as the second argument.
                    buffer.append("=" + ValueParser.parseInt(value, -1));
                    break;

                case Filesize:
                    buffer.append(column.getColumnName());
                    buffer.append("=" + ValueParser.parseLong(value, -1L));
                    break;

                case IsViewed:
                case IsDeleted:
                    buffer.append(column.getColumnName());
                    buffer.append("=" + ValueParser.parseBoolean(value, false));
                    break;

                case Time:
                case ExpireAt:
                case MuteStartAt:
                case MuteEndAt:
                    buffer.append(column.getColumnName());
                    // Time columns take a Long and store TimeUtils.formatTime text, the form
                    // insert writes and readMessageRecords parses.
                    buffer.append("='" + TimeUtils.formatTime(values.getAsLong(key)) + "'");
                    break;

                default:
                    // Columns outside needsEncoding, such as Sid, Type or Ttl, are only escaped
                    // and quoted.
                    if (MessageColumn.needsEncoding(column))
                        value = TimeUtils.encodeValue(value);
                    buffer.append(column.getColumnName());
                    buffer.append("='" + escape(value) + "'");

                    break;
            }

            buffer.append(", ");
        }

        // Strips the final comma and space: SET status=2, likecount=5,  becomes SET status=2,
        // likecount=5.
        if (buffer.length() >= 2) {
            buffer.deleteCharAt(buffer.length() - 1);
            buffer.deleteCharAt(buffer.length() - 1);
        }

        buffer.append(" WHERE " + MessageColumn.Username.getColumnName() + "='" + escape(username) + "' AND " +
                MessageColumn.Sid.getColumnName() + "='" + escape(sid) + "'" );

        database.execSQL( buffer.toString() );
    }

    /**
     * Optionally drops the table, then sets username and runs the create SQL; call before any
     * other data method.
     */
    protected synchronized void resetTable(boolean drop, String username)
    {
        if (drop)
        {
            String sql = "DROP TABLE IF EXISTS " + tableName;
            database.execSQL(sql);
        }

        this.username = username;

        // create table
        String sql = TableSchema.myStatusTableSql;
        database.execSQL(sql);
    }

    /**
     * Adds a row for the current user only when both sid and remoteUsername are non-empty;
     * otherwise it returns false without touching the database. It returns true once execSQL
     * returns, so a database error arrives as an exception rather than as false.
     */
    protected synchronized boolean insert(MyStatusRecord record) {
        boolean result = false;

        if (!TextUtils.isEmpty(record.sid) && !TextUtils.isEmpty(record.remoteUsername)) {
            StringBuffer buffer = new StringBuffer();
            // The column list and the appended values must stay in the same order, 23 of each.
            // Every value is quoted, numbers included, and type and status go in as ordinals.
            buffer.append("INSERT INTO " + tableName)
                    .append("(username, sid, rusername, caption, text, filepath, filename, filesize, type, url, status, time, ttl, expireat, ")
                    .append("isviewed, mutestartat, muteendat, viewcount, likecount, dislikecount, isdeleted, extra1, extra2)")
                    .append(" values(")
                    .append("'" + escape(username) + "', ")
                    .append("'" + escape(record.sid) + "', ")
                    .append("'" + escape(record.remoteUsername) + "', ")
                    .append("'" + escape(TimeUtils.encodeValue(record.caption)) + "', ")
                    .append("'" + escape(TimeUtils.encodeValue(record.text)) + "', ")
                    .append("'" + escape(TimeUtils.encodeValue(record.filePath)) + "', ")
                    .append("'" + escape(TimeUtils.encodeValue(record.fileName)) + "', ")
                    .append("'" + record.fileSize + "', ")
                    .append("'" + record.type.ordinal() + "', ")
                    .append("'" + escape(TimeUtils.encodeValue(record.url)) + "', ")
                    .append("'" + record.status.ordinal() + "', ")
                    .append("'" + TimeUtils.formatTime(record.time) + "', ")
                    .append("'" + escape(record.ttl) + "', ")
                    .append("'" + TimeUtils.formatTimeOrDefault(record.expireAt, "") + "', ")
                    .append("'" + (record.isViewed ? 1 : 0) + "', ")
                    .append("'" + TimeUtils.formatTimeOrDefault(record.muteStartAt, "") + "', ")
                    .append("'" + TimeUtils.formatTimeOrDefault(record.muteEndAt, "") + "', ")
                    .append("'" + record.viewCount + "', ")
                    .append("'" + record.likeCount + "', ")
                    .append("'" + record.dislikeCount + "', ")
                    .append("'" + (record.isDeleted ? 1 : 0) + "', ")
                    .append("'" + escape(TimeUtils.encodeValue(record.extra1)) + "', ")
                    .append("'" + escape(TimeUtils.encodeValue(record.extra2)) + "' ")
                    .append(")");

            database.execSQL(buffer.toString());
            result = true;
        }
        return result;
    }

    /**
     * All rows of the current user, or null when there are none; the cursor is closed after
     * reading.
     */
    protected synchronized List<MyStatusRecord> getAll() {
        String sql = "SELECT * FROM " + tableName + " WHERE " + MessageColumn.Username.getColumnName() + "='" + escape(username) + "'";
        Cursor cursor = database.rawQuery(sql, null);
        List<MyStatusRecord> records = readMessageRecords(cursor);
        DatabaseHelper.closeCursor(cursor);
        return records;
    }

    /**
     * Matches sid alone, for any username.
     */
    protected synchronized void deleteBySid(String sid) {
        String sql = "DELETE FROM " + tableName + " WHERE " + MessageColumn.Sid.getColumnName() + "='" + escape(sid) + "'";
        database.execSQL(sql);
    }

    protected synchronized List<MyStatusRecord> getMuted() {
        String sql = "SELECT * FROM " + tableName + " WHERE " + MessageColumn.Username.getColumnName() + "='" + escape(username) + "'";
        // In LIKE the underscore matches any single character, so 'mute_%' selects sids of at
        // least five characters starting with mute, such as mute_7 or muteX. SQLite's LIKE also
        // ignores ASCII case by default. The result is null when nothing matches.
        sql += " AND " + MessageColumn.Sid.getColumnName() + " LIKE 'mute_%'";

        Cursor cursor = database.rawQuery(sql, null);
        List<MyStatusRecord> list = readMessageRecords(cursor);
        DatabaseHelper.closeCursor(cursor);
        return list;
    }

    /**
     * Returns true when countForUser for the given username was not above zero beforehand, or when it dropped after the
     * delete. Returns false when the count did not fall.
     */
    protected synchronized boolean deleteByUsername(String username) {
        boolean deleted = false;

        String sql = "DELETE FROM " + tableName + " WHERE " + MessageColumn.Username.getColumnName() + "='" + escape(username) + "'";

        // Counting first skips the DELETE when the user has no rows; a -1 from a missing cursor
        // also takes the else branch.
        int countBeforeDelete = countForUser(username);
        if (countBeforeDelete > 0) {
            database.execSQL(sql);
            int countAfterDelete = countForUser(username);
            // Example: 4 rows before and 0 after gives true; if the count stays at 4, the result
            // is false.
            if (countBeforeDelete > countAfterDelete) {
                deleted = true;
            }
        } else {
            deleted = true;
        }
        return deleted;
    }

    /**
     * Maps fields to column names; the constant names are the keys update accepts.
     */
    protected enum MessageColumn
    {
        Username("username"),
        Sid("sid"),
        rUsername("rusername"),
        Caption("caption"),
        Text("text"),
        Filepath("filepath"),
        Filename("filename"),
        Filesize("filesize"),
        Type("type"),
        Url("url"),
        Status("status"),
        Time("time"),
        Ttl("ttl"),
        ExpireAt("expireat"),
        IsViewed("isviewed"),
        MuteStartAt("mutestartat"),
        MuteEndAt("muteendat"),
        ViewCount("viewcount"),
        LikeCount("likecount"),
        DisLikeCount("dislikecount"),
        IsDeleted("isdeleted"),
        Extra1("extra1"),
        Extra2("extra2");

        private final String columnName;

        MessageColumn(String columnName) {
            this.columnName = columnName;
        }

        /**
         * Columns stored through TimeUtils.encodeValue; insert encodes these same seven, and
         * readMessageRecords and update consult this list.
         */
        public static boolean needsEncoding(MessageColumn column) {
            switch (column) {
                case Caption:
                case Text:
                case Filepath:
                case Filename:
                case Url:
                case Extra1:
                case Extra2:
                    return true;
                default:
                    return false;
            }
        }

        public String getColumnName() { return this.columnName; }
    }
}
