package com.app.ondemand.api;

import com.app.ondemand.AppData;

/**
 * App-wide constants. APP_NAME, TARGET_TYPE and BASE_URL are filled in by BaseApplication when
 * the process starts.
 */
public class Constant {
    public static String APP_NAME;
    /**
     * 1 for production, 0 for staging.
     */
    public static int TARGET_TYPE = 0;
    /**
     * Must be set before any request, or the URL would start with "null".
     */
    public static String BASE_URL;

    /**
     * Timestamp pattern of the server, e.g. "2014-03-05T10:20:30.000Z".
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String TOS_URL = "/terms_of_service";

    /**
     * 24.2 km × 0.621371 ≈ 15.04 miles, which the detail screen shows as "15.0 mis".
     */
    private static final double MILES_PER_KM = 0.621371;

    public static String appName() {
        return APP_NAME;
    }

    /**
     * No separator is added, so path must begin with "/".
     */
    public static String getAPIUrl(String path) {
        return BASE_URL + path;
    }

    /**
     * Same rule as the login check: "Free App", ignoring case.
     */
    public static boolean isFreeApp(String paymentType) {
        // A null paymentType gives false.
        return "Free App".equalsIgnoreCase(paymentType);
    }

    /**
     * Empty until the settings with their subscription are loaded.
     */
    public static String getStripePublicKey() {
        if (AppData.SETTINGS == null || AppData.SETTINGS.mobile_subscription == null) {
            return "";
        }
        return AppData.SETTINGS.mobile_subscription.stripe_public_key;
    }

    public static double convertToMile(double km) {
        return km * MILES_PER_KM;
    }
}
