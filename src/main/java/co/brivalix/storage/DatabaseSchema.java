/*
 * Holds the table and column names and the SQL that creates and drops the EventLog and ErrorLog
 * tables. Each SQL string is built from the name constants when its nested class loads, so
 * renaming a constant changes both the DDL and the keys callers use. Both tables use BaseColumns
 * _id as INTEGER PRIMARY KEY and store every other value as TEXT.
 */
package co.brivalix.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import co.brivalix.errorhandling.SDKException;

import java.util.UUID;

public final class DatabaseSchema {
	
	/**
	 * The leading space separates the type from the column name it is appended to.
	 */
	private static final String textType = " TEXT";
	private static final String columnSeparator = ",";
	
	public abstract static class EventLogTable implements BaseColumns {
        public static final String tableName = "EventLog";
        public static final String columnEventId = "eventID";
        public static final String columnTimestamp = "timestamp";
        public static final String columnEventData = "eventData";
		
		/**
		 * Expands to CREATE TABLE EventLog (_id INTEGER PRIMARY KEY,eventID TEXT,timestamp
		 * TEXT,eventData TEXT ).
		 */
		private static final String createTableSql = "CREATE TABLE " + EventLogTable.tableName + " (" +
				EventLogTable._ID + " INTEGER PRIMARY KEY," +
				EventLogTable.columnEventId + textType + columnSeparator +
				EventLogTable.columnTimestamp + textType + columnSeparator +
				EventLogTable.columnEventData + textType +
				" )";
		/**
		 * IF EXISTS keeps the drop from failing when the table is absent.
		 */
		private static final String dropTableSql = "DROP TABLE IF EXISTS " + EventLogTable.tableName;
		
        public static void createTable(SQLiteDatabase db) {
        	db.execSQL(EventLogTable.createTableSql);
        }
        public static void migrate(SQLiteDatabase db) {
        }
        public static void dropTable(SQLiteDatabase db) {
        	db.execSQL(EventLogTable.dropTableSql);
        }
	}
	
	public abstract static class ErrorLogTable implements BaseColumns {
        public static final String tableName = "ErrorLog";
        public static final String columnEventId = "eventID";
        public static final String columnErrorType = "errorType";
        public static final String columnTimestamp = "timestamp";
        public static final String columnEventData = "eventData";
		
        /**
         * Same layout as EventLog, with errorType between eventID and timestamp.
         */
        private static final String createTableSql = "CREATE TABLE " + ErrorLogTable.tableName + " (" +
				ErrorLogTable._ID + " INTEGER PRIMARY KEY," +
				ErrorLogTable.columnEventId + textType + columnSeparator +
				ErrorLogTable.columnErrorType + textType + columnSeparator +
				ErrorLogTable.columnTimestamp + textType + columnSeparator +
				ErrorLogTable.columnEventData + textType +
				" )";
        
		private static final String dropTableSql = "DROP TABLE IF EXISTS " + ErrorLogTable.tableName;
		
        public static void createTable(SQLiteDatabase db) {
        	db.execSQL(ErrorLogTable.createTableSql);
        }
        public static void handleError(SQLiteDatabase db, SDKException ex) {
            // One row: a new random eventID, the exception's simple class name, the time in ms
            // since the epoch and the message.
            ContentValues values = new ContentValues();
            values.put(ErrorLogTable.columnEventId, UUID.randomUUID().toString());
            values.put(ErrorLogTable.columnErrorType, ex.getClass().getSimpleName());
            // The time is stored as decimal text, so sorting on this column is textual and matches
            // numeric order only while all values have the same number of digits.
            values.put(ErrorLogTable.columnTimestamp, Long.toString(System.currentTimeMillis()));
            // A null message is stored as SQL NULL in eventData.
            values.put(ErrorLogTable.columnEventData, ex.getMessage());
            db.insert(ErrorLogTable.tableName, null, values);
        }
        public static void dropTable(SQLiteDatabase db) {
        	db.execSQL(ErrorLogTable.dropTableSql);
        }
	}
	
}
