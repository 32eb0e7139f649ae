/*
 * Opens Brivalix.db at version 1 and creates both log tables on first open. Any version change,
 * upward or downward, drops both tables and recreates them, which discards all stored rows.
 */
package co.brivalix.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String databaseName = "Brivalix.db";
    public static final int databaseVersion = 1; 
	
    public DatabaseHelper(Context context) {
        super(context, DatabaseHelper.databaseName, null, DatabaseHelper.databaseVersion);
    }
    public void onCreate(SQLiteDatabase db) {
        DatabaseSchema.EventLogTable.createTable(db);
        DatabaseSchema.ErrorLogTable.createTable(db);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	DatabaseSchema.EventLogTable.dropTable(db);
    	DatabaseSchema.ErrorLogTable.dropTable(db);
        onCreate(db);
    }
    /**
     * The base class's onDowngrade throws, so downgrades are routed through the same
     * drop-and-recreate path.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
