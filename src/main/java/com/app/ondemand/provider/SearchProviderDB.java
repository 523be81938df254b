/*
 * Wraps the SEARCHES table for adding, deleting and listing saved searches. open must be called
 * before any other method, since db stays null until then, and close should follow; SearchData's
 * helpers keep that open, call, close order. Reads go through cursorToSearch, which reads columns
 * by position.
 */
package com.app.ondemand.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.app.ondemand.provider.DatabaseHelper.SearchTable;

import java.util.ArrayList;
import java.util.List;

public class SearchProviderDB {

	// Database information
	public static final String AUTHORITY = "demandContentProviderAuthorities"; 
	public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY);
	
	// Database fields
	private SQLiteDatabase db;
	DatabaseHelper dbHelper; 
	/**
	 * Order matters: cursorToSearch reads indexes 0 to 5 in this sequence, which also matches the
	 * table's column order used by SELECT *.
	 */
	private String[] searchQueryColumns = { SearchTable.COLUMN_ID, SearchTable.COLUMN_TITLE,
			SearchTable.COLUMN_DESCRIPTION, SearchTable.COLUMN_KEYWORDS, SearchTable.COLUMN_AVAI_ON,
			SearchTable.COLUMN_EXPIRE };
	
	
	public SearchProviderDB(Context context) {
		dbHelper = new DatabaseHelper(context);
	}
	
	//opens connection to database
	public void open() throws SQLException{
		db = dbHelper.getWritableDatabase();
	}
	
	//closes connection to database
	public void close() {
		dbHelper.close();
	}
	
	//adds search object to the database
	public SearchData addSearch(SearchData object) {
		// The current time in millis becomes the new row's _id.
		long insertId = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(SearchTable.COLUMN_ID, insertId);
		values.put(SearchTable.COLUMN_TITLE, object.title);
		values.put(SearchTable.COLUMN_DESCRIPTION, object.description);
		if(object.keywords != null) values.put(SearchTable.COLUMN_KEYWORDS, object.keywords);
		values.put(SearchTable.COLUMN_AVAI_ON, object.availableOn);
		values.put(SearchTable.COLUMN_EXPIRE, object.expiration);

		//check for duplicate title first
		Cursor cursor = db.query(SearchTable.TABLE_SEARCHES, searchQueryColumns,
				SearchTable.COLUMN_TITLE + " = ?", new String[] { String.valueOf(object.title) }, null, null, null);
		
		//don't execute if duplicate title found
		if (cursor != null && cursor.moveToFirst()) {
			// A duplicate keeps the stored row untouched and only takes its id; the new
			// description, keywords and times are not written.
			object.setId(cursor.getLong(0));
		} else {
			// db.insert returns the new rowid, which equals the _id put above, or -1 if the insert
			// failed.
			insertId = db.insert(SearchTable.TABLE_SEARCHES, null, values);
			object.setId(insertId);
		}
		
		//close the cursor
		if (cursor != null)
			cursor.close();
		
		return object;
	}

	//deletes search data by title
	public int deleteSearch(String search) {
		if (search == null) return 0;
		return db.delete(SearchTable.TABLE_SEARCHES, SearchTable.COLUMN_TITLE + " = ?",
				new String[] { search });
	}
	
	//gets searches that match filter
	public List<SearchData> getSearchFilter(String filter, int numRows) {
		List<SearchData> searches = new ArrayList<SearchData>();
		// numRows is replaced with 1000 before the query is built, so at most 1000 rows come back
		// whatever the caller passes.
		numRows = 1000;
		String query = "SELECT * from " + SearchTable.TABLE_SEARCHES
				+ " WHERE " + SearchTable.COLUMN_TITLE + " like ? " 
				+ "or " + SearchTable.COLUMN_DESCRIPTION + " like ? " 
				+ "ORDER BY " + SearchTable.COLUMN_TITLE + " ASC LIMIT " + numRows;
		// Wrapping the filter in % matches it anywhere in title or description: pizza matches
		// Cheap pizza deals; any % or _ in the filter also act as LIKE wildcards, and SQLite's
		// LIKE ignores ASCII case.
		String pattern = "%" + filter + "%";
		Cursor cursor = db.rawQuery(query, new String[] { pattern, pattern });

		// On an empty result isAfterLast is already true, so the loop never runs and an empty list
		// is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SearchData item = cursorToSearch(cursor);
			searches.add(item);
			cursor.moveToNext();
		}
		
		cursor.close(); //make sure to close the cursor
		return searches;
	}
	
	//gets all searches, sorted alphabetically by title
	public List<SearchData> getAllSearchStrings() {
		List<SearchData> searches = new ArrayList<SearchData>();

		Cursor cursor = db.query(SearchTable.TABLE_SEARCHES, searchQueryColumns, null, null, null, null,
				SearchTable.COLUMN_TITLE);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SearchData item = cursorToSearch(cursor);
			searches.add(item);
			cursor.moveToNext();
		}
		
		cursor.close(); //make sure to close the cursor
		return searches;
	}
	
	//converts row to SearchData object
	private SearchData cursorToSearch(Cursor cursor) {
		// The three-argument constructor keeps the stored _id as id; the remaining columns are
		// copied afterwards.
		SearchData item = new SearchData(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
		item.keywords = cursor.getString(3);
		item.availableOn = cursor.getLong(4);
		item.expiration = cursor.getLong(5);
		return item;
	}
}
