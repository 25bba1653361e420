/*
 * Stores the contacts of the signed-in account in one table of a SQLCipher database and reads them
 * back as ContactModel.ContactRecord objects. initialize makes a single instance that getInstance
 * shares, and every owner-scoped query filters on currentUsername, which resetTable sets. Text
 * columns flagged by Column.isEncoded go through TimeUtils.encodeValue on writes and decodeValue
 * in readContacts, and flags are read back as integers where nonzero means true. Most methods are
 * synchronized on the instance, so nested calls such as saveContact into getContact and
 * updateContact reenter the same lock.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class ContactTable {
    private static final String TABLE_NAME = TableSchema.addressBookAux;
    static final String TAG = "b";
    /**
     * Null until initialize runs, so getInstance returns null before that.
     */
    private static ContactTable instance;
    private final boolean initialized;
    //init this value in all constructors;
    private String currentUsername;
    private SQLiteDatabase database;

    /**
     * Starts with an empty owner, so queries before resetTable match only rows whose username is
     * empty.
     */
    private ContactTable(SQLiteDatabase database) {
        currentUsername = "";
        initialized = true;
        this.database = database;
    }


    static ContactTable getInstance() {
        return instance;
    }

    /**
     * Turns each cursor row into a record by trying each Column and skipping those the cursor
     * lacks, so a narrow SELECT fills only its own columns. It returns null, not an empty list,
     * for a null or empty cursor, and callers check for that. Columns without a case, such as
     * Username, Mobile, Extra1 and Extra2, are read and dropped. The cursor is left open for the
     * caller to close.
     */
    private synchronized List<ContactModel.ContactRecord> readContacts(Cursor cursor) {
        if (null != cursor && cursor.getCount() != 0) {

            if (cursor.moveToFirst()) {
                ContactModel.ContactRecord contact;
                List<ContactModel.ContactRecord> contacts = new ArrayList<>();
                do {
                    String rData;
                    int iData;

                    String dat;
                    contact = new ContactModel.ContactRecord();

                    for (Column column : Column.values()) {
                        dat = null;
                        int index = cursor.getColumnIndex(column.getColumnName());
                        if (-1 == index) continue;

                        // Every column is read as a string first and encoded text columns are
                        // decoded. The flag and State cases below read the integer afresh and
                        // ignore that string.
                        rData = cursor.getString(index);

                        if (Column.isEncoded(column))
                            dat = TimeUtils.decodeValue(rData);
                        else dat = rData;

                        switch (column) {
                            case RName:
                                contact.displayName = dat;
                                break;
                            case Type:
                                contact.type = dat;
                                break;
                            case Presence:
                                contact.presence = dat;
                                break;
                            case StatusMsg:
                                contact.statusMsg = dat;
                                break;
                            case Email:
                                contact.email = dat;
                                break;
                            case Picture:
                                contact.picture = dat;
                                break;
                            case DownloadPath:
                                contact.downloadPath = dat;
                                break;
                            case Disabled:
                                iData = cursor.getInt(index);
                                // Any nonzero stored value counts as true, here and in the flag
                                // cases below.
                                contact.disabled = (iData == 0) ? false : true;
                                break;
                            case Blocked:
                                iData = cursor.getInt(index);
                                contact.blocked = (iData == 0) ? false : true;
                                break;
                            case Deleted:
                                iData = cursor.getInt(index);
                                contact.deleted = (iData == 0) ? false : true;
                                break;
                            case IAB:
                                iData = cursor.getInt(index);
                                contact.iab = (iData == 0) ? false : true;
                                break;
                            case IsServerContact:
                                iData = cursor.getInt(index);
                                contact.isServerContact = (iData == 0) ? false : true;
                                break;
                            case IsMuted:
                                iData = cursor.getInt(index);
                                contact.isMuted = (iData == 0) ? false : true;
                                break;
                            case State:
                                iData = cursor.getInt(index);
                                contact.setState(iData);
                                break;
                            case Lastseen:
                                contact.lastSeen = TimeUtils.parseTime(dat, -1);
                                break;
                            case RUsername:
                                contact.rUsername = dat;
                                break;
                            case DID:
                                contact.did = dat;
                                break;
                            case Extn:
                                contact.extn = dat;
                                break;
                            default:
                        }
                    }
                    contacts.add(contact);
                } while (cursor.moveToNext());

                return contacts;
            }
        }
        return null;
    }

    /**
     * Only the first call creates the instance; later calls keep the first database and ignore
     * their argument.
     */
    static synchronized void initialize(SQLiteDatabase database) {
        if (null == instance) {
            instance = new ContactTable(database);
        }
    }

    /**
     * The blocked flag is inlined as 1 or 0, while the owner is bound as a parameter. Returns null
     * when no rows match.
     */
    protected synchronized List<ContactModel.ContactRecord> queryContacts(boolean isBlocked) {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + Column.Username.getColumnName() + "=? AND " + Column.Blocked.getColumnName() + "=" + (isBlocked ? 1 : 0);
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(currentUsername)});
        List<ContactModel.ContactRecord> contactRecords = readContacts(cursor);
        DatabaseHelper.closeCursor(cursor);
        return contactRecords;
    }

    /**
     * The owner is set for later calls even when shouldClear is false. When it is true, the table
     * is dropped first and the schema SQL is then run.
     */
    protected synchronized void resetTable(boolean shouldClear, String username) {
        if (shouldClear)
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        currentUsername = username;
        database.execSQL(TableSchema.addressBookTableSql);

    }

    /**
     * Keys of record must be Column constant names such as DownloadPath, not SQL column names,
     * since Column.valueOf throws IllegalArgumentException on anything else. Flag columns are
     * written as literal 1 or 0, State as its integer, Lastseen as a quoted formatted time, and
     * the rest as bound parameters, encoded where isEncoded says. For example, {Blocked=true,
     * RName=x} becomes SET blocked=1, rdisplayname=? WHERE username=? AND rusername=? with args
     * [encoded x, owner, rusername], in key-set order. Returns true once the statement runs, even
     * if no row matched.
     */
    protected synchronized boolean updateContact(ContentValues record, String rusername) {
        if (record == null || record.size() == 0)
            return false;
        if (TextUtils.isEmpty(rusername))
            return false;

        Set<String> keys = record.keySet();
        Column column;
        StringBuffer sb = new StringBuffer();
        List<Object> args = new ArrayList<>();
        sb.append("UPDATE " + TABLE_NAME + " SET ");

        boolean value;
        String sValue;

        for (String key : keys) {
            column = Column.valueOf(key);
            sValue = null;

            switch (column) {
                case Disabled:
                case Blocked:
                case Deleted:
                case IAB:
                case IsServerContact:
                case IsMuted:
                    // A flag key with a null value throws here on unboxing.
                    value = record.getAsBoolean(key);
                    sb.append(column.getColumnName());
                    sb.append("=" + (value ? 1 : 0));
                    break;
                case State:
                    sb.append(column.getColumnName());
                    sb.append("=" + record.getAsInteger(key));
                    break;
                case Lastseen:
                    sb.append(column.getColumnName());
                    sb.append("='" + TimeUtils.formatTime(record.getAsLong(key)) + "'");
                    break;
                default:
                    sValue = record.getAsString(key);
                    if (Column.isEncoded(column)) {
                        sValue = TimeUtils.encodeValue(sValue);
                    }

                    sb.append(column.getColumnName());
                    sb.append("=?");
                    args.add(String.valueOf(sValue));
                    break;
            }
            sb.append(", ");
        }
        // Drops the trailing comma and space left after the last column.
        if (sb.length() >= 2) {
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(" WHERE " + Column.Username.getColumnName() + "=? AND " + Column.RUsername.getColumnName() + "=?");
        args.add(String.valueOf(currentUsername));
        args.add(rusername);

        database.execSQL(sb.toString(), args.toArray());
        return true;
    }

    /**
     * The contact's mobileNo serves as the remote username. For an existing row, the stored
     * blocked and iab flags are copied onto contact, which is changed in place, before the update
     * values are built. Otherwise a new row is inserted with the duplicate check on.
     */
    protected synchronized boolean saveContact(MOCA_CONTACT contact) {
        ContactModel.ContactRecord existingRecord = ContactTable.getInstance().getContact(contact.mobileNo);
        if (existingRecord != null) {
            contact.isBlocked = existingRecord.blocked;
            contact.iAmBlocked = existingRecord.iab;
            ContentValues contentValues = existingRecord.toContentValues(contact);
            return ContactTable.getInstance().updateContact(contentValues, contact.mobileNo);
        } else {
            ContactModel.ContactRecord contactRecord = new ContactModel.ContactRecord(contact);
            return ContactTable.getInstance().insertContact(false, contactRecord);
        }
    }

    /**
     * Success is judged by comparing the owner's row count before and after, so deleting a missing
     * contact returns false.
     */
    protected synchronized boolean deleteContact(String rUsername) {
        String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + Column.Username.getColumnName() + "=?" + " AND rusername=?";
        int count = getCount();
        database.execSQL(sql, new Object[]{String.valueOf(currentUsername), String.valueOf(rUsername)});
        return count > getCount();
    }

    /**
     * Writes only when the contact exists and ValueParser.differs reports a change. The key uses
     * name() because updateContact looks keys up with Column.valueOf. Returns true without
     * checking the update's result.
     */
    public synchronized boolean setDownloadPath(String rusername, String path) {
        ContactModel.ContactRecord contactRecord = getContact(rusername);
        if (null != contactRecord && ValueParser.differs(contactRecord.downloadPath, path)) {
            ContentValues values = new ContentValues();
            values.put(Column.DownloadPath.name(), path);
            updateContact(values, rusername);
            return true;
        } else return false;
    }

    /**
     * An empty rUsername is rejected. With silent false an existing contact is refused; with
     * silent true that lookup is skipped and the insert is tried anyway. Text columns are encoded
     * except did and extn, matching isEncoded, and State is saved as its ordinal for setState to
     * read back. insertOrThrow throws SQLException on a failed insert instead of returning -1.
     */
    protected synchronized boolean insertContact(boolean silent, ContactModel.ContactRecord record) {
        if (TextUtils.isEmpty(record.rUsername)) return false;
        if (!silent && contactExists(record.rUsername)) return false;
        ContentValues values = new ContentValues();
        values.put(Column.Username.getColumnName(), currentUsername);
        values.put(Column.RUsername.getColumnName(), record.rUsername);
        values.put(Column.RName.getColumnName(), TimeUtils.encodeValue(record.displayName));
        values.put(Column.Type.getColumnName(), TimeUtils.encodeValue(record.type));
        values.put(Column.Presence.getColumnName(), TimeUtils.encodeValue(record.presence));
        values.put(Column.StatusMsg.getColumnName(), TimeUtils.encodeValue(record.statusMsg));

        values.put(Column.DID.getColumnName(), record.did);
        values.put(Column.Extn.getColumnName(), record.extn);

        values.put(Column.Picture.getColumnName(), TimeUtils.encodeValue(record.picture));
        values.put(Column.DownloadPath.getColumnName(), TimeUtils.encodeValue(record.downloadPath));
        values.put(Column.Email.getColumnName(), TimeUtils.encodeValue(record.email));
        values.put(Column.State.getColumnName(), record.state.ordinal());
        values.put(Column.Disabled.getColumnName(), record.disabled);
        values.put(Column.Blocked.getColumnName(), record.blocked);
        values.put(Column.Deleted.getColumnName(), record.deleted);
        values.put(Column.Lastseen.getColumnName(), TimeUtils.formatTime(record.lastSeen));
        values.put(Column.IsServerContact.getColumnName(), record.isServerContact);
        values.put(Column.IsMuted.getColumnName(), record.isMuted);
        values.put(Column.IAB.getColumnName(), record.iab);
        return !(database.insertOrThrow(TABLE_NAME, "", values) == -1);
    }

    public synchronized void resetPresence() {
        // Writes one fixed literal into presence for all of the owner's rows. presence is an
        // encoded column and the literal is stored as is, so it must already be in the stored form
        // that readContacts decodes.
        String sql = "UPDATE " + TABLE_NAME + " SET " + "presence='T2ZmbGluZQ==' WHERE " + Column.Username.getColumnName() + "=?";
        database.execSQL(sql, new Object[]{String.valueOf(currentUsername)});
    }

    /** Marks every contact of the current user Offline (resetPresence). */
    public void setOffline() { resetPresence(); }

    /**
     * Deletes by the given username. The result is true only when rows of that user were removed.
     */
    protected synchronized boolean deleteUser(String username) {
        // Filters by the given username, not currentUsername, so the rows of any account can be
        // cleared.
        String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + "username=?";
        int count = getCount(username);
        database.execSQL(sql, new Object[]{String.valueOf(username)});
        return count > getCount(username);
    }

    /**
     * Your own id returns the session username; any other id returns the decoded stored name of
     * the first matching row. A null, empty or unknown id is returned unchanged.
     */
    public synchronized String getDisplayName(String rusername) {
        if (!TextUtils.isEmpty(rusername)) {
            if (MocaImpl.isOwnId(rusername))
                return MocaImpl.session.getUsername();
            String sql = "SELECT " + Column.RName.getColumnName() + " FROM " + TABLE_NAME + " WHERE " + "username=?" + " AND rusername=? LIMIT " + 1;
            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(currentUsername), rusername});
            if (null != cursor && cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    String dname = cursor.getString(0);
                    DatabaseHelper.closeCursor(cursor);
                    return TimeUtils.decodeValue(dname);
                }
            }
            DatabaseHelper.closeCursor(cursor);
        }
        return rusername;
    }


    /**
     * Returns all of the owner's rows, or null when there are none.
     */
    protected synchronized List<ContactModel.ContactRecord> getAllContacts() {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + Column.Username.getColumnName() + "=?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(currentUsername)});
        List<ContactModel.ContactRecord> contactRecords = readContacts(cursor);
        DatabaseHelper.closeCursor(cursor);
        return contactRecords;
    }


    protected synchronized int getCount() {
        return getCount(currentUsername);
    }

    /**
     * Returns -1 when rawQuery gives no cursor.
     */
    private synchronized int getCount(String user) {
        String sql = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + Column.Username.getColumnName() + "=?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(user)});
        int count = -1;
        if (null != cursor) {
            // COUNT(*) yields a single row holding the number of matching rows
            count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            DatabaseHelper.closeCursor(cursor);
        }
        return count;

    }

    /**
     * Returns null for an empty id or no match. If several rows match, the first row read wins.
     */
    protected synchronized ContactModel.ContactRecord getContact(String rusername) {
        if (TextUtils.isEmpty(rusername)) return null;
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + Column.Username.getColumnName() + "=? AND rusername=?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(currentUsername), rusername});
        List<ContactModel.ContactRecord> contactRecords = readContacts(cursor);
        DatabaseHelper.closeCursor(cursor);
        if (null != contactRecords && contactRecords.size() != 0)
            return contactRecords.get(0);
        else
            return null;
    }

    /**
     * Pair this with endTransaction. Each call is synchronized only for itself, so the lock is not
     * held between the two.
     */
    protected synchronized void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * True when at least one of the owner's rows has that remote username. An empty id gives false
     * without a query.
     */
    protected synchronized boolean contactExists(String remoteUsername) {
        if (!TextUtils.isEmpty(remoteUsername)) {
            String query = "SELECT rusername FROM " + TABLE_NAME + " WHERE " + Column.Username.getColumnName() + "=? AND rusername=? LIMIT 1";
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(currentUsername), remoteUsername});

            if (null != cursor && cursor.getCount() != 0) {
                DatabaseHelper.closeCursor(cursor);
                return true;
            }
            DatabaseHelper.closeCursor(cursor);
        }
        return false;
    }

    /**
     * The transaction is always marked successful before it ends, so the changes made since
     * beginTransaction are committed.
     */
    protected synchronized void endTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Reads the full row only to test two flags. An absent or empty id gives false.
     */
    protected synchronized boolean isDisabledOrIab(String rusername) {
        if (TextUtils.isEmpty(rusername)) return false;
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + Column.Username.getColumnName() + "=? AND rusername=? LIMIT 1";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(currentUsername), rusername});

        List<ContactModel.ContactRecord> contacts = readContacts(cursor);
        DatabaseHelper.closeCursor(cursor);

        if (contacts == null || contacts.size() == 0)
            return false;
        ContactModel.ContactRecord contactRecord = contacts.get(0);
        return (contactRecord.iab || contactRecord.disabled);
    }

    /**
     * Constant names are the keys in updateContact values, while columnName is the SQL name used
     * in queries and inserts.
     */
    enum Column {
        Username("username"),
        RUsername("rusername"),
        RName("rdisplayname"),
        Type("type"),
        Presence("presence"),
        StatusMsg("statusmsg"),
        Mobile("mobile"),
        DID("did"),
        Extn("extn"),
        Picture("picture"),
        DownloadPath("downloadpath"),
        Email("email"),
        State("state"),
        Disabled("disabled"),
        Blocked("blocked"),
        Deleted("deleted"),
        Lastseen("lastseen"),
        IsServerContact("isservercontact"),
        IsMuted("ismuted"),
        IAB("iab"),
        Extra1("extra1"),
        Extra2("extra2");

        private final String columnName;

        Column(String name) {
            columnName = name;
        }

        private String getColumnName() {
            return columnName;
        }

        /**
         * Text columns stored through TimeUtils.encodeValue and read through decodeValue; all
         * other columns skip that step.
         */
        public static boolean isEncoded(Column column) {
            switch (column) {
                case RName:
                case Type:
                case Presence:
                case StatusMsg:
                case Email:
                case Picture:
                case DownloadPath:
                case Extra1:
                case Extra2:
                    return true;
                default:
                    return false;
            }
        }
    }
}
