/*
 * Builds an in-memory app configuration from a JSON response. parseStrJSONMobileAppSetting turns
 * the text into a JSONObject, and parseJSONMobileAppSetting copies the top-level keys and hands
 * the nested objects and arrays to the static parsers of the nested classes MobileSetting,
 * MobileSubscription and MobileTextBanner, and to Category. Banners are split into a
 * scrolling-text list and an image list by their type. Color strings become ARGB ints through
 * convertColor, which falls back to the initializer defaults. Each parser builds its own date
 * formatter from Constant.DATE_FORMAT and passes date strings to BaseApplication.parseDate.
 */
package com.app.ondemand.api;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.app.ondemand.BaseApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public-field holder filled by parseJSONMobileAppSetting; the integer flags hold whatever numbers
 * the server sends, read with optInt so a missing or non-numeric key becomes 0.
 */
public class MobileAppSetting {
    /**
     * Holds the JSON text of the response's "error" object; it stays null when the key is absent
     * or its value is not an object, such as a plain string.
     */
    public String error;
    public String address1;
    public String address2;
    public String age_message;
    public String city;
    public String fax;
    public String gender_message;
    public String id_message;
    public String name;
    public String name_message;
    public String phone;
    public String shortname;
    public String special_offer;
    public String state;
    public String time_zone;
    public String unauthorized_prompt;
    public String unique_code;
    public String email_message;
    public String welcome_message;
    public String zip_message;
    // ask
    public int ask_age_question = 0;
    public int ask_email_question = 0;
    public int ask_gender_question = 0;
    public int ask_id_question = 0;
    public int ask_name_question = 0;
    public int ask_zip_question = 0;
    // date
    public Date created_at;
    public Date updated_at;
    // ids
    public int business_id = 0;

    // other
    public int has_age_message = 0;
    public int has_email_message = 0;
    public int has_gender_message = 0;
    public int has_id_message = 0;
    public int has_name_message = 0;
    public int has_welcome_message = 0;
    public int has_zip_message = 0;
    public int id = 0;
    public int include_special_offer = 0;
    public int is_private = 0;
    /**
     * The initializers 1 for is_root and the show filters, and the zip value, are kept only by
     * objects not built through the parser, because parseJSONMobileAppSetting assigns each of
     * these from optInt, which yields 0 for a missing key.
     */
    public int is_root = 1;
    public int is_survey = 0;

    /**
     * banner_images receives every banner whose banner_type is not "scroll_text" (compared
     * case-insensitively), including banners with an empty type; banner_texts receives the rest,
     * both in array order.
     */
    public ArrayList<MobileTextBanner> banner_images = new ArrayList<MobileAppSetting.MobileTextBanner>();
    public ArrayList<MobileTextBanner> banner_texts = new ArrayList<MobileAppSetting.MobileTextBanner>();
    /**
     * Filled in array order from "mobile_categories" and "postable_categories"; entries for which
     * Category.parseJSONCategory returns null are dropped.
     */
    public ArrayList<Category> mobile_categories = new ArrayList<Category>();
    public MobileSetting mobile_setting;
    public MobileSubscription mobile_subscription;
    public ArrayList<Category> postable_categories = new ArrayList<Category>();
    public int show_age_filter = 1;
    public int show_gender_filter = 1;
    public int show_zip_filter = 1;
    public int zip = 94401;

    /**
     * Returns null for null or empty text; malformed text makes the JSONObject constructor throw
     * JSONException, which reaches the caller.
     */
    public static MobileAppSetting parseStrJSONMobileAppSetting(String jsonResonse) throws JSONException,
            ParseException {
        if (TextUtils.isEmpty(jsonResonse)) {
            return null;
        }
        JSONObject jObject = new JSONObject(jsonResonse);
        return parseJSONMobileAppSetting(jObject);
    }

    /**
     * Copies each known key onto a fresh object with the opt getters, so absent keys give "" for
     * strings and 0 for ints instead of exceptions; only an array element that is not an object
     * makes getJSONObject throw. Returns null only for a null argument.
     */
    public static MobileAppSetting parseJSONMobileAppSetting(JSONObject jObject)
            throws ParseException, JSONException {
        if (jObject == null) {
            return null;
        }

        MobileAppSetting mobileSetting = new MobileAppSetting();
        if (jObject.has("error")) {
            JSONObject err = jObject.optJSONObject("error");
            if (err != null) {
                mobileSetting.error = err.toString();
            }
        }

        // One formatter per call is shared by the created_at and updated_at conversions;
        // SimpleDateFormat is not thread-safe, so keeping it local means no other thread uses it.
        SimpleDateFormat format = new SimpleDateFormat(Constant.DATE_FORMAT);
        mobileSetting.address1 = jObject.optString("address1");
        mobileSetting.address2 = jObject.optString("address2");
        mobileSetting.age_message = jObject.optString("age_message");
        mobileSetting.ask_age_question = jObject.optInt("ask_age_question");
        mobileSetting.ask_email_question = jObject.optInt("ask_email_question");
        mobileSetting.ask_gender_question = jObject.optInt("ask_gender_question");
        mobileSetting.ask_id_question = jObject.optInt("ask_id_question");
        mobileSetting.ask_name_question = jObject.optInt("ask_name_question");
        mobileSetting.ask_zip_question = jObject.optInt("ask_zip_question");
        mobileSetting.business_id = jObject.optInt("business_id");
        mobileSetting.city = jObject.optString("city");
        String tmpDate = jObject.optString("created_at");
        mobileSetting.created_at = BaseApplication.parseDate(format, tmpDate);
        mobileSetting.email_message = jObject.optString("email_message");
        mobileSetting.fax = jObject.optString("fax");
        mobileSetting.gender_message = jObject.optString("gender_message");
        mobileSetting.has_age_message = jObject.optInt("has_age_message");
        mobileSetting.has_email_message = jObject.optInt("has_email_message");
        mobileSetting.has_gender_message = jObject.optInt("has_gender_message");
        mobileSetting.has_id_message = jObject.optInt("has_id_message");
        mobileSetting.has_name_message = jObject.optInt("has_name_message");
        mobileSetting.has_welcome_message = jObject.optInt("has_welcome_message");
        mobileSetting.has_zip_message = jObject.optInt("has_zip_message");
        mobileSetting.id = jObject.optInt("id");
        mobileSetting.id_message = jObject.optString("id_message");
        mobileSetting.include_special_offer = jObject.optInt("include_special_offer");
        mobileSetting.is_private = jObject.optInt("is_private");
        mobileSetting.is_root = jObject.optInt("is_root");
        mobileSetting.is_survey = jObject.optInt("is_survey");
        // Both nested parsers return null when their key is absent or not an object, so
        // mobile_setting and mobile_subscription can be null after parsing.
        mobileSetting.mobile_setting = MobileSetting.parseJSONMobileSetting(jObject
                .optJSONObject("mobile_setting"));
        mobileSetting.mobile_subscription = MobileSubscription.parseJSONMobileSubscription(jObject
                .optJSONObject("mobile_subscription"));
        JSONArray arrBanners = jObject.optJSONArray("mobile_text_banners");
        if (arrBanners != null) {
            for (int i = 0; i < arrBanners.length(); i++) {
                MobileTextBanner mobileTextBanner = MobileTextBanner.parseJSONMobileTextBanner(arrBanners
                        .getJSONObject(i));
                // Calling equalsIgnoreCase on the constant keeps the test null-safe; for example
                // type "Scroll_Text" goes to banner_texts, while "image" or "" goes to
                // banner_images.
                if ("scroll_text".equalsIgnoreCase(mobileTextBanner.banner_type)) {
                    mobileSetting.banner_texts.add(mobileTextBanner);
                } else {
                    mobileSetting.banner_images.add(mobileTextBanner);
                }
            }
        }
        mobileSetting.name = jObject.optString("name");
        mobileSetting.name_message = jObject.optString("name_message");
        mobileSetting.phone = jObject.optString("phone");
        mobileSetting.shortname = jObject.optString("shortname");
        mobileSetting.show_age_filter = jObject.optInt("show_age_filter");
        mobileSetting.show_gender_filter = jObject.optInt("show_gender_filter");
        mobileSetting.show_zip_filter = jObject.optInt("show_zip_filter");
        mobileSetting.special_offer = jObject.optString("special_offer");
        mobileSetting.state = jObject.optString("state");
        mobileSetting.time_zone = jObject.optString("time_zone");
        mobileSetting.unauthorized_prompt = jObject.optString("unauthorized_prompt");
        mobileSetting.unique_code = jObject.optString("unique_code");
        tmpDate = jObject.optString("updated_at");
        mobileSetting.updated_at = BaseApplication.parseDate(format, tmpDate);
        mobileSetting.welcome_message = jObject.optString("welcome_message");
        // zip is kept as an int, so a string value with leading zeros such as "02134" is coerced
        // by optInt to 2134.
        mobileSetting.zip = jObject.optInt("zip");
        mobileSetting.zip_message = jObject.optString("zip_message");
        JSONArray arrCategories = jObject.optJSONArray("mobile_categories");
        if (arrCategories != null) {
            for (int i = 0; i < arrCategories.length(); i++) {
                Category cat = Category.parseJSONCategory(arrCategories.getJSONObject(i));
                if (cat != null) {
                    mobileSetting.mobile_categories.add(cat);
                }
            }
        }
        arrCategories = jObject.optJSONArray("postable_categories");
        if (arrCategories != null) {
            for (int i = 0; i < arrCategories.length(); i++) {
                Category cat = Category.parseJSONCategory(arrCategories.getJSONObject(i));
                if (cat != null) {
                    mobileSetting.postable_categories.add(cat);
                }
            }
        }
        return mobileSetting;
    }

    /**
     * Only strings containing "#" reach Color.parseColor, which accepts forms like "#RRGGBB" or
     * "#AARRGGBB" and throws IllegalArgumentException for others; "#FF0000" gives 0xFFFF0000,
     * while "FF0000" without a hash returns defVal. A null color would throw NullPointerException,
     * which is why every caller checks TextUtils.isEmpty first.
     */
    private static int convertColor(String color, int defVal) {
        if (color.contains("#")) {
            return Color.parseColor(color);
        }

        return defVal;
    }
    
    /**
     * Display settings for the app; colors are ARGB ints, and the initializers are what remain
     * whenever the JSON omits a color or sends one without "#".
     */
    public static class MobileSetting {

    	public String amount = "0.0";
        public String app_bg_image;
        public String app_logo;
        public String app_payment_type = "Free App";
        public int background_color = 0xFFFFFFFF;
        public int brand_color = 0xFFF4AC26;
        /**
         * Field initializers run in declaration order, so this copies the brand_color default
         * declared just above; the parser later derives it again from the parsed brand color.
         */
        public int banner_bg_color = brand_color;
        public int scrolling_text_color = 0xFFFFFFFF;
        public String business_id;
        public Date created_at;
        public boolean enable_donation = false;
        public String font_name;
        public int id = 1;
        public int location_id = 4;
        public int text_color = 0xFF1A0C0C;
        public Date updated_at;
        public String message_footer;

        public String label_description = "Description";
        public String label_info = "Info";

        /**
         * Returns null for a null object; otherwise every key is read with an opt getter, so only
         * Color.parseColor can throw here, for a malformed value containing "#".
         */
        public static MobileSetting parseJSONMobileSetting(JSONObject jObject) throws ParseException {
            if (jObject == null) {
                return null;
            }

            MobileSetting appSetting = new MobileSetting();
            SimpleDateFormat format = new SimpleDateFormat(Constant.DATE_FORMAT);
            appSetting.amount = jObject.optString("amount");
            
            // The logo and background arrive as objects holding a "url" key; when either object is
            // absent its field stays null.
            JSONObject objLogo = jObject.optJSONObject("app_logo");
            if (objLogo != null) {
                appSetting.app_logo = objLogo.optString("url");
            }
            
            JSONObject objBg = jObject.optJSONObject("app_bg_image");
            if (objBg != null) {
                appSetting.app_bg_image = objBg.optString("url");
            }
            
            // "Free App" is used only when the key is absent, matching the initializer.
            appSetting.app_payment_type = jObject.optString("app_payment_type", "Free App" );

            String color = jObject.optString("background_color");
            if (!TextUtils.isEmpty(color)) {
                appSetting.background_color = convertColor(color, appSetting.background_color);
            }
            color = jObject.optString("brand_color");
            if (!TextUtils.isEmpty(color)) {
                appSetting.brand_color = convertColor(color, appSetting.brand_color);
            }
            // The banner background falls back to the brand color, which must already have been
            // parsed above; moved before that step, it would fall back to the default brand color.
            // The fallback applies both to an empty value and to a value without "#", which
            // convertColor turns into appSetting.brand_color.
            color = jObject.optString("banners_bg_color");
            if (!TextUtils.isEmpty(color)) {
                appSetting.banner_bg_color = convertColor(color, appSetting.brand_color);
            } else {
                appSetting.banner_bg_color = appSetting.brand_color;
            }
            appSetting.business_id = jObject.optString("business_id");
            String tmpDate = jObject.optString("created_at");
            appSetting.created_at = BaseApplication.parseDate(format, tmpDate);
            // optBoolean yields false for a missing key, matching the initializer.
            appSetting.enable_donation = jObject.optBoolean("enable_donation");
            appSetting.font_name = jObject.optString("font_name");
            // id and location_id become 0 when their keys are absent, replacing the initializers 1
            // and 4.
            appSetting.id = jObject.optInt("id");
            appSetting.location_id = jObject.optInt("location_id");

            String textcolor = jObject.optString("text_color");
            if (!TextUtils.isEmpty(textcolor)) {
                appSetting.text_color = convertColor(textcolor, appSetting.text_color);
            }
            textcolor = jObject.optString("scrolling_text_color");
            if (!TextUtils.isEmpty(textcolor)) {
                appSetting.scrolling_text_color = convertColor(textcolor, appSetting.scrolling_text_color);
            }
            tmpDate = jObject.optString("updated_at");
            appSetting.updated_at = BaseApplication.parseDate(format, tmpDate);
            // The labels and message_footer become "" when their keys are absent, replacing
            // initializers such as "Description", since no fallback is passed.
            appSetting.label_description = jObject.optString("label_description");
            appSetting.label_info = jObject.optString("label_info");
            appSetting.message_footer = jObject.optString("message_footer");

            return appSetting;
        }
    }
    
    /**
     * Each field except id is read with an explicit fallback equal to its initializer, so a
     * missing key keeps the default.
     */
    public static class MobileSubscription {

        public boolean ask_age = true;
        public boolean ask_gender = true;
        public boolean ask_name = false;
        public boolean ask_referrer = true;
        public boolean ask_zip = true;

        public int id = 0;
        public int is_active = 0;
        public int location_id = 4;
        public String monthly_fee = "10.0";
        public String app_name = "TEST_APP";
        public String stripe_public_key = "";


        /**
         * Returns null for a null object; optBoolean accepts a JSON boolean or the strings
         * "true"/"false", so {"ask_name":true} sets ask_name while an absent ask_zip stays true.
         */
        public static MobileSubscription parseJSONMobileSubscription(JSONObject jObject) throws ParseException {
            if (jObject == null) {
                return null;
            }

            MobileSubscription appSubscription = new MobileSubscription();

            appSubscription.ask_age = jObject.optBoolean("ask_age", true);
            appSubscription.ask_gender = jObject.optBoolean("ask_gender", true);
            appSubscription.ask_name = jObject.optBoolean("ask_name", false);
            appSubscription.ask_referrer = jObject.optBoolean("ask_referrer", true);
            appSubscription.ask_zip= jObject.optBoolean("ask_zip", true);

            // id has no fallback, so it becomes 0 when absent, which equals its initializer.
            appSubscription.id = jObject.optInt("id");
            appSubscription.is_active = jObject.optInt("is_active", 0);
            appSubscription.location_id = jObject.optInt("location_id", 4);
            appSubscription.monthly_fee = jObject.optString("monthly_fee", "10.0");

            appSubscription.stripe_public_key = jObject.optString("stripe_public_key", "");

            return appSubscription;
        }
    }

    /**
     * One banner entry; its banner_type decides which of the two MobileAppSetting banner lists it
     * joins.
     */
    public static class MobileTextBanner {
        public String banner_image;
        public String banner_type;
        public int click = 0;
        public Date created_at;
        public int id = 0;
        public int impression = 0;
        public int is_active = 4;
        public int location_id = 4;
        public String scroll_text;
        public Date updated_at;
        public String url;

        /**
         * Returns null for a null object; the nested "banner_image" object supplies only its
         * "url", and the numeric fields keep their initializer values as fallbacks.
         */
        public static MobileTextBanner parseJSONMobileTextBanner(JSONObject jObject) throws ParseException {
            if (jObject == null) {
                return null;
            }

            MobileTextBanner textBanner = new MobileTextBanner();
            SimpleDateFormat format = new SimpleDateFormat(Constant.DATE_FORMAT);
            JSONObject objImage = jObject.optJSONObject("banner_image");

            if (objImage != null) {
                textBanner.banner_image = objImage.optString("url");
            }

            textBanner.banner_type = jObject.optString("banner_type");
            textBanner.click = jObject.optInt("click", 0);

            String tmpDate = jObject.optString("created_at");
            textBanner.created_at = BaseApplication.parseDate(format, tmpDate);

            textBanner.id = jObject.optInt("id", 0);
            textBanner.impression = jObject.optInt("impression", 0);
            textBanner.is_active = jObject.optInt("is_active", 4);
            textBanner.location_id = jObject.optInt("location_id", 4);
            textBanner.scroll_text = jObject.optString("scroll_text");
            
            tmpDate = jObject.optString("updated_at");
            textBanner.updated_at = BaseApplication.parseDate(format, tmpDate);

            textBanner.url = jObject.optString("url");
            return textBanner;
        }
    }

    /**
     * Queues a download through the HttpTaskDownload singleton; on success it shows a toast and
     * saves the bitmap as imgName + ".jpg" through BaseApplication.saveToStorage, and on failure
     * it shows a toast with imgName and the message.
     */
    @SuppressWarnings("unused")
    private static void downloadImage(final String imgName, String url) {
        // Null, empty or relative URLs return without queuing; the "http" prefix test also admits
        // "https" addresses.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return;
        }

        HttpTaskDownload.getInstance().addDownload(url, new HttpTaskDownload.HttpDownloadTaskHandler() {

            @Override
            public void taskFailed(final int taskId, final String msg) {
                BaseApplication.makeToastMsg(imgName + ": " + msg);
            }

            @Override
            public void taskCompletedSuccessful(final int taskId, final Bitmap result) {
                BaseApplication.makeToastMsg(imgName + ": Download successfully");
                BaseApplication.saveToStorage(imgName + ".jpg", result);
            }
        });
    }
}
