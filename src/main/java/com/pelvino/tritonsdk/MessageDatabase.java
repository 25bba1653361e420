/*
 * Stores and queries instant-message records in one SQLCipher table, through a single instance
 * created by init and returned by getInstance. Most queries and updates are scoped to the username
 * field, which resetForUser sets. Reads run raw SQL, and readMessagesFiltered then turns each
 * cursor row into a ContactModel.ImRecord by looking up every Column present in the result,
 * optionally dropping rows that fail a case-insensitive text search. Writes build UPDATE, DELETE
 * or INSERT statements: caller-supplied strings are bound as arguments, while flags and enum
 * ordinals are written into the SQL text. Each data method either is synchronized on the instance
 * or forwards to one that is, and beginTransaction and endTransaction are meant to be called as a
 * pair around a batch.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The constructor is private, so the only instance comes from init.
 */
final class MessageDatabase {
    /**
     * Assigned once in the static block and concatenated into every statement this class builds.
     */
    private static final String tableName;
    /**
     * Set only by the first init call; getInstance returns null until then.
     */
    private static MessageDatabase instance;
    /**
     * Prefix of the tag passed to ContactModel.decompress when search filtering has to decompress
     * a record.
     */
    protected static final String logTag;
    private final boolean opened;
    private SQLiteDatabase database = null;
    /**
     * Starts empty and is replaced by resetForUser. It is bound as the username placeholder in
     * most statements, so one table can hold rows for several users and each call sees only the
     * current user's rows.
     */
    private String username = "";

    private MessageDatabase(SQLiteDatabase database) {
        opened = true;
        this.database = database;
    }

    /**
     * Neither synchronized nor creating anything, so callers must run init first or they get null.
     */
    protected static MessageDatabase getInstance() {
        return instance;
    }

    /**
     * Unfiltered read; like the filtered variant it returns null, not an empty list, when the
     * cursor is null or has no rows.
     */
    private synchronized List<ContactModel.ImRecord> readMessages(Cursor cursor) {
        return readMessagesFiltered(cursor, null);
    }

    /**
     * Builds one ImRecord per row. Each column is looked up by name, so a narrow projection such
     * as SELECT DISTINCT rusername yields records with only that field set and the rest untouched.
     * Callers must handle the null returned for a missing or empty cursor.
     */
    private synchronized List<ContactModel.ImRecord> readMessagesFiltered(Cursor cursor, String filter) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        // The do-while below reads the current row before moving, so the cursor must first be
        // positioned on a row.
        if (!cursor.moveToFirst()) {
            return null;
        }
        ArrayList<ContactModel.ImRecord> arrayList = new ArrayList<ContactModel.ImRecord>();
        // Uppercasing once here lets each row be compared with toUpperCase().contains, which makes
        // the search case-insensitive. For example, filter "hi" becomes "HI" and matches the
        // message "Oh hi there".
        if (!TextUtils.isEmpty(filter)) {
            filter = filter.toUpperCase();
        }
        do {
            ContactModel.ImRecord imRecord = new ContactModel.ImRecord();
            for (Column column : Column.values()) {
                int columnIndex = cursor.getColumnIndex(column.getColumnName());
                // -1 means this result does not contain the column, as with the narrow
                // projections; the field is skipped instead of the read failing.
                if (columnIndex == -1) continue;
                // Every column is read as a string here, even those whose case below reads the
                // same index again with getInt.
                String string = cursor.getString(columnIndex);
                switch (column) {
                    case ImId: {
                        imRecord.imId = string;
                        break;
                    }
                    case GId: {
                        imRecord.gid = string;
                        break;
                    }
                    case IsReceived: {
                        // Flags are stored as integers and any nonzero value counts as true, which
                        // matches the 1 or 0 written by insertMessage and updateMessage.
                        imRecord.isReceived = cursor.getInt(columnIndex) != 0;
                        break;
                    }
                    case RUsername: {
                        imRecord.rUsername = string;
                        break;
                    }
                    case IsCompressed: {
                        imRecord.isCompressed = cursor.getInt(columnIndex) != 0;
                        break;
                    }
                    case Message: {
                        // insertMessage and updateMessage store the message through
                        // TimeUtils.encodeValue, so the text is passed through decodeValue on the
                        // way out.
                        imRecord.message = TimeUtils.decodeValue(string);
                        break;
                    }
                    case Type: {
                        // The column holds an enum ordinal, and setType turns the integer back
                        // into the record's type.
                        imRecord.setType(cursor.getInt(columnIndex));
                        break;
                    }
                    case Time: {
                        // Times are stored as formatted strings; -1L is handed to
                        // TimeUtils.parseTime as the fallback value.
                        imRecord.time = TimeUtils.parseTime(string, -1L);
                        break;
                    }
                    case IsEdited: {
                        imRecord.isEdited = cursor.getInt(columnIndex) != 0;
                        break;
                    }
                    case LastEditTime: {
                        imRecord.lastEditTime = TimeUtils.parseTime(string, -1L);
                        break;
                    }
                    case LocalStatus: {
                        // The boolean chooses which status setStatus fills: true for the
                        // localstatus column here, false for the status column in the next case.
                        imRecord.setStatus(true, cursor.getInt(columnIndex));
                        break;
                    }
                    case Status: {
                        imRecord.setStatus(false, cursor.getInt(columnIndex));
                        break;
                    }
                    case ReadTime: {
                        imRecord.readTime = TimeUtils.parseTime(string, -1L);
                        break;
                    }
                    case IsStarred: {
                        imRecord.isStarred = cursor.getInt(columnIndex) != 0;
                        break;
                    }
                    case IsDeleted: {
                        imRecord.isDeleted = cursor.getInt(columnIndex) != 0;
                        break;
                    }
                    case Mark4Delete: {
                        imRecord.mark4Delete = cursor.getInt(columnIndex) != 0;
                        break;
                    }
                    case ReviewStatus: {
                        imRecord.setReviewStatus(cursor.getInt(columnIndex));
                        break;
                    }
                    case ReviewBy: {
                        imRecord.reviewBy = string;
                        break;
                    }
                    case TrackId: {
                        imRecord.trackId = string;
                        break;
                    }
                    case ExpireAt: {
                        imRecord.expireAt = TimeUtils.parseTime(string, -1L);
                        break;
                    }
                    case Ttl: {
                        imRecord.ttl = string;
                        break;
                    }
                    // Username, Extra1 and Extra2 reach this default and are not copied into the
                    // record.
                    default:
                        break;
                }
            }
            // With a search filter, hidden records are skipped and the message text must contain the filter
            if (!TextUtils.isEmpty(filter)) {
                // continue inside a do-while jumps to the while condition, so the hidden row is
                // dropped and the cursor still advances to the next row.
                if (imRecord.isHidden()) continue;
                if (imRecord.isCompressed) {
                    // Compressed bodies are decompressed before the text comparison so that the
                    // search runs on the message text. This only happens when a filter is given.
                    ContactModel.decompress(logTag + "=>getRows", true, imRecord);
                }
                if (!imRecord.message.toUpperCase().contains(filter)) continue;
            }
            arrayList.add(imRecord);
        } while (cursor.moveToNext());
        // The list may be empty rather than null when a filter rejected every row.
        return arrayList;
    }

    /**
     * Only limits the query to Text-type rows when a filter is present. The text match itself
     * happens later in readMessagesFiltered, because stored bodies are encoded and may be
     * compressed. The Text ordinal is written into the SQL, so reordering MOCA_IM_TYPE changes
     * which rows match.
     */
    private void appendTextTypeFilter(String filter, StringBuffer query) {
        if (!TextUtils.isEmpty(filter)) {
            query.append(" AND " + Column.Type.getColumnName() + "='" + MOCA_IM_TYPE.Text.ordinal() + "'");
        }
    }

    /**
     * Builds the question-mark list for an IN clause. For example, count 3 gives "?, ?, ?" and
     * count 0 gives an empty string, which is why every caller returns early on an empty id list.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            if (i != 0) {
                builder.append(", ");
            }
            builder.append("?");
        }
        return builder.toString();
    }

    /**
     * Puts the username first so the argument order matches statements of the form username=? AND
     * imid IN (...). For example, {"a","b"} becomes {username, "a", "b"}.
     */
    private String[] withUsername(String[] ids) {
        String[] args = new String[ids.length + 1];
        args[0] = username;
        System.arraycopy(ids, 0, args, 1, ids.length);
        return args;
    }

    /**
     * Only the first call has an effect; later calls with a different database leave the first
     * handle in place.
     */
    protected static synchronized void init(SQLiteDatabase database) {
        if (instance == null) {
            instance = new MessageDatabase(database);
        }
    }

    /**
     * Returns the current user's starred rows, fetched newest first by the time column and then
     * reordered by MessageSorter. The result is never null.
     */
    protected synchronized List<ContactModel.ImRecord> getStarredMessages(String key, int limit) {
        ArrayList<ContactModel.ImRecord> arrayList = new ArrayList<ContactModel.ImRecord>();
        StringBuffer stringBuffer = new StringBuffer("SELECT * FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?");
        stringBuffer.append(" AND ");
        stringBuffer.append(Column.IsStarred.getColumnName());
        stringBuffer.append("=1");
        stringBuffer.append(" ORDER BY time DESC");
        // A limit of zero or less adds no LIMIT clause, so every starred row is returned.
        if (limit > 0) {
            stringBuffer.append(" LIMIT ");
            stringBuffer.append(limit);
        }
        Cursor cursor = database.rawQuery(stringBuffer.toString(), new String[]{username});
        List<ContactModel.ImRecord> list = this.readMessagesFiltered(cursor, null);
        DatabaseHelper.closeCursor(cursor);
        // readMessagesFiltered returns null when there are no rows; checking here keeps the
        // method's result an empty list instead of null.
        if (list != null && list.size() != 0) {
            // Keeps the first limit entries, which are the newest given the ORDER BY. Because the
            // SQL already applies LIMIT, the list normally holds at most limit rows and the else
            // branch copies it whole.
            if (limit > 0 && list.size() > limit) {
                for (int i = 0; i < limit; ++i) {
                    arrayList.add(list.remove(0));
                }
            } else {
                arrayList.addAll(list);
            }
        }
        // The returned order is whatever MessageSorter applies with the true flag, not necessarily
        // the SQL order.
        MessageSorter.sortImRecords(arrayList, true);
        return arrayList;
    }

    /**
     * Pages through one conversation, newest first. Any conversationType containing "contact"
     * selects a direct chat keyed by rusername with no group id. Any containing "group" selects
     * rows by gid. Anything else returns null. conversationId is bound to the second placeholder
     * in both cases.
     */
    protected synchronized List<ContactModel.ImRecord> queryMessages(String key, int offset, int limit, String conversationType, String conversationId, String filter) {
        StringBuffer stringBuffer = new StringBuffer("SELECT * FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=? AND ");
        // Tested before "group", so a type string containing both words is treated as a direct
        // chat.
        if (conversationType.contains("contact")) {
            stringBuffer.append(Column.RUsername.getColumnName() + "=?");
            // insertMessage stores an empty gid for direct messages, but rows with NULL are
            // accepted too.
            stringBuffer.append(" AND (" + Column.GId.getColumnName() + " IS NULL OR " + Column.GId.getColumnName() + " = '')");
        } else if (conversationType.contains("group")) {
            stringBuffer.append(Column.GId.getColumnName() + "=?");
        } else {
            return null;
        }
        this.appendTextTypeFilter(filter, stringBuffer);
        stringBuffer.append(" ORDER BY time DESC");
        // OFFSET is only added together with LIMIT, because SQLite accepts OFFSET only as part of
        // a LIMIT clause; with limit 0 or less the offset is ignored. For example, offset 40 with
        // limit 20 returns the third page of twenty.
        if (limit > 0) {
            stringBuffer.append(" LIMIT ");
            stringBuffer.append(limit);
            if (offset > 0) {
                stringBuffer.append(" OFFSET ");
                stringBuffer.append(offset);
            }
        }
        Cursor cursor = database.rawQuery(stringBuffer.toString(), new String[]{username, conversationId});
        // The text filter runs after the SQL paging, so a page can contain fewer than limit rows
        // even when more matches exist further back.
        List<ContactModel.ImRecord> list = readMessagesFiltered(cursor, filter);
        DatabaseHelper.closeCursor(cursor);
        return list;
    }

    /**
     * Gathers recent messages for every conversation of the current user. It first loops over each
     * distinct rusername for direct chats, then over each distinct gid for groups, running one
     * query per conversation. With limit above zero, each conversation adds up to limit of its
     * newest rows. Otherwise only its single newest row is added. The combined list is sorted by
     * MessageSorter and is never null.
     */
    protected synchronized List<ContactModel.ImRecord> getLatestMessagesPerConversation(String key, int limit, String filter) {
        ArrayList<ContactModel.ImRecord> arrayList = new ArrayList<ContactModel.ImRecord>();
        StringBuffer stringBuffer = new StringBuffer("SELECT DISTINCT " + Column.RUsername.getColumnName() + " FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?");
        Cursor cursor = database.rawQuery(stringBuffer.toString(), new String[]{username});
        // The projection holds only rusername, so these records carry just that field and serve
        // only as conversation keys.
        List<ContactModel.ImRecord> list = readMessages(cursor);
        DatabaseHelper.closeCursor(cursor);
        if (list != null && list.size() != 0) {
            for (ContactModel.ImRecord imRecord : list) {
                // Rows with an empty or null peer name are skipped, so no per-peer query is run
                // with an empty key.
                if (TextUtils.isEmpty(imRecord.rUsername)) continue;
                StringBuffer stringBuffer2 = new StringBuffer("SELECT * FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?");
                stringBuffer2.append(" AND " + Column.RUsername.getColumnName() + "=?");
                // Restricts this pass to direct messages; rows of a group that share this
                // rusername are picked up by the gid pass below.
                stringBuffer2.append(" AND (" + Column.GId.getColumnName() + " IS NULL OR " + Column.GId.getColumnName() + " = '')");
                this.appendTextTypeFilter(filter, stringBuffer2);
                stringBuffer2.append(" ORDER BY time DESC");
                if (limit > 0) {
                    stringBuffer2.append(" LIMIT " + limit);
                }
                Cursor cursor2 = database.rawQuery(stringBuffer2.toString(), new String[]{username, imRecord.rUsername});
                // With a filter, rows that fail the text search are dropped after the SQL LIMIT,
                // so a peer may add fewer than limit rows or none.
                List<ContactModel.ImRecord> list2 = this.readMessagesFiltered(cursor2, filter);
                DatabaseHelper.closeCursor(cursor2);
                // A peer with no matching rows adds nothing.
                if (list2 == null || list2.size() == 0) continue;
                if (limit > 0) {
                    if (list2.size() <= limit) {
                        arrayList.addAll(list2);
                        continue;
                    }
                    // Takes the first limit rows of the descending query, which are the newest.
                    for (int i = 0; i < limit; ++i) {
                        arrayList.add(list2.remove(0));
                    }
                    continue;
                }
                // With no limit the query returned every row newest first, and only the first of
                // them is kept.
                ContactModel.ImRecord imRecord2 = list2.remove(0);
                arrayList.add(imRecord2);
            }
        }
        // Second pass, over groups. The projection holds only gid, and the empty gid stored for
        // direct messages is skipped by the check inside the loop.
        StringBuffer stringBuffer4 = new StringBuffer("SELECT DISTINCT " + Column.GId.getColumnName() + " FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?");
        Cursor cursor3 = database.rawQuery(stringBuffer4.toString(), new String[]{username});
        List<ContactModel.ImRecord> list3 = readMessages(cursor3);
        DatabaseHelper.closeCursor(cursor3);
        if (list3 != null && list3.size() != 0) {
            for (ContactModel.ImRecord imRecord : list3) {
                if (TextUtils.isEmpty(imRecord.gid)) continue;
                StringBuffer stringBuffer3 = new StringBuffer("SELECT * FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?");
                stringBuffer3.append(" AND " + Column.GId.getColumnName() + "=?");
                this.appendTextTypeFilter(filter, stringBuffer3);
                stringBuffer3.append(" ORDER BY time DESC");
                if (limit > 0) {
                    stringBuffer3.append(" LIMIT " + limit);
                }
                Cursor cursor2 = database.rawQuery(stringBuffer3.toString(), new String[]{username, imRecord.gid});
                List<ContactModel.ImRecord> list4 = this.readMessagesFiltered(cursor2, filter);
                DatabaseHelper.closeCursor(cursor2);
                // A group with no matching rows adds nothing.
                if (list4 == null || list4.size() == 0) continue;
                if (limit > 0) {
                    if (list4.size() <= limit) {
                        arrayList.addAll(list4);
                        continue;
                    }
                    for (int i = 0; i < limit; ++i) {
                        arrayList.add(list4.remove(0));
                    }
                    continue;
                }
                // With no limit only the newest row of this group is kept, mirroring the
                // direct-chat pass.
                ContactModel.ImRecord imRecord3 = list4.remove(0);
                arrayList.add(imRecord3);
            }
        }
        MessageSorter.sortImRecords(arrayList, true);
        return arrayList;
    }

    /**
     * Selects the current user's rows by the status column: only Queued when includeSending is
     * false, or Queued, Sending and UiFailed when it is true. Returns null when nothing matches.
     */
    protected synchronized List<ContactModel.ImRecord> getQueuedMessages(boolean includeSending) {
        List<ContactModel.ImRecord> list;
        String query = "SELECT * FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?";
        if (includeSending) {
            // The ordinals are written into the SQL text, so reordering MOCA_DIRECTION_STATUS
            // changes which stored rows match.
            query = query + " AND (" + Column.Status.getColumnName() + " = '" + MOCA_DIRECTION_STATUS.Queued.ordinal() + "'";
            query = query + " OR " + Column.Status.getColumnName() + " = '" + MOCA_DIRECTION_STATUS.Sending.ordinal() + "'";
            query = query + " OR " + Column.Status.getColumnName() + " = '" + MOCA_DIRECTION_STATUS.UiFailed.ordinal() + "'";
            query = query + ")";
        } else {
            query = query + " AND " + Column.Status.getColumnName() + " = '" + MOCA_DIRECTION_STATUS.Queued.ordinal() + "'";
        }
        Cursor cursor = database.rawQuery(query, new String[]{username});
        list = readMessages(cursor);
        DatabaseHelper.closeCursor(cursor);
        return list;
    }

    /**
     * Alias of getQueuedMessages; it is not synchronized itself, but the method it calls is.
     */
    protected List<ContactModel.ImRecord> getPendingMessages(boolean includeSending) { return getQueuedMessages(includeSending); }

    /**
     * Lists the imids of received messages in one conversation whose localstatus is still
     * Received. With nonText true it returns every type except Text, otherwise only Text. isGroup
     * chooses matching by gid, or by rusername with an empty gid, and conversationId fills that
     * placeholder. The result is an empty list, never null, when nothing matches.
     */
    public synchronized List<String> getUnreadImIds(boolean isGroup, boolean nonText, String conversationId) {
        StringBuffer stringBuffer = new StringBuffer("SELECT imid FROM " + tableName);
        stringBuffer.append(" WHERE " + Column.Username.getColumnName() + "=? AND ");
        stringBuffer.append(Column.IsReceived.getColumnName() + "='1' AND ");
        stringBuffer.append(Column.LocalStatus.getColumnName() + "='" + MOCA_DIRECTION_STATUS.Received.ordinal() + "' AND ");
        if (nonText) {
            stringBuffer.append(Column.Type.getColumnName() + "<>'" + MOCA_IM_TYPE.Text.ordinal() + "' AND ");
        } else {
            stringBuffer.append(Column.Type.getColumnName() + "='" + MOCA_IM_TYPE.Text.ordinal() + "' AND ");
        }
        if (isGroup) {
            stringBuffer.append(Column.GId.getColumnName() + "=?");
        } else {
            stringBuffer.append(Column.RUsername.getColumnName() + "=? AND ");
            stringBuffer.append("(" + Column.GId.getColumnName() + " IS NULL OR " + Column.GId.getColumnName() + " = '')");
        }
        Cursor cursor = database.rawQuery(stringBuffer.toString(), new String[]{username, conversationId});
        ArrayList<String> arrayList = new ArrayList<String>();
        if (cursor != null) {
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                do {
                    // Index 0 is the only selected column, imid.
                    String imId = cursor.getString(0);
                    arrayList.add(imId);
                } while (cursor.moveToNext());
            }
            DatabaseHelper.closeCursor(cursor);
        }
        return arrayList;
    }

    /**
     * Fetches the current user's rows whose imid is in the array. It returns null for a null or
     * empty array and also when nothing matches. A duplicated id still returns its row once,
     * because IN only tests membership.
     */
    protected synchronized List<ContactModel.ImRecord> getMessagesByImIds(String[] imIds) {
        if (imIds == null || imIds.length == 0) {
            return null;
        }
        System.currentTimeMillis();
        StringBuffer stringBuffer = new StringBuffer("SELECT * FROM " + tableName).append(" WHERE " + Column.Username.getColumnName() + "=? AND ").append(Column.ImId.getColumnName() + " IN (" + placeholders(imIds.length) + ")");
        // withUsername puts the username ahead of the ids, matching the username=? placeholder
        // that comes before the IN list.
        Cursor cursor = database.rawQuery(stringBuffer.toString(), withUsername(imIds));
        List<ContactModel.ImRecord> list = this.readMessages(cursor);
        DatabaseHelper.closeCursor(cursor);
        return list;
    }

    /**
     * Updates one message of the current user. The ContentValues keys must be Column constant
     * names such as "IsStarred", not the lowercase column names, because each key goes through
     * Column.valueOf, and an unknown key throws IllegalArgumentException. Flags, integers and
     * times are written into the SQL text, and every other value is bound as an argument.
     */
    protected synchronized void updateMessage(ContentValues contentValues, String imId) {
        // With nothing to set, the statement would have an empty SET list, so the method returns
        // early.
        if (contentValues == null || contentValues.size() == 0) {
            return;
        }
        Set<String> keys = contentValues.keySet();
        ArrayList<Object> bindArgs = new ArrayList<Object>();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("UPDATE " + tableName + " SET ");
        for (String key : keys) {
            Column column = Column.valueOf(key);
            switch (column) {
                case IsReceived: 
                case IsEdited: 
                case IsStarred: 
                case IsDeleted: 
                case Mark4Delete: 
                case IsCompressed: {
                    stringBuffer.append(column.getColumnName());
                    // Written as 1 or 0, the encoding readMessagesFiltered reads back with != 0.
                    stringBuffer.append("=" + (contentValues.getAsBoolean(key).booleanValue() ? 1 : 0));
                    break;
                }
                case LocalStatus: 
                case Status: 
                case ReviewStatus: {
                    stringBuffer.append(column.getColumnName());
                    // The Integer is concatenated unquoted; it must be the ordinal that setStatus
                    // or setReviewStatus decodes on read.
                    stringBuffer.append("=" + contentValues.getAsInteger(key));
                    break;
                }
                case Time: 
                case ReadTime: 
                case LastEditTime: 
                case ExpireAt: {
                    stringBuffer.append(column.getColumnName());
                    // The long is formatted into the same string form insertMessage stores, so
                    // parseTime can read it back.
                    stringBuffer.append("='" + TimeUtils.formatTime(contentValues.getAsLong(key).longValue()) + "'");
                    break;
                }
                default: {
                    String value = contentValues.getAsString(key);
                    // Only the Message column is encoded, mirroring insertMessage and the decode
                    // on read.
                    if (Column.isEscaped(column)) {
                        value = TimeUtils.encodeValue(value);
                    }
                    stringBuffer.append(column.getColumnName());
                    stringBuffer.append("=?");
                    // Bound values are collected in the order of their placeholders in the SET
                    // list; username and imId are appended last for the WHERE clause.
                    bindArgs.add(value);
                    break;
                }
            }
            // Every assignment is followed by a separator, and the final one is removed after the
            // loop.
            stringBuffer.append(", ");
        }
        // Drop the trailing ", "
        if (stringBuffer.length() >= 2) {
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        }
        stringBuffer.append(" WHERE " + Column.Username.getColumnName() + "=? AND " + Column.ImId.getColumnName() + "=?");
        bindArgs.add(username);
        bindArgs.add(imId);
        // execSQL reports no row count, so an imId with no matching row goes unnoticed.
        database.execSQL(stringBuffer.toString(), bindArgs.toArray());
    }

    /**
     * Alias of updateMessage.
     */
    protected void update(ContentValues contentValues, String imId) { updateMessage(contentValues, imId); }

    /**
     * Removes the row outright, unlike setDeleteFlag and markDeleted, which keep the row and only
     * flag it.
     */
    protected synchronized void deleteMessage(String imId) {
        String query = "DELETE FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=? AND " + Column.ImId.getColumnName() + "=?";
        database.execSQL(query, new Object[]{username, imId});
    }

    /**
     * The review status ordinal is concatenated, while reviewBy is bound. The arguments reviewBy,
     * username and imId follow the order of the three placeholders.
     */
    protected synchronized void updateReviewStatus(String imId, MocaSettings.ReviewStatus reviewStatus, String reviewBy) {
        StringBuffer stringBuffer = new StringBuffer().append("UPDATE " + tableName + " SET " + Column.ReviewStatus.getColumnName() + "=" + reviewStatus.ordinal()).append(", " + Column.ReviewBy.getColumnName() + "=?").append(" WHERE " + Column.Username.getColumnName() + "=? AND " + Column.ImId.getColumnName() + "=?");
        database.execSQL(stringBuffer.toString(), new Object[]{reviewBy, username, imId});
    }

    /**
     * Soft-deletes several messages at once: it sets isdeleted to 1 and blanks the message text
     * but keeps the rows. imIds must be non-null, and an empty list returns without touching the
     * database.
     */
    public synchronized void markDeleted(String key, List<String> imIds) {
        if (imIds.size() == 0) {
            return;
        }
        StringBuffer stringBuffer = new StringBuffer().append("UPDATE " + tableName + " SET " + Column.IsDeleted.getColumnName() + "=1").append(", " + Column.Message.getColumnName() + "=''").append(" WHERE " + Column.Username.getColumnName() + "=? AND ").append(Column.ImId.getColumnName() + " IN (" + placeholders(imIds.size()) + ")");
        database.execSQL(stringBuffer.toString(), withUsername(imIds.toArray(new String[0])));
    }

    /**
     * The flag is concatenated as 1 or 0; only the current user's row with this imid changes.
     */
    protected synchronized void setStarred(String imId, boolean starred) {
        StringBuffer stringBuffer = new StringBuffer().append("UPDATE " + tableName + " SET " + Column.IsStarred.getColumnName() + "=" + (starred ? 1 : 0)).append(" WHERE " + Column.Username.getColumnName() + "=? AND " + Column.ImId.getColumnName() + "=?");
        database.execSQL(stringBuffer.toString(), new Object[]{username, imId});
    }

    /**
     * Alias of setStarred.
     */
    protected void setFavourite(String imId, boolean starred) { setStarred(imId, starred); }

    /**
     * Hard-deletes rows whose imid is in the list. The WHERE clause has no username placeholder,
     * so only the ids are bound. An empty list returns early.
     */
    public synchronized void deleteMessages(List<String> imIds) {
        if (imIds.size() == 0) {
            return;
        }
        // %s receives the question-mark list built by placeholders.
        String query = String.format("DELETE FROM " + tableName + " WHERE " + Column.ImId.getColumnName() + " IN (%s);", placeholders(imIds.size()));
        database.execSQL(query, imIds.toArray());
    }

    /**
     * Switches the instance to newUsername and then runs TableSchema.imTableSql. With dropTable
     * true the whole table, with every user's rows, is dropped first.
     */
    protected synchronized void resetForUser(boolean dropTable, String newUsername) {
        if (dropTable) {
            database.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
        username = newUsername;
        String createSql = TableSchema.imTableSql;
        database.execSQL(createSql);
    }

    /**
     * Marks the current user's listed messages as Read. With local true, localstatus changes, and
     * status changes too unless the session's skipStatusOnRead is set. With local false, both
     * statuses change and readtime is stamped with the current time. Null or empty input returns
     * early.
     */
    public synchronized void markRead(boolean local, String[] imIds) {
        if (imIds == null || imIds.length == 0) {
            return;
        }
        StringBuffer stringBuffer = new StringBuffer().append("UPDATE " + tableName + " SET ");
        if (local) {
            stringBuffer.append(Column.LocalStatus.getColumnName() + "=" + MOCA_DIRECTION_STATUS.Read.ordinal());
            if (!MocaImpl.session.skipStatusOnRead) {
                stringBuffer.append(", " + Column.Status.getColumnName() + "=" + MOCA_DIRECTION_STATUS.Read.ordinal());
            }
        } else {
            stringBuffer.append(Column.LocalStatus.getColumnName() + "=" + MOCA_DIRECTION_STATUS.Read.ordinal());
            stringBuffer.append(", " + Column.Status.getColumnName() + "=" + MOCA_DIRECTION_STATUS.Read.ordinal());
            // readtime gets the same formatted string form as the other time columns.
            stringBuffer.append(", " + Column.ReadTime.getColumnName() + "='" + TimeUtils.formatTime(System.currentTimeMillis()) + "'");
        }
        stringBuffer.append(" WHERE " + Column.Username.getColumnName() + "=? AND ");
        stringBuffer.append(Column.ImId.getColumnName() + " IN (" + placeholders(imIds.length) + ")");
        database.execSQL(stringBuffer.toString(), withUsername(imIds));
    }

    /**
     * Inserts one record for the current user and returns true only when a row was added. Without
     * force, an imid this user already has makes it return false. With force the insert is tried
     * anyway. Any exception, including one thrown by insertOrThrow, is caught and returned as
     * false.
     */
    protected synchronized boolean insertMessage(boolean force, ContactModel.ImRecord imRecord) {
        boolean inserted = false;
        try {
            ContentValues contentValues;
            if (force || !this.exists(imRecord.imId)) {
                // Null rusername, gid and ttl are replaced on the caller's record itself. The
                // empty strings are what the IS NULL OR = '' checks elsewhere treat as no group
                // and no ttl.
                if (imRecord.rUsername == null) {
                    imRecord.rUsername = "";
                }
                if (imRecord.gid == null) {
                    imRecord.gid = "";
                }
                if (imRecord.ttl == null) {
                    imRecord.ttl = "";
                }
                contentValues = new ContentValues();
                contentValues.put(Column.ImId.getColumnName(), imRecord.imId);
                contentValues.put(Column.Username.getColumnName(), username);
                contentValues.put(Column.GId.getColumnName(), imRecord.gid);
                contentValues.put(Column.IsReceived.getColumnName(), imRecord.isReceived ? 1 : 0);
                contentValues.put(Column.RUsername.getColumnName(), imRecord.rUsername);
                contentValues.put(Column.IsCompressed.getColumnName(), imRecord.isCompressed);
                contentValues.put(Column.Message.getColumnName(), TimeUtils.encodeValue(imRecord.message));
                contentValues.put(Column.Type.getColumnName(), imRecord.type.ordinal());
                contentValues.put(Column.Time.getColumnName(), TimeUtils.formatTime(imRecord.time));
                contentValues.put(Column.IsEdited.getColumnName(), imRecord.isEdited ? 1 : 0);
                // A lastEditTime of zero or less is stored as an empty string rather than a
                // formatted time.
                contentValues.put(Column.LastEditTime.getColumnName(), imRecord.lastEditTime > 0 ? TimeUtils.formatTime(imRecord.lastEditTime) : "");
                contentValues.put(Column.LocalStatus.getColumnName(), imRecord.localStatus.ordinal());
                contentValues.put(Column.Status.getColumnName(), imRecord.status.ordinal());
                contentValues.put(Column.ReadTime.getColumnName(), TimeUtils.formatTime(imRecord.readTime));
                contentValues.put(Column.IsStarred.getColumnName(), imRecord.isStarred ? 1 : 0);
                // New rows always start with isdeleted 0, whatever the record holds.
                contentValues.put(Column.IsDeleted.getColumnName(), 0);
                contentValues.put(Column.Mark4Delete.getColumnName(), imRecord.mark4Delete ? 1 : 0);
                contentValues.put(Column.ReviewStatus.getColumnName(), imRecord.reviewStatus.ordinal());
                contentValues.put(Column.ReviewBy.getColumnName(), imRecord.reviewBy);
                contentValues.put(Column.TrackId.getColumnName(), imRecord.trackId);
                contentValues.put(Column.Ttl.getColumnName(), imRecord.ttl);
                contentValues.put(Column.ExpireAt.getColumnName(), TimeUtils.formatTimeOrDefault(imRecord.expireAt, ""));
                // The empty string is the null-column-hack argument. insertOrThrow throws on
                // failure, which the catch below turns into false; a returned -1 also counts as
                // not inserted.
                boolean insertedRow = database.insertOrThrow(tableName, "", contentValues) != -1;
                inserted = insertedRow;
                return inserted;
            }
            return false;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Counts received messages in one conversation whose localstatus is still Received. isGroup
     * picks matching by gid or by rusername as in getUnreadImIds, without the type split. Returns
     * 0 for a null cursor.
     */
    public synchronized int countUnread(boolean isGroup, String conversationId) {
        StringBuffer stringBuffer = new StringBuffer("SELECT COUNT(imid) FROM " + tableName);
        stringBuffer.append(" WHERE " + Column.Username.getColumnName() + "=? AND ");
        stringBuffer.append(Column.IsReceived.getColumnName() + "='1' AND ");
        stringBuffer.append(Column.LocalStatus.getColumnName() + "='" + MOCA_DIRECTION_STATUS.Received.ordinal() + "' AND ");
        if (isGroup) {
            stringBuffer.append(Column.GId.getColumnName() + "=?");
        } else {
            stringBuffer.append(Column.RUsername.getColumnName() + "=? AND ");
            stringBuffer.append("(" + Column.GId.getColumnName() + " IS NULL OR " + Column.GId.getColumnName() + " = '')");
        }
        Cursor cursor = database.rawQuery(stringBuffer.toString(), new String[]{username, conversationId});
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // COUNT yields a single row, whose first column holds the total.
                count = cursor.getInt(0);
            }
            DatabaseHelper.closeCursor(cursor);
        }
        return count;
    }

    /**
     * Selects received rows whose localstatus is Read while status is still Received.
     * markRead(true, ...) with skipStatusOnRead set leaves rows in exactly this state. Returns
     * null when there are none.
     */
    public synchronized List<ContactModel.ImRecord> getUnreadReceived() {
        StringBuffer stringBuffer = new StringBuffer("SELECT * FROM " + tableName);
        stringBuffer.append(" WHERE " + Column.Username.getColumnName() + "=? AND ");
        stringBuffer.append(Column.IsReceived.getColumnName() + "='1' AND ");
        stringBuffer.append(Column.LocalStatus.getColumnName() + "='" + MOCA_DIRECTION_STATUS.Read.ordinal() + "' AND ");
        stringBuffer.append(Column.Status.getColumnName() + "='" + MOCA_DIRECTION_STATUS.Received.ordinal() + "'");
        Cursor cursor = database.rawQuery(stringBuffer.toString(), new String[]{username});
        List<ContactModel.ImRecord> list = readMessages(cursor);
        DatabaseHelper.closeCursor(cursor);
        return list;
    }

    /**
     * Alias of getUnreadReceived.
     */
    public List<ContactModel.ImRecord> getUnacknowledgedMessages() { return getUnreadReceived(); }

    /**
     * Hard-deletes every row of one group for the current user.
     */
    protected synchronized void deleteByGroup(String gid) {
        String query = "DELETE FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=? AND " + Column.GId.getColumnName() + "=?";
        database.execSQL(query, new Object[]{username, gid});
    }

    /**
     * Soft-deletes one message: markOnly true sets mark4delete, false sets isdeleted. Both paths
     * blank the message text and set localstatus to Read, so the row no longer matches the
     * localstatus = Received test in countUnread and getUnreadImIds.
     */
    protected synchronized void setDeleteFlag(String imId, boolean markOnly) {
        StringBuffer stringBuffer = new StringBuffer("UPDATE " + tableName + " SET ");
        stringBuffer.append(markOnly ? Column.Mark4Delete.getColumnName() : Column.IsDeleted.getColumnName());
        stringBuffer.append("=1, message='', " + Column.LocalStatus.getColumnName() + "=" + MOCA_DIRECTION_STATUS.Read.ordinal());
        stringBuffer.append(" WHERE " + Column.Username.getColumnName() + "=? AND " + Column.ImId.getColumnName() + "=?");
        database.execSQL(stringBuffer.toString(), new Object[]{username, imId});
    }

    /**
     * Returns all of the current user's rows in ascending time order, or null when there are none.
     */
    protected synchronized List<ContactModel.ImRecord> getAllMessages() {
        System.currentTimeMillis();
        String query = "SELECT * FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?";
        query = query + " ORDER BY " + Column.Time.getColumnName();
        Cursor cursor = database.rawQuery(query, new String[]{username});
        List<ContactModel.ImRecord> list = readMessages(cursor);
        DatabaseHelper.closeCursor(cursor);
        return list;
    }

    /**
     * Uses the given user rather than the username field, so it can clear rows of an account other
     * than the current one.
     */
    protected synchronized void deleteAllForUser(String user) {
        String query = "DELETE FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?";
        database.execSQL(query, new Object[]{user});
    }

    /**
     * Returns rows that have both a ttl and an expireat. NULL and empty strings are both excluded
     * because insertMessage can store empty strings for these columns. Returns null when none
     * match.
     */
    protected synchronized List<ContactModel.ImRecord> getExpiringMessages() {
        List<ContactModel.ImRecord> list;
        String query = "SELECT * FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?";
        query += " AND " + Column.Ttl.getColumnName() + " IS NOT NULL AND " + Column.Ttl.getColumnName() + " != ''";
        query += " AND " + Column.ExpireAt.getColumnName() + " IS NOT NULL AND " + Column.ExpireAt.getColumnName() + " != ''";
        Cursor cursor = database.rawQuery(query, new String[]{username});
        list = readMessages(cursor);
        DatabaseHelper.closeCursor(cursor);
        return list;
    }

    /**
     * Lightweight listing that selects imid, type, isreceived and localstatus and copies imid and
     * type into each record. "p2p" keeps rows with an empty or NULL gid, "group" keeps rows with a
     * gid, and null or any other value keeps all rows. Returns an empty list, not null, when
     * nothing matches.
     */
    protected synchronized List<ContactModel.ImRecord> getConversationSummaries(String conversationType) {
        String query = "SELECT " + Column.ImId.getColumnName() + ", " + Column.Type.getColumnName();
        query += ", " + Column.IsReceived.getColumnName() + ", " + Column.LocalStatus.getColumnName();
        query = query + " FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?";
        if (conversationType != null) {
            if (conversationType.equals("p2p")) {
                query = query + " AND (" + Column.GId.getColumnName() + " IS NULL OR " + Column.GId.getColumnName() + " = '')";
            }
            if (conversationType.equals("group")) {
                query = query + " AND (" + Column.GId.getColumnName() + " IS NOT NULL AND " + Column.GId.getColumnName() + " != '')";
            }
        }
        Cursor cursor = database.rawQuery(query, new String[]{username});
        ArrayList<ContactModel.ImRecord> arrayList = new ArrayList<ContactModel.ImRecord>();
        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                ContactModel.ImRecord imRecord = new ContactModel.ImRecord();
                imRecord.imId = cursor.getString(0);
                imRecord.setType(cursor.getInt(1));
                arrayList.add(imRecord);
            } while (cursor.moveToNext());
        }
        DatabaseHelper.closeCursor(cursor);
        return arrayList;
    }

    /**
     * Opens a transaction on the shared handle. SQLite transactions on Android are bound to the
     * calling thread, so the matching endTransaction must run on the same thread.
     */
    protected synchronized void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * True only if the current user has a row with this imid; an empty or null id returns false
     * without a query. LIMIT 1 is enough because only presence matters.
     */
    protected synchronized boolean exists(String imId) {
        if (TextUtils.isEmpty(imId)) {
            return false;
        }
        String query = "SELECT imid FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?";
        query += " AND " + Column.ImId.getColumnName() + "=? LIMIT 1";
        Cursor cursor = database.rawQuery(query, new String[]{username, imId});
        boolean found = false;
        if (cursor != null) {
            boolean hasRows = cursor.getCount() != 0;
            found = hasRows;
            DatabaseHelper.closeCursor(cursor);
        }
        return found;
    }

    /**
     * Returns the first row read for this imid, or null for an empty id or when no row matches.
     */
    protected synchronized ContactModel.ImRecord getMessage(String imId) {
        if (TextUtils.isEmpty(imId)) {
            return null;
        }
        String query = "SELECT * FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?";
        query += " AND " + Column.ImId.getColumnName() + "=?";
        Cursor cursor = database.rawQuery(query, new String[]{username, imId});
        List<ContactModel.ImRecord> list = this.readMessages(cursor);
        DatabaseHelper.closeCursor(cursor);
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Always marks the transaction successful before ending it, so every batch opened by
     * beginTransaction commits. This class has no rollback path.
     */
    protected synchronized void endTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Returns direct messages with one peer in no guaranteed order, or null for an empty peer name
     * or when there are no rows.
     */
    protected synchronized List<ContactModel.ImRecord> getP2pMessages(String rUsername) {
        if (TextUtils.isEmpty(rUsername)) {
            return null;
        }
        String query = "SELECT * FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?";
        query += " AND " + Column.RUsername.getColumnName() + "=?";
        query = query + " AND (" + Column.GId.getColumnName() + " IS NULL OR " + Column.GId.getColumnName() + " = '')";
        Cursor cursor = database.rawQuery(query, new String[]{username, rUsername});
        List<ContactModel.ImRecord> list = this.readMessages(cursor);
        DatabaseHelper.closeCursor(cursor);
        return list;
    }

    /**
     * Returns all of the current user's rows in one group in no guaranteed order, or null when
     * there are none.
     */
    protected synchronized List<ContactModel.ImRecord> getGroupMessages(String gid) {
        String query = "SELECT * FROM " + tableName + " WHERE " + Column.Username.getColumnName() + "=?";
        query = query + " AND " + Column.GId.getColumnName() + "=?";
        Cursor cursor = database.rawQuery(query, new String[]{username, gid});
        List<ContactModel.ImRecord> list = this.readMessages(cursor);
        DatabaseHelper.closeCursor(cursor);
        return list;
    }

    static {
        // The static initializer runs once when the class loads, so tableName is fixed before init
        // can create the instance.
        logTag = "h";
        tableName = TableSchema.imAux;
    }

    /**
     * Maps each constant to its lowercase column name. The constant names matter as well:
     * updateMessage resolves ContentValues keys with valueOf, so renaming a constant changes the
     * keys callers must pass.
     */
    protected static enum Column {
        ImId("imid"),
        Username("username"),
        GId("gid"),
        IsReceived("isreceived"),
        RUsername("rusername"),
        IsCompressed("iscompressed"),
        Message("message"),
        Type("type"),
        Time("time"),
        IsEdited("isedited"),
        LastEditTime("lastedittime"),
        LocalStatus("localstatus"),
        Status("status"),
        ReadTime("readtime"),
        IsStarred("isstarred"),
        IsDeleted("isdeleted"),
        Mark4Delete("mark4delete"),
        ReviewStatus("reviewstatus"),
        ReviewBy("reviewby"),
        TrackId("trackid"),
        Ttl("ttl"),
        ExpireAt("expireat"),
        Extra1("extra1"),
        Extra2("extra2");

        private final String columnName;

        private Column(String columnName) {
            this.columnName = columnName;
        }

        /**
         * Private, yet usable throughout MessageDatabase, because Java gives nested members access
         * to each other within one top-level class.
         */
        private String getColumnName() {
            return columnName;
        }

        /**
         * True only for Message, the one column updateMessage passes through
         * TimeUtils.encodeValue.
         */
        private static boolean isEscaped(Column column) {
            return column == Message;
        }
    }

}
