// Stand-in for SQLCipher (net.zetetic), whose served package needs an Android-only native
// library: hands on to android.database.sqlite and does not encrypt.
package net.sqlcipher.database;

import android.database.CursorWrapper;

/**
 * A cursor of android.database.sqlite, seen as a net.sqlcipher.Cursor.
 */
public class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {

    public SQLiteCursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
