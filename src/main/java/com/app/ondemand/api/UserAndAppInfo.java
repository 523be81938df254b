/*
 * Parses a user's account record from JSON into UserAndAppInfo, which adds account, sign-in and
 * payment fields to the profile fields it inherits from CommonInfo. The string overload turns the
 * response text into a JSONObject and delegates to the object overload, and
 * UserAndAppInfoFromUserInfo builds one from an already-parsed UserInfo instead of from JSON.
 */
package com.app.ondemand.api;

import android.text.TextUtils;

import com.app.ondemand.BaseApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAndAppInfo extends CommonInfo {

    public String authentication_token;

    // date
    public Date created_at;
    public Date current_sign_in_at;
    public String current_sign_in_ip;

    public int business_id;
    public String donation_amount;
    public double donation_monthly;
    public String encrypted_password;
    public int id;
    public int is_active;
    public String last_4_digits;
    // other
    public Date last_sign_in_at;
    public String last_sign_in_ip;
    public int location_id;
    public String password;
    public Date remember_created_at;
    public Date reset_password_sent_at;
    public String reset_password_token;

    public int sign_in_count;
    public String stripe_id;
    public String stripe_token;
    public Date updated_at;

    /**
     * Reads keys from the top level of the object, not from a "mobile_user" wrapper as
     * UserInfo.parseJSONUser does; absent keys give "" or 0, and the dates go through
     * BaseApplication.parseDate with one shared formatter.
     */
    public static UserAndAppInfo parseJSONUser(JSONObject jObject) throws JSONException {
        if (jObject == null) {
            return null;
        }

        UserAndAppInfo user = new UserAndAppInfo();
        if (jObject.has("error")) {
            JSONObject err = jObject.optJSONObject("error");
            if (err != null) {
                user.error = err.toString();
            }
        }
        // A "message" key overrides any recorded "error" object, so a response carrying both ends
        // up with the message text in error.
        if (jObject.has("message")) {
            user.error = jObject.optString("message");
        }

        SimpleDateFormat format = new SimpleDateFormat(Constant.DATE_FORMAT);
        user.authToken = jObject.optString("auth_token");
        user.birthYear = jObject.optInt("birth_year");
        user.email = jObject.optString("email");
        user.gender = jObject.optString("gender");
        user.phoneNumber = jObject.optString("phone_number");
        user.zipCode = jObject.optInt("zip_code");
        user.authentication_token = jObject.optString("authentication_token");
        user.business_id = jObject.optInt("business_id");
        String tmpDate = jObject.optString("created_at");
        user.created_at = BaseApplication.parseDate(format, tmpDate);

        tmpDate = jObject.optString("current_sign_in_at");
        user.current_sign_in_at = BaseApplication.parseDate(format, tmpDate);
        user.current_sign_in_ip = jObject.optString("current_sign_in_ip");

        // donation_amount is never null after parsing; an absent key gives "".
        if (jObject.has("donation_amount")) {
            user.donation_amount = jObject.optString("donation_amount");
        } else {
            user.donation_amount = "";
        }
        user.encrypted_password = jObject.optString("encrypted_password");
        user.id = jObject.optInt("id");
        // optBoolean gives false for a missing key and for values that are neither a boolean nor
        // the string "true" or "false", so a numeric 1 is stored here as 0.
        user.is_active = (jObject.optBoolean("is_active") ? 1 : 0);
        user.last_4_digits = jObject.optString("last_4_digits");

        tmpDate = jObject.optString("last_sign_in_at");
        user.last_sign_in_at = BaseApplication.parseDate(format, tmpDate);
        user.last_sign_in_ip = jObject.optString("last_sign_in_ip");
        user.location_id = jObject.optInt("location_id");

        tmpDate = jObject.optString("remember_created_at");
        user.remember_created_at = BaseApplication.parseDate(format, tmpDate);

        tmpDate = jObject.optString("reset_password_sent_at");
        user.reset_password_sent_at = BaseApplication.parseDate(format, tmpDate);
        user.reset_password_token = jObject.optString("reset_password_token");

        user.sign_in_count = jObject.optInt("sign_in_count");
        user.stripe_id = jObject.optString("stripe_id");
        user.stripe_token = jObject.optString("stripe_token");
        tmpDate = jObject.optString("updated_at");
        user.updated_at = BaseApplication.parseDate(format, tmpDate);

        return user;
    }

    /**
     * Returns null for null or empty text; malformed text throws JSONException from the JSONObject
     * constructor.
     */
    public static UserAndAppInfo parseJSONUser(String jsonResonse) throws JSONException, ParseException {
        if (TextUtils.isEmpty(jsonResonse)) {
            return null;
        }
        JSONObject jObject = new JSONObject(jsonResonse);
        return parseJSONUser(jObject);
    }
    
    /**
     * Copies only the profile fields and the password; the account, sign-in and payment fields
     * keep their Java defaults of null or 0, and UserInfo's username and passwordConfirm are not
     * copied.
     */
    public static UserAndAppInfo UserAndAppInfoFromUserInfo(UserInfo info) {
        if (info == null) {
            return null;
        }
        
        UserAndAppInfo user = new UserAndAppInfo();
        user.birthYear = info.birthYear;
        user.authToken = info.authToken;
        user.email = info.email;
        user.gender = info.gender;
        user.password = info.password;
        user.phoneNumber = info.phoneNumber;
        user.zipCode = info.zipCode;

        return user;
    }
}
