package com.pelvino.tritonsdk;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's database opens through the SQLCipher replacement with a key and creates its tables. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void opensWithAKeyAndCreatesTheTables() {
        MocaImpl.appId = "Triton";
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "db-key");
        helper.initialize();
        MocaCommon.UserProfile user = new MocaCommon.UserProfile();
        user.sipAddress = "alice@example.test";
        helper.switchUser(user);

        Set<String> tables = new HashSet<>();
        Cursor cursor = android.database.sqlite.SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("triton_db").getPath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READONLY)
                .rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        for (String name : new String[] {"tbl_moca_account", "tbl_moca_group", "tbl_address_book",
                "tbl_moca_group_contact", "tbl_moca_im", "tbl_moca_notification", "tbl_moca_media",
                "tbl_moca_mystatus"}) {
            assertTrue(name + " in " + tables, tables.contains(name));
        }
    }
}
