/*
 * Parses user profile data from JSON into UserInfo, which adds username and password fields to the
 * ones it inherits from CommonInfo. parseJSONUser reads a response whose profile sits under
 * "mobile_user", while parseJSONUpdateInfo reads the same profile keys from the top level.
 */
package com.app.ondemand.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends CommonInfo {
    public String username;
    public String password;
    public String passwordConfirm;

    public static UserInfo parseJSONUser(JSONObject jObject) throws JSONException {
        if (jObject == null) {
            return null;
        }

        UserInfo user = new UserInfo();
        // The error is recorded; when "mobile_user" is missing the method returns the user with
        // only that error, or null when there is none.
        if (jObject.has("error")) {
            JSONObject err = jObject.optJSONObject("error");
            if (err != null) {
                user.error = err.toString();
            }
        }
        JSONObject mobileUser = jObject.optJSONObject("mobile_user");
        if (mobileUser == null) {
            return user.error == null ? null : user;
        }

        // Absent keys inside mobile_user give "" for strings and 0 for birth_year and zip_code.
        user.authToken = mobileUser.optString("auth_token");
        user.birthYear = mobileUser.optInt("birth_year");
        user.email = mobileUser.optString("email");
        user.gender = mobileUser.optString("gender");
        user.password = mobileUser.optString("password");
        user.passwordConfirm = mobileUser.optString("password_confirmation");
        user.phoneNumber = mobileUser.optString("phone_number");
        user.username = mobileUser.optString("username");
        user.zipCode = mobileUser.optInt("zip_code");

        return user;
    }

    /**
     * Returns null for null or empty text; malformed text throws JSONException from the JSONObject
     * constructor.
     */
    public static UserInfo parseJSONUser(String jsonResonse) throws JSONException {
        if (TextUtils.isEmpty(jsonResonse)) {
            return null;
        }
        JSONObject jObject = new JSONObject(jsonResonse);
        return parseJSONUser(jObject);
    }

    /**
     * Unlike parseJSONUser, this never records an error and never returns null for non-empty text;
     * username comes from the "name" key here, and both password fields stay null.
     */
    public static UserInfo parseJSONUpdateInfo(String response) throws JSONException {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        JSONObject jObject = new JSONObject(response);
        UserInfo user = new UserInfo();

        user.authToken = jObject.optString("auth_token");
        user.birthYear = jObject.optInt("birth_year");
        user.email = jObject.optString("email");
        user.gender = jObject.optString("gender");
        user.phoneNumber = jObject.optString("phone_number");
        user.username = jObject.optString("name");
        user.zipCode = jObject.optInt("zip_code");

        return user;
    }
}
