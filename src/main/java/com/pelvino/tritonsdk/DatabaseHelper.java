/*
 * Opens one SQLCipher database with the constructor's password at schema version 2 and shares it
 * with the per-user table stores. initialize must run first: it sets up the user table and flags a
 * rebuild when the stored version differs. switchUser then binds each store to the new user,
 * dropping tables once after a version change. deleteData and refresh clear one user's rows across
 * the stores. Every call is synchronized on the helper.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.text.TextUtils;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "d";
    /**
     * Computed once when the class loads, so MocaImpl.appId must already be set by then.
     */
    private static final String dbName = MocaImpl.appId.toLowerCase() + "_db";
    private SQLiteDatabase database;
    /**
     * Set by onUpgrade or initialize and cleared at the end of switchUser, so only the first
     * switch after a version change drops tables.
     */
    private boolean versionChanged = false;
    /**
     * Empty until the first switchUser, so a refresh before that is a no-op.
     */
    private String username = "";

    public DatabaseHelper(Context context, String encryptPassword) {
        super(context, dbName, null, 2);
        // Opening here may run onUpgrade at once, so versionChanged can already be true when the
        // constructor returns.
        this.database = getWritableDatabase(encryptPassword);
    }

    public static synchronized void closeCursor(Cursor cursor) {
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal.
    static String escapeSql(String value) {
        // String.valueOf turns null into the text "null", so a null is stored as that word, not
        // SQL NULL; for example "it's" becomes "it''s".
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // onCreate is empty, so an upgrade only records the change; the stores drop their tables
        // later in their reset calls.
        versionChanged = (oldVersion != newVersion);
        onCreate(database);
    }

    protected synchronized void initialize() {
        if(database.getVersion() != 2) {
            versionChanged = true;
            database.setVersion(2);
        }
        UserDatabase.init(database);
        UserDatabase.getInstance().recreateTable(versionChanged);
    }

    protected synchronized void switchUser(MocaCommon.UserProfile profile) {
        // The same address means the stores already point at this user, so the reset pass is
        // skipped.
        if(username.equals(profile.sipAddress)) {
            return;
        }
        username = profile.sipAddress;
        final String uname = profile.getSipAddress();
        // The getInstance calls here and in deleteData rely on each store's init having run.
        NotificationSettingsStore.init(database);
        NotificationSettingsStore.getInstance().reset(versionChanged, uname);
        GroupTable.init(database);
        GroupTable.getInstance().reset(versionChanged, uname);
        ContactTable.initialize(database);
        ContactTable.getInstance().resetTable(versionChanged,uname);
        MemberTable.init(database);
        MemberTable.getInstance().reset(versionChanged, uname);
        MessageDatabase.init(database);
        MessageDatabase.getInstance().resetForUser(versionChanged, uname);
        PendingTable.init(database);    // init moreInfoStore
        PendingTable.getInstance().reset(versionChanged, uname);
        FileTable.initialize(database);
        FileTable.getInstance().resetTable(versionChanged, uname);
        SubscriptionStore.init(database);
        SubscriptionStore.getInstance().reset(versionChanged, uname);
        MessageTable.initialize(database);
        MessageTable.getInstance().resetTable(versionChanged, uname);
        StatusMoreInfoStore.init(database);
        StatusMoreInfoStore.getInstance().reset(versionChanged, uname);
        // Cleared only after every store has reset with the same flag, so later switches keep the
        // existing tables.
        versionChanged = false;
    }

    protected synchronized void deleteData(String uname) {
        if(TextUtils.isEmpty(uname)) {
            return;
        }
        UserDatabase.getInstance().delete(uname);
        NotificationSettingsStore.getInstance().deleteByUsername(uname);
        GroupTable.getInstance().deleteByUser(uname);
        ContactTable.getInstance().deleteUser(uname);
        MemberTable.getInstance().deleteByUser(uname);
        MessageDatabase.getInstance().deleteAllForUser(uname);
        PendingTable.getInstance().deleteByUser(uname);
        FileTable.getInstance().deleteByUsername(uname);
        SubscriptionStore.getInstance().deleteByUsername(uname);
        MessageTable.getInstance().deleteByUsername(uname);
        StatusMoreInfoStore.getInstance().deleteByUsername(uname);
    }

    protected synchronized void refresh() {
        // Keeps username, so a later switchUser to the same address returns early and does not
        // recreate the tables.
        deleteData(username);
    }
}
