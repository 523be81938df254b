/*
 * Opens the app's SQLite database and owns the schema of its only table, SEARCHES, whose column
 * names other classes read through SearchTable. The table is created on first open. Whenever
 * DATABASE_VERSION exceeds the stored version, the table is dropped and recreated, so every saved
 * search is lost.
 */
package com.app.ondemand.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * SQLiteOpenHelper class abstracts the process of database creation and version management.
 */

public class DatabaseHelper extends SQLiteOpenHelper {

	// Database Information
	private static final String DATABASE_NAME = "Ondemand.db";
	/**
	 * Raising this number makes the next open run onUpgrade.
	 */
	private static final int DATABASE_VERSION = 2;
	
	// Constructor
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public class SearchTable {
		
		// Table columns
		public static final String TABLE_SEARCHES = "SEARCHES";
		/**
		 * _id is declared INTEGER PRIMARY KEY, so SQLite uses it as the rowid; SearchProviderDB
		 * writes insert-time millis into it.
		 */
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_TITLE = "Title";
		public static final String COLUMN_DESCRIPTION = "Description";
		public static final String COLUMN_KEYWORDS = "Keywords";
		/**
		 * Available_On and Expiration store millisecond times as integers.
		 */
		public static final String COLUMN_AVAI_ON = "Available_On";
		public static final String COLUMN_EXPIRE = "Expiration";
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQL statement to create the searches table
		String CREATE_SEARCH_TABLE = "CREATE TABLE " + SearchTable.TABLE_SEARCHES + "("
				+ SearchTable.COLUMN_ID + " INTEGER PRIMARY KEY," + SearchTable.COLUMN_TITLE
				+ " TEXT not null," + SearchTable.COLUMN_DESCRIPTION + " TEXT not null,"
				+ SearchTable.COLUMN_KEYWORDS + " TEXT, " + SearchTable.COLUMN_AVAI_ON + " INTEGER,"
				+ SearchTable.COLUMN_EXPIRE + " INTEGER)";
		
		db.execSQL(CREATE_SEARCH_TABLE);
		// Runs right after table creation, both on first open and after an upgrade, since
		// onUpgrade calls onCreate.
		initData(db);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration: the old table is dropped whatever oldVersion and newVersion are.
		db.execSQL("DROP TABLE IF EXISTS " + SearchTable.TABLE_SEARCHES);
		onCreate(db);
		
	}
	private void initData(SQLiteDatabase db){
	}

}
