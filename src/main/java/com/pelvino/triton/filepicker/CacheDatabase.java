/*
 * Caches file paths in SQLite under named parent entries. cache_parent_list maps a parent name to
 * a numeric id, and cache_path_list stores path names with that id and a timestamp. A caller first
 * resolves a parent through getOrInsertParentId, then records each child with insertPath, and
 * later reads the children back with getPathNames, passing the id as a string. Both database
 * handles are opened in the constructor and kept for the object's lifetime, so every method reuses
 * them.
 */
package com.pelvino.triton.filepicker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class CacheDatabase extends SQLiteOpenHelper {
    private static final String TAG = "q";
    private ArrayList<String> pathNames;
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;
    private ArrayList<FileRecord> fileEntries = null;
    private ArrayList<FileEntry> folders = null;

    public CacheDatabase(Context context) {
        // Opens version 1 of the "file_manager" database. Opening the handles below runs onCreate
        // on first use, so the tables exist before any query.
        super(context, "file_manager", null, 1);
        writableDb = getWritableDatabase();
        readableDb = getReadableDatabase();
    }

    /**
     * First looks for a row matching both name and time. Failing that, any row with the same name
     * is reused without updating its stored time. A new row is inserted only for an unseen name,
     * and insert returns -1 on failure.
     */
    public long getOrInsertParentId(FileEntry entry) {
        // The entry time is compared against the parent_lastMod column, as text.
        long id = findParentId(entry.getName(), "" + entry.getLastModified());
        long id2;

        if (id == -1) {
            ContentValues parentValues = new ContentValues();
            parentValues.put("parent_name", entry.getName());
            parentValues.put("parent_lastMod", entry.getLastModified());

            //check unique parent name and return id
            id2 = getParentId(entry.getName());
            return id2 != -1 ? id2 : writableDb.insert("cache_parent_list", null, parentValues);
        } else {
            return id;
        }
    }

    /**
     * Looks a parent up by name alone and returns the id from the first matching row, or -1 when
     * no row matches.
     */
    public long getParentId(String name) {
        SQLiteDatabase database = this.writableDb;
        Cursor cur = database.query("cache_parent_list", new String[]{"parent_id"}, "parent_name = ?", new String[]{name}, null, null, null, null);
        boolean res = cur != null;
        if (res & cur.moveToFirst()) {
            long id = cur.getLong(0);
            cur.close();
            return id;
        }
        cur.close();
        return -1;
    }

    /**
     * Both the name and the time must match. A parent stored with time 1700 is not found when
     * queried with 1800, so getOrInsertParentId falls through to its name-only lookup.
     */
    public long findParentId(String name, String lastModified) {
        SQLiteDatabase database = this.readableDb;
        Cursor cur = database.query("cache_parent_list", new String[]{"parent_id"}, "parent_name = ? and parent_lastMod = ?", new String[]{name, lastModified}, null, null, null, null);
        boolean res = cur != null;
        if (res & cur.moveToFirst()) {
            long id = cur.getLong(0);
            cur.close();
            return id;
        }
        cur.close();
        return -1;
    }

    /**
     * Skips the insert when a row with the same name, parent and timestamp exists, so scanning an
     * unchanged file again adds nothing. A new timestamp for the same name adds a second row
     * rather than replacing the first.
     */
    public void insertPath(FileRecord item, long entryId) {
        String name = item.getName();
        if (!pathExists(name, "" + entryId, "" + item.getTimestamp())) {
            ContentValues values = new ContentValues();
            values.put("path_name", name);
            values.put("parent_id", entryId);
            values.put("path_last_modified", item.getTimestamp());

            this.writableDb.insert("cache_path_list", null, values);
        }
    }

    /**
     * The numeric values arrive as decimal strings because query binds its selection arguments as
     * strings.
     */
    public boolean pathExists(String path, String parentStrId, String lastMod) {
        SQLiteDatabase db = this.readableDb;
        Cursor cur = db.query("cache_path_list", new String[]{"path_name", "parent_id", "path_last_modified"}, "path_name = ? and parent_id = ? and path_last_modified = ?", new String[]{path, parentStrId, lastMod}, null, null, null, null);
        boolean res = cur.moveToFirst();
        cur.close();
        return res;
    }

    /**
     * Returns the same list object on every call, clearing and refilling it each time, so a list
     * obtained earlier changes when this runs again. If the query throws, the list holds whatever
     * was read before the failure.
     */
    public ArrayList<String> getPathNames(String id) {
        try {
            if (this.pathNames == null)
                this.pathNames = new ArrayList<>();

            if (!this.pathNames.isEmpty())
                this.pathNames.clear();

            Cursor c = this.writableDb.rawQuery("SELECT path_name FROM cache_path_list WHERE parent_id = ?", new String[]{id});
            String name;

            if (c.moveToFirst()) {
                do {
                    name = c.getString(0);
                    this.pathNames.add(name);
                } while (c.moveToNext());
            }

            c.close();
        } catch (Exception e) {
        }

        return this.pathNames;
    }

    /**
     * Removes every row with this path name, whatever parent it was stored under.
     */
    public void deletePath(String path) {
        writableDb.delete("cache_path_list", "path_name = ?", new String[]{path});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // parent_id is TEXT here while the parent table's key is INTEGER, so ids written by
        // insertPath are stored and matched as text.
        db.execSQL("CREATE TABLE cache_path_list(path_id INTEGER PRIMARY KEY,path_name TEXT,parent_id TEXT,path_last_modified INTEGER)");
        db.execSQL("CREATE TABLE cache_parent_list(parent_id INTEGER PRIMARY KEY,parent_name TEXT,parent_lastMod INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS cache_path_list");
        onCreate(db);
    }
}
