/*
 * Checks DatabaseHelper's table lifecycle: opening creates EventLog and ErrorLog, and both
 * onUpgrade and reopening at a lower stored version recreate the tables empty. state summarises a
 * database as the comma-joined names of tables ending in Log, plus the ErrorLog row count, for
 * example "EventLog,ErrorLog 1".
 */
package co.brivalix.storage;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.brivalix.errorhandling.SDKException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    static String state(SQLiteDatabase db) {
        // group_concat joins names in sqlite_master order, so the expected strings also pin
        // EventLog as the first table created.
        try (Cursor t = db.rawQuery("SELECT group_concat(name) FROM sqlite_master WHERE type = 'table'"
                + " AND name LIKE '%Log'", null);
             Cursor r = db.rawQuery("SELECT count(*) FROM ErrorLog", null)) {
            t.moveToFirst();
            r.moveToFirst();
            return t.getString(0) + " " + r.getInt(0);
        }
    }

    /** Both tables; an upgrade or (on opening) a downgrade recreates them. */
    @Test
    public void createsAndRecreatesTables() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        DatabaseSchema.ErrorLogTable.handleError(db, new SDKException("x"));
        assertEquals("EventLog,ErrorLog 1", state(db));
        // Upgrading from 1 to 2 drops the one logged row, back to a count of 0.
        helper.onUpgrade(db, 1, 2);
        assertEquals("EventLog,ErrorLog 0", state(db));
        DatabaseSchema.ErrorLogTable.handleError(db, new SDKException("x"));
        // With the stored version set to 2 and the helper reopened, the downgrade path runs, and
        // the row just written is gone again.
        db.setVersion(2);
        helper.close();
        assertEquals("EventLog,ErrorLog 0", state(helper.getWritableDatabase()));
    }
}
