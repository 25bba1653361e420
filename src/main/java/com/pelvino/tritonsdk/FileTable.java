/*
 * Stores and reads per-user file records (ContactModel.FileRecord) in one SQLCipher table through
 * a single shared instance. initialize must run first so getInstance returns non-null. resetTable
 * then creates the table and sets the username that insert writes and that findById, getExpiring
 * and update match on. Writes turn a record into column values, encoding four text columns through
 * TimeUtils and saving enum fields as ordinals, and readFileRecords reverses this for each cursor
 * row. Every instance method except getFile is synchronized, and getFile delegates to the
 * synchronized findById.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import com.pelvino.tritonsdk.ContactModel.FileRecord;

/**
 * Package-private and final; the only constructor is private, so the instance comes from
 * initialize.
 */
final class FileTable
{
    protected static final String TAG = "i";

    /**
     * Null until initialize runs; later initialize calls keep the first database.
     */
    private static FileTable instance = null;

    private static final String tableName = TableSchema.mediaAux;

    private SQLiteDatabase database = null;

    /**
     * Set by resetTable; written into every inserted row and used to scope findById, getExpiring
     * and update.
     */
    private String username = "";

    private final boolean ready = true;

    private FileTable(SQLiteDatabase database)
    {
        super();
        this.database = database;
    }

    /**
     * Returns null until initialize has run.
     */
    protected static FileTable getInstance() { return instance; }

    // Doubles single quotes so a value can be embedded in an SQL string literal.
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Maps each cursor row to a FileRecord by looking up every FileColumn by name. Returns null,
     * not an empty list, for a null or empty cursor, so callers must check for null. Username,
     * Extra1 and Extra2 fall to the default branch and are not copied.
     */
    private synchronized List<FileRecord> readFileRecords(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0)
            return null;

        if (!cursor.moveToFirst())
            return null;

        List<FileRecord> fileRecords = new ArrayList<FileRecord>();

        do {
            FileRecord record = new FileRecord();

            for (FileColumn column : FileColumn.values()) {
                int idx = cursor.getColumnIndex(column.getColumnName());

                // getColumnIndex gives -1 when the result set lacks this column; the field then
                // keeps its FileRecord default.
                if (idx == -1)
                    continue;

                String val = cursor.getString(idx);

                // Columns listed in needsEncoding were encoded by insert or update, so they are
                // decoded before assignment; read and write share that one list.
                if (FileColumn.needsEncoding(column))
                    val = TimeUtils.decodeValue(val);

                switch (column) {
                    case FileId:
                        record.fileId = val;
                        break;

                    case rUsername:
                        record.remoteUsername = val;
                        break;

                    case GId:
                        record.groupId = val;
                        break;

                    case DisplayName:
                        record.displayName = val;
                        break;

                    case IsUpload:
                        record.isUpload = ValueParser.parseBoolean(val, true);
                        break;

                    case FilePath:
                        record.filePath = val;
                        break;

                    case FileName:
                        record.fileName = val;
                        break;

                    case FileSize:
                        record.fileSize = ValueParser.parseLong(val, -1L);
                        break;

                    case FileType:
                        // The stored number is the FileType ordinal written by insert, handed to
                        // setFileType; reordering that enum's constants changes how existing rows
                        // read.
                        record.setFileType(ValueParser.parseInt(val, -1));
                        break;

                    case Url:
                        record.url = val;
                        break;

                    case SlideCount:
                        // Read with getShort straight from the cursor rather than from the string
                        // above.
                        record.slideCount = cursor.getShort(idx);
                        break;

                    case Status:
                        record.setStatus(ValueParser.parseInt(val, -1));
                        break;

                    case Time:
                        record.time = TimeUtils.parseTime(val, -1L);
                        break;

                    case IsDeleted:
                        record.isDeleted = ValueParser.parseBoolean(val, true);
                        break;

                    case Ttl:
                        record.ttl = val;
                        break;

                    case ExpireAt:
                        record.expireAt = TimeUtils.parseTime(val, -1L);
                        break;

                    default:
                        break;
                }
            }
            fileRecords.add(record);
        } while (cursor.moveToNext());

        return fileRecords;
    }

    /**
     * Creates the singleton once; a second call with another database is ignored.
     */
    protected static synchronized void initialize(SQLiteDatabase database) {
        if (instance == null)
            instance = new FileTable(database);
    }

    /**
     * Builds one UPDATE for the current username and fileId. Keys must be FileColumn constant
     * names such as IsUpload or FileName, not column names like isupload, since FileColumn.valueOf
     * throws IllegalArgumentException for any other key. A null or empty values does nothing.
     */
    protected synchronized void update(ContentValues values, String fileId) {
        if (values == null || values.size() == 0)
            return;

        Set<String> keys = values.keySet();
        if (keys.size() == 0)
            return;

        StringBuffer buffer = new StringBuffer();
        buffer.append("UPDATE " + tableName + " SET ");

        for (String key : keys) {
            FileColumn column = FileColumn.valueOf(key);
            String value = values.getAsString(key);

            switch (column) {
                case IsUpload:
                case IsDeleted:
                    buffer.append(column.getColumnName());
                    // Booleans are written as the quoted text '1' or '0', matching the 1 or 0 that
                    // insert stores.
                    buffer.append("='" + (ValueParser.parseBoolean(value, true) ? 1 : 0) + "'");
                    break;

                case Time:
                case ExpireAt:
                    buffer.append(column.getColumnName());
                    // Time columns take the value as a Long via getAsLong and store
                    // TimeUtils.formatTime text, the same form insert writes and parseTime reads.
                    buffer.append("='" + TimeUtils.formatTime(values.getAsLong(key)) + "'");
                    break;

                default:
                    // Encodes first, then escape doubles quotes; e.g. for the unencoded Ttl
                    // column, a value of O'B becomes ttl='O''B'.
                    if (FileColumn.needsEncoding(column))
                        value = TimeUtils.encodeValue(value);
                    buffer.append(column.getColumnName());
                    buffer.append("='" + escape(value) + "'");

                    break;
            }

            buffer.append(", ");
        }

        // Removes the trailing comma and space left by the loop: SET isupload='1', ttl='60',
        // becomes SET isupload='1', ttl='60'.
        if (buffer.length() >= 2) {
            buffer.deleteCharAt(buffer.length() - 1);
            buffer.deleteCharAt(buffer.length() - 1);
        }

        // Both the current username and fileId must match, so rows of other users are left alone.
        buffer.append(" WHERE " + FileColumn.Username.getColumnName() + "='" + escape(username) + "' AND " +
            FileColumn.FileId.getColumnName() + "='" + escape(fileId) + "'" );

        database.execSQL( buffer.toString() );
    }

    /**
     * Sets isdeleted=1 on every row with this fileId whatever its username; the row stays and
     * findById still returns it.
     */
    protected synchronized void markDeleted(String fileId) {
        String sql = "UPDATE " + tableName + " SET " + FileColumn.IsDeleted.getColumnName() + "=1 WHERE " +
            FileColumn.FileId.getColumnName() + "='" + escape(fileId) + "'";

        database.execSQL(sql);
    }

    /**
     * Optionally drops the table, then records the username and runs the create statement from
     * TableSchema; call before any read or write.
     */
    protected synchronized void resetTable(boolean drop, String username) {
        if (drop) {
            String sql = "DROP TABLE IF EXISTS " + tableName;
            database.execSQL(sql);
        }

        this.username = username;

        // create table
        String sql = TableSchema.mediaTableSql;
        database.execSQL(sql);
    }

    /**
     * Keys here are column names, unlike update, which takes FileColumn constant names. isdeleted
     * always starts at 0, and a failed insert surfaces as an SQLException from insertOrThrow.
     */
    protected synchronized boolean insert(FileRecord record) {
        ContentValues values = new ContentValues();

        values.put(FileColumn.Username.getColumnName(), username);
        values.put(FileColumn.FileId.getColumnName(), record.fileId);
        values.put(FileColumn.rUsername.getColumnName(), record.remoteUsername);
        values.put(FileColumn.GId.getColumnName(), record.groupId);
        // The four needsEncoding columns are encoded by hand here; adding a column to that list
        // needs a matching change here.
        values.put(FileColumn.DisplayName.getColumnName(), TimeUtils.encodeValue(record.displayName));
        values.put(FileColumn.IsUpload.getColumnName(), record.isUpload ? 1 : 0);
        values.put(FileColumn.FilePath.getColumnName(), TimeUtils.encodeValue(record.filePath));
        values.put(FileColumn.FileName.getColumnName(), TimeUtils.encodeValue(record.fileName));
        values.put(FileColumn.FileSize.getColumnName(), record.fileSize);
        // Enums are saved as ordinals, e.g. the third FileType constant is stored as 2.
        values.put(FileColumn.FileType.getColumnName(), record.fileType.ordinal());
        values.put(FileColumn.Url.getColumnName(), TimeUtils.encodeValue(record.url));
        values.put(FileColumn.SlideCount.getColumnName(), Integer.valueOf(record.slideCount));
        values.put(FileColumn.Status.getColumnName(), record.status.ordinal());
        values.put(FileColumn.Time.getColumnName(), TimeUtils.formatTime(record.time));
        values.put(FileColumn.IsDeleted.getColumnName(), 0);
        values.put(FileColumn.Ttl.getColumnName(), record.ttl);
        values.put(FileColumn.ExpireAt.getColumnName(), TimeUtils.formatTime(record.expireAt));

        return (database.insertOrThrow(tableName, "", values) != -1);
    }

    /**
     * Returns the current user's rows whose ttl and expireat are both non-NULL and not empty text;
     * expireat is not compared with the clock here. Null when nothing matches.
     */
    protected synchronized List<FileRecord> getExpiring() {
        String sql = "SELECT * FROM " + tableName + " WHERE " + FileColumn.Username.getColumnName() + "='" + escape(username) + "'";
        sql += " AND " + FileColumn.Ttl.getColumnName() + " IS NOT NULL AND " + FileColumn.Ttl.getColumnName() + " != ''";
        sql += " AND " + FileColumn.ExpireAt.getColumnName() + " IS NOT NULL AND " + FileColumn.ExpireAt.getColumnName() + " != ''";

        Cursor cursor = database.rawQuery(sql, null);
        List<FileRecord> records = readFileRecords(cursor);
        DatabaseHelper.closeCursor(cursor);

        return records;
    }

    /**
     * Deletes by fileId alone, across all usernames.
     */
    protected synchronized void deleteById(String fileId) {
        String sql = "DELETE FROM " + tableName + " WHERE " + FileColumn.FileId.getColumnName() + "='" + escape(fileId) + "'";
        database.execSQL(sql);
    }

    /**
     * Uses the argument, not the username field, so any user's rows can be removed.
     */
    protected synchronized void deleteByUsername(String username) {
        String sql = "DELETE FROM " + tableName + " WHERE " + FileColumn.Username.getColumnName() + "='" + escape(username) + "'";
        database.execSQL(sql);
    }

    /**
     * Returns the first matching row of the current user, or null when fileId is null or empty (no
     * query runs) or nothing matches.
     */
    protected synchronized FileRecord findById(String fileId) {
        if (TextUtils.isEmpty(fileId))
            return null;

        String sql = "SELECT * FROM " + tableName + " WHERE " + FileColumn.Username.getColumnName() + "='" + escape(username) + "'";
        sql += " AND " + FileColumn.FileId.getColumnName() + " = '" + escape(fileId) + "'";

        Cursor cursor = database.rawQuery(sql, null);
        List<FileRecord> records = readFileRecords(cursor);
        DatabaseHelper.closeCursor(cursor);

        if (records == null || records.size() == 0)
            return null;
        else
            return records.get(0);
    }

    /**
     * Unsynchronized alias; findById takes the lock itself.
     */
    protected FileRecord getFile(String fileId) { return findById(fileId); }

    /**
     * Maps each field to its SQL column name; the constant names are also the keys update accepts.
     */
    protected enum FileColumn
    {
        Username("username"),
        FileId("fileid"),
        rUsername("rusername"),
        GId("gid"),
        DisplayName("displayname"),
        IsUpload("isupload"),
        FilePath("filepath"),
        FileName("filename"),
        FileSize("filesize"),
        FileType("filetype"),
        Url("url"),
        SlideCount("slidecount"),
        Status("status"),
        Time("time"),
        IsDeleted("isdeleted"),
        Ttl("ttl"),
        ExpireAt("expireat"),
        Extra1("extra1"),
        Extra2("extra2");

        private final String columnName;

        FileColumn(String columnName) {
            this.columnName = columnName;
        }

        /**
         * Private, yet callable from FileTable because nested members share access within the
         * top-level class.
         */
        private String getColumnName() { return this.columnName; }

        /**
         * Lists the columns stored through TimeUtils.encodeValue; readFileRecords and update both
         * consult it.
         */
        public static boolean needsEncoding(FileColumn column) {
            switch (column) {
                case DisplayName:
                case FilePath:
                case FileName:
                case Url:
                    return true;

                default:
                    return false;
            }
        }
    }
}
