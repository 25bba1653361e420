// Stand-in for SQLCipher (net.zetetic), whose served package needs an Android-only native
// library: hands on to android.database.sqlite and does not encrypt.
package net.sqlcipher;

/**
 * The cursor type SQLCipher's queries return: a plain android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
