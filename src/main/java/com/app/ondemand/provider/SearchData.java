/*
 * Holds one saved search and offers static helpers that each open a SearchProviderDB, run one
 * operation and close it again, so callers never manage the connection. Entries come from user
 * input, from database rows via SearchProviderDB.cursorToSearch, or from server JSON via
 * parseJsonData.
 */
package com.app.ondemand.provider;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchData {
	public long id; //time in millis when search was entered
	public String title;
	public String description;
	public String keywords;
	public long availableOn; //time in millis when search became available
	public long expiration; //time in millis when search expires
	
	public SearchData(long dateAdd, String strSearch, String descript){
		init(dateAdd,strSearch, descript, null, 0, 0);
	}
	public SearchData(String title, String descript){
		// Uses the current time as id; keywords start null and both times start at 0.
		init(System.currentTimeMillis(), title, descript, null, 0, 0);
	}
	private void init(long dateAdd,String title, String description, String keywords, long avalable, long expire){
		this.title = title;
		this.description = description;
		this.keywords = keywords;
		this.availableOn = avalable;
		this.expiration = expire;
		this.id = dateAdd;
	}
	public void setId(long id_){
		id = id_;
	}
	public static SearchData saveToDB(Context context, SearchData obj){
		SearchProviderDB searchProviderDB = new SearchProviderDB(context);
		searchProviderDB.open();
		// Returns the same object with id set either to the stored row's id when the title already
		// exists or to the new row id.
		obj = searchProviderDB.addSearch(obj);
		searchProviderDB.close();
		return obj;
	}
	/**
	 * Returns how many rows with exactly this title were removed, 0 for a null title.
	 */
	public static int deleteFromDB(Context context,String strSearch){
		SearchProviderDB searchProviderDB = new SearchProviderDB(context);
		searchProviderDB.open();
		int rs = searchProviderDB.deleteSearch(strSearch);
		searchProviderDB.close();
		return rs;
	}
	public static ArrayList<SearchData> filterFromDB(Context context,String strSearch){
		SearchProviderDB searchProviderDB = new SearchProviderDB(context);
		searchProviderDB.open();
		// The limit of 10 passed here is replaced inside getSearchFilter by 1000.
		ArrayList<SearchData> rs = (ArrayList<SearchData>) searchProviderDB.getSearchFilter(strSearch, 10);
		searchProviderDB.close();
		return rs;
	}
	public static ArrayList<SearchData> getAllFromDB(Context context){
		SearchProviderDB searchProviderDB = new SearchProviderDB(context);
		searchProviderDB.open();
		ArrayList<SearchData> rs = (ArrayList<SearchData>) searchProviderDB.getAllSearchStrings();
		searchProviderDB.close();
		return rs;
	}
	public static SearchData parseJsonData(JSONObject jObjObject ){
    	if ( jObjObject ==null ) return null;
    	SearchData jsonData = new SearchData(jObjObject.optString("title"), jObjObject.optString("description"));
    	// The server's integer id replaces the creation time set by the constructor; a missing id
    	// gives 0.
    	jsonData.setId(jObjObject.optInt("id"));
    	jsonData.keywords = jObjObject.optString("keywords");
		
		return jsonData;
	}
}
