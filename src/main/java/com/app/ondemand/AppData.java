/*
 * Holds, as process-wide statics, the signed-in user, the last known position and the loaded app
 * settings, plus shared constants used as type and screen ids. setLoggedData fills the login
 * fields from a user record, and clearLoggedData empties them along with the saved user
 * preference.
 */
package com.app.ondemand;

import com.app.ondemand.api.MobileAppSetting;
import com.app.ondemand.api.UserAndAppInfo;
import com.app.ondemand.utils.PrefUtils;

public class AppData {
	public static class LoginData{
		public static UserAndAppInfo USER;
		public static double latitude=0, longtitude=0;
		public static int zipcode;
		public static String stripeToken;
		public static String stripeID;
		public static String authToken=null;
		
		public static String latString(){
			return String.valueOf(latitude);
		}
		
		public static String longString(){
			return String.valueOf(longtitude);
		}
		
		/**
		 * A null user returns false and leaves every field as it was.
		 */
		public static boolean setLoggedData(UserAndAppInfo user){

			if (user == null) {
				return false;
			}

			USER = user;
			authToken = user.authToken;

			zipcode = user.zipCode;
			stripeToken = user.stripe_token;
			stripeID = user.stripe_id;
			return true;
		}
		
		public static void setLatLong(double lat, double longt) {
			latitude = lat;
			longtitude = longt;
		}

		/**
		 * latitude and longtitude are not reset here, so distances still use the last position
		 * after sign-out.
		 */
		public static void clearLoggedData(){
			PrefUtils.putStringSharedPref(BaseApplication.getContext(), PREF_USER, "");
			USER=null;
			authToken=null;
			zipcode=0;
			stripeToken=null;
			stripeID=null;
		}
		
	}
	
	public static MobileAppSetting SETTINGS;
	
	public static final int ADS_TYPE_REDEEM = 1;

	public static final String FEE_CHARGE_TYPE = "membershipFee";
	public static final int FEE_MONTHLY = 1;
	public static final int FEE_DONATION = 2;
	public static final int FEE_ALL = 3;
	
	public static String PREF_USER = "USER";
	public static String PREF_SETTING = "SETTINGS";
	
	public static final int ACCOUNT_INFO = 101, SEARCH=102, YOUR_COLLECTION=103, PAST_REDEMPT=104;
	public static final int ADS_NOT_INFO = -1;
}
