/*
 * Parses one ad record from the server into public fields, including its nested photo and location
 * lists. parseJsonData fills scalars with the opt methods, so missing keys give 0, false, empty
 * strings or NaN rather than exceptions. Each array element goes to AdPhoto or AdLocation, and the
 * locations are then sorted with AdsLocationsView.LocationComparator. The constructor creates both
 * lists, so they are never null even when the arrays are absent.
 */
package com.app.ondemand.provider;

import com.app.ondemand.AdsLocationsView;
import com.app.ondemand.BaseApplication;
import com.app.ondemand.api.Constant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsInfo {
	public boolean thursday;
	public boolean sunday;
	public boolean friday;
	public boolean tuesday;
	public String message;
	public boolean wednesday;
	public Date active_from;
	public String ad_image;
	public int ad_type_id;
	public boolean available_everyday;
	public int business_id;
	public Date created_at;
	public String description;
	public int id;
	public Date updated_at;
	public int user_donation_amount;
	public String title;
	public boolean monday;
	public String tags;
	public String target_zip;
	public String max_deliveries;
	public boolean unlimited_deliveries;
	public Date active_to;
	public String redemption_period;
	public int total_impressions;
	/**
	 * lat, longs and radius hold NaN when their keys are missing.
	 */
	public double lat;
	public double longs;
	public double radius;
	public int location_id;
	public boolean saturday;
	public boolean enable_locations;
	
	public ArrayList<AdPhoto> adPhotos;
	public ArrayList<AdLocation> adLocations;
	
	/**
	 * Stays 0 when the key is absent, unlike the other doubles, which become NaN.
	 */
	public double distance;
	
	public AdsInfo() {
		adPhotos = new ArrayList<AdPhoto>();
		adLocations = new ArrayList<AdLocation>();
		distance = 0;
		enable_locations = false;
	}
	
	
    public static AdsInfo parseJsonData(JSONObject jObjObject ){
    	if ( jObjObject ==null ) return null;
    	AdsInfo jsonData = new AdsInfo();
    	
    	SimpleDateFormat sdf = new SimpleDateFormat(Constant.DATE_FORMAT);
    	// active_from and active_to carry only a year-month-day value, so they get their own
    	// format instead of Constant.DATE_FORMAT, which the timestamps use.
    	SimpleDateFormat sdf_activeForm = new SimpleDateFormat("yyyy-MM-dd");
    	
    	String tmpDate = jObjObject.optString("active_from");
    	jsonData.active_from = BaseApplication.parseDate(sdf_activeForm,tmpDate);
    	
    	tmpDate = jObjObject.optString("active_to");
    	jsonData.active_to = BaseApplication.parseDate(sdf_activeForm,tmpDate);
    	
    	
    	JSONObject jsonObject = jObjObject.optJSONObject("ad_image");
    	if (  jsonObject!=null ){
    		jsonData.ad_image = jsonObject.optString("url");
    		// The text null stands for a JSON null and becomes a Java null; ad_image also stays
    		// null when the ad_image object is absent.
    		if (jsonData.ad_image.equalsIgnoreCase("null") ){ jsonData.ad_image=null; }
    	}
    	jsonData.ad_type_id = jObjObject.optInt("ad_type_id");
    	jsonData.available_everyday = jObjObject.optBoolean("available_everyday");
    	jsonData.business_id = jObjObject.optInt("business_id");
    	
    	tmpDate = jObjObject.optString("created_at");
    	jsonData.created_at = BaseApplication.parseDate(sdf,tmpDate);
    	
    	jsonData.description = jObjObject.optString("description");
    	jsonData.id = jObjObject.optInt("id");
    	
    	jsonData.message = jObjObject.optString("message");
    	jsonData.title = jObjObject.optString("title");
    	jsonData.tags = jObjObject.optString("tags");
    	jsonData.target_zip = jObjObject.optString("target_zip");
    	
    	jsonData.lat = jObjObject.optDouble("lat");
    	// The server key is long; the field is named longs.
    	jsonData.longs = jObjObject.optDouble("long");
    	jsonData.location_id = jObjObject.optInt("location_id");
    	
    	jsonData.max_deliveries = jObjObject.optString("max_deliveries");
    	jsonData.radius = jObjObject.optDouble("radius");
    	jsonData.redemption_period = jObjObject.optString("redemption_period");
    	jsonData.total_impressions = jObjObject.optInt("total_impressions");
    	jsonData.unlimited_deliveries = jObjObject.optBoolean("unlimited_deliveries");
    	
    	tmpDate = jObjObject.optString("updated_at");
    	jsonData.updated_at = BaseApplication.parseDate(sdf,tmpDate);
    	jsonData.user_donation_amount = jObjObject.optInt("user_donation_amount");
    	jsonData.monday = jObjObject.optBoolean("monday");
    	jsonData.tuesday = jObjObject.optBoolean("tuesday");
    	jsonData.wednesday = jObjObject.optBoolean("wednesday");
    	jsonData.thursday = jObjObject.optBoolean("thursday");
    	jsonData.friday = jObjObject.optBoolean("friday");
    	jsonData.saturday = jObjObject.optBoolean("saturday");
    	jsonData.sunday = jObjObject.optBoolean("sunday");
    	
    	JSONArray jadPhotoArray = jObjObject.optJSONArray("ad_photos");
    	if ( jadPhotoArray!=null ){
    		int count = jadPhotoArray.length();
    		for ( int i=0; i<count; ++i ){
    			// optJSONObject returns null for entries that are not objects, and
    			// AdPhoto.parseJsonData then returns null, so such entries are skipped.
    			JSONObject jadPhotoObject = jadPhotoArray.optJSONObject(i);
    			AdPhoto adPhoto = AdPhoto.parseJsonData(jadPhotoObject);
    			if (adPhoto!=null){
    				jsonData.adPhotos.add(adPhoto);
    			}
    		}
    	}
    	
    	jsonData.enable_locations = jObjObject.optBoolean("enable_locations");
    	
    	
    	JSONArray jadLocationsArray = jObjObject.optJSONArray("ad_locations");
    	if ( jadLocationsArray!=null ){
    		int count = jadLocationsArray.length();
    		for ( int i=0; i<count; ++i ){
    			JSONObject jadLocationObject = jadLocationsArray.optJSONObject(i);
    			AdLocation adLocation = AdLocation.parseJsonData(jadLocationObject);
    			if (adLocation!=null){
    				jsonData.adLocations.add(adLocation);
    			}
    		}
    		// count is the array length, not the number of parsed locations, so sorting runs
    		// whenever the array had two or more entries.
    		if (count > 1) {
    			Collections.sort(jsonData.adLocations, new AdsLocationsView.LocationComparator());
			}
    		
    	}
    	// An ad without a distance key holds 0, not NaN.
    	jsonData.distance = jObjObject.optDouble("distance",0);
    	return jsonData;
    }
}
