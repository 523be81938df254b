/*
 * Builds an AdLocation from one JSON object of an ad's location list, returning null for a null
 * object. Missing keys become 0 for id, empty strings for text and NaN for latitude and longitude.
 * Both dates go through BaseApplication.parseDate with Constant.DATE_FORMAT.
 */
package com.app.ondemand.provider;

import com.app.ondemand.BaseApplication;
import com.app.ondemand.api.Constant;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AdLocation {

	public double latitude;
	public double longitude;
	public String address;
	public Date created_at;
	public Date updated_at;
	public int id;
	public String ar_association_key_name_ad_id;
	
	public static AdLocation parseJsonData(JSONObject jObjObject ){
    	if ( jObjObject ==null ) return null;
    	AdLocation jsonData = new AdLocation();
    	jsonData.id= jObjObject.optInt("id");
    	SimpleDateFormat sdf = new SimpleDateFormat(Constant.DATE_FORMAT);
    	String tmpDate = jObjObject.optString("created_at");
    	jsonData.created_at = BaseApplication.parseDate(sdf,tmpDate);
    	
    	tmpDate = jObjObject.optString("updated_at");
    	jsonData.updated_at = BaseApplication.parseDate(sdf,tmpDate);
		
    	jsonData.address = jObjObject.optString("address");
		
    	jsonData.ar_association_key_name_ad_id = jObjObject.optString("ar_association_key_name_ad_id");
		
		// optDouble without a fallback yields NaN when the key is missing, unlike AdsInfo's
		// distance, which falls back to 0.
		jsonData.latitude = jObjObject.optDouble("latitude");
		jsonData.longitude = jObjObject.optDouble("longitude");
		
		return jsonData;
	}
}
