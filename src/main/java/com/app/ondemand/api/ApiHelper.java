/*
 * Builds the request paths under /api/v1/app for settings, gallery, password, sign-out and offer
 * calls, and hands each to an HttpTask. GET calls carry every argument in the query string through
 * encode, while POST calls send a JSON body made by jsonObject. The full URL is
 * Constant.getAPIUrl(path), so BASE_URL must be set before any call. Answers reach the caller's
 * handler; nothing is returned here.
 */
package com.app.ondemand.api;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the server calls on Constant.BASE_URL and runs each as an HttpTask.
 */
public class ApiHelper {
    private static final String API = "/api/v1/app";
    private static ApiHelper sInstance;

    public static ApiHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ApiHelper();
        }
        return sInstance;
    }

    public void getMobileAppSetting(String appName, HttpTask.HttpTaskHandler handler) {
        apiGetConnect(API + "/settings?app_name=" + encode(appName), handler);
    }

    public void apiPostConnect(Context context, String path, HttpTask.HttpTaskHandler handler, JSONObject body) {
        new HttpTask("POST", Constant.getAPIUrl(path), body.toString(), handler).execute();
    }

    public void apiPutConnect(Context context, String path, HttpTask.HttpTaskHandler handler, JSONObject body) {
        new HttpTask("PUT", Constant.getAPIUrl(path), body.toString(), handler).execute();
    }

    private void apiGetConnect(String path, HttpTask.HttpTaskHandler handler) {
        // GET sends no body, so HttpTask sets no Content-Type and does not open the output stream.
        new HttpTask("GET", Constant.getAPIUrl(path), null, handler).execute();
    }

    public void getGallery(Context context, String token, HttpTask.HttpTaskHandler handler) {
        apiGetConnect(API + "/gallery?auth_token=" + encode(token), handler);
    }

    public void retrievePassword(Context context, HttpTask.HttpTaskHandler handler, String email) {
        apiPostConnect(context, API + "/passwords", handler, jsonObject("email", email));
    }

    public void signout(Context context, String token, HttpTask.HttpTaskHandler handler) {
        apiPostConnect(context, API + "/sign_out", handler, jsonObject("auth_token", token));
    }

    public void getSuggestionAds(String appName, String search, HttpTask.HttpTaskHandler handler) {
        apiGetConnect(API + "/ads/suggestions?app_name=" + encode(appName) + "&search=" + encode(search), handler);
    }

    /**
     * type is 102 (search), 103 (kept) or 104 (redeemed); a null search asks for the whole
     * collection; pages count from 1.
     */
    public void getAdsCollection(int type, String token, int zip, String search, int sort, int page,
            HttpTask.HttpTaskHandler handler) {
        // For example type 103, zip 94401, sort 0, page 1 and search "tea cup" give
        // /api/v1/app/ads?type=103&auth_token=...&zip_code=94401&sort=0&page=1&search=tea+cup. The
        // numbers need no encoding.
        String path = API + "/ads?type=" + type + "&auth_token=" + encode(token) + "&zip_code=" + zip
                + "&sort=" + sort + "&page=" + page;
        // With a null search the parameter is left out entirely, rather than sent as an empty
        // search=.
        if (search != null) {
            path += "&search=" + encode(search);
        }
        apiGetConnect(path, handler);
    }

    public void getAdsDetail(String token, String adId, HttpTask.HttpTaskHandler handler) {
        apiGetConnect(API + "/ads/" + encode(adId) + "?auth_token=" + encode(token), handler);
    }

    public void postKeepAnAds(Context context, String token, int adId, HttpTask.HttpTaskHandler handler) {
        apiPostConnect(context, API + "/ads/" + adId + "/keep", handler, jsonObject("auth_token", token));
    }

    public void postReemptAnAds(Context context, String token, int adId, HttpTask.HttpTaskHandler handler) {
        apiPostConnect(context, API + "/ads/" + adId + "/redeem", handler, jsonObject("auth_token", token));
    }

    private JSONObject jsonObject(String key, String value) {
        JSONObject jObject = new JSONObject();
        try {
            // Every POST body carries app_name from Constant.appName() besides the one given pair,
            // e.g. {"app_name":...,"email":...} for retrievePassword.
            jObject.put("app_name", Constant.appName());
            jObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject;
    }

    private static String encode(String value) {
        // A null value becomes an empty parameter. The encoder turns a space into + and & into
        // %26, so a value cannot add a parameter of its own. The catch sends the value unencoded.
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
