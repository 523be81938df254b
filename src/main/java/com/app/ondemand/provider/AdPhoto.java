/*
 * Builds an AdPhoto from a JSON photo record: ids and dates sit at the top level, the image URL
 * under ad_photo.url and the thumbnail under ad_photo.thumb.url.
 */
package com.app.ondemand.provider;

import com.app.ondemand.BaseApplication;
import com.app.ondemand.api.Constant;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AdPhoto {
	public int ad_id;
	public Date created_at;
	public int id;
	public Date updated_at;
	public String thumb;
	public String url;
	public static AdPhoto parseJsonData(JSONObject jObjObject ){
    	if ( jObjObject ==null ) return null;
    	AdPhoto jsonData = new AdPhoto();
    	jsonData.ad_id = jObjObject.optInt("ad_id");
    	jsonData.id= jObjObject.optInt("id");
    	
    	JSONObject jsonObject = jObjObject.optJSONObject("ad_photo");
    	if ( jsonObject!=null ){
    		jsonData.url = jsonObject.optString("url");
    		// optString reads a JSON null as the text null, so that text is mapped to a Java null;
    		// url also stays null when ad_photo is absent.
    		if ( jsonData.url.equalsIgnoreCase("null") ){ jsonData.url =null;}
        	jsonObject = jsonObject.optJSONObject("thumb");
        	if ( jsonObject!=null ){
        		// thumb stays null unless both ad_photo and its nested thumb object exist.
        		jsonData.thumb = jsonObject.optString("url");
        		if ( jsonData.thumb.equalsIgnoreCase("null") ){ jsonData.thumb =null;}
        	}
    	}
    	SimpleDateFormat sdf = new SimpleDateFormat(Constant.DATE_FORMAT);
    	String tmpDate = jObjObject.optString("created_at");
    	jsonData.created_at = BaseApplication.parseDate(sdf,tmpDate);
    	
    	tmpDate = jObjObject.optString("updated_at");
    	jsonData.updated_at = BaseApplication.parseDate(sdf,tmpDate);
		return jsonData;
	}
}
