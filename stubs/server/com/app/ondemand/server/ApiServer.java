/*
 * Replacement for the app's REST server, which cannot be had here. It serves the calls that
 * ApiHelper makes, from in-memory state seeded by data.json in stubs/server, and the placeholder
 * images in stubs/server/images. It listens on 127.0.0.1 on a free port; the tests and the start
 * launcher run it in the same process and point Constant.BASE_URL at url().
 */
package com.app.ondemand.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every path is routed through handle, and requests are served one at a time under the instance's
 * monitor. As a result, the account and token maps are never changed by two requests at once, and
 * any code holding this monitor delays all answers.
 */
public class ApiServer implements HttpHandler {

    private static final String API = "/api/v1/app";
    /**
     * Page n covers list positions (n-1)*5 to (n-1)*5+4; page 2 gives positions 5 to 9.
     */
    private static final int PAGE_SIZE = 5;
    /**
     * The mean Earth radius, used by the haversine formula in withDistance.
     */
    private static final double EARTH_RADIUS_M = 6371000;

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final File mDir;
    private final JSONObject mSettings;
    private final JSONObject mZips;
    /**
     * Seed order; because Collections.sort is stable, this is also the order of offers that
     * compare equal.
     */
    private final List<JSONObject> mAds = new ArrayList<JSONObject>();
    /**
     * Keyed by lower-cased email. mTokens maps each issued auth token to the same Account objects,
     * for as long as the account is signed in.
     */
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, Account> mTokens = new HashMap<String, Account>();
    /**
     * Account ids start at 1 and are never reused, even after an account is cancelled.
     */
    private int mLastAccountId = 0;

    /**
     * A member account. It is made inactive and becomes active only through update_payment.
     */
    private static class Account {
        int id;
        String email;
        String password;
        String phone = "";
        String name = "";
        /**
         * A numeric zip is also the key into mZips, turned into text, for distances on single
         * offers.
         */
        int zip;
        int birthYear;
        String gender = "";
        String referrer = "";
        boolean active = false;
        double donationMonthly;
        String donationAmount = "";
        String token;
        /**
         * Ad ids the member kept or redeemed, in the order they were added; keepOrRedeem keeps
         * each list free of duplicates.
         */
        final List<Integer> kept = new ArrayList<Integer>();
        final List<Integer> redeemed = new ArrayList<Integer>();
    }

    /**
     * Starts a server on the data in stubs/server, read from the working directory.
     */
    public static ApiServer start() throws IOException {
        return new ApiServer(new File("stubs/server"));
    }

    public ApiServer(File dir) throws IOException {
        mDir = dir;
        // Port 0 lets the system pick a free port, so several servers can run side by side; the
        // backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        String data = new String(Files.readAllBytes(new File(dir, "data.json").toPath()), "UTF-8");
        try {
            // Each {base} in the seed text becomes this server's own address before parsing, so
            // URLs in the data point back to this server's port.
            JSONObject seed = new JSONObject(data.replace("{base}", mBaseUrl));
            mSettings = seed.getJSONObject("settings");
            mZips = seed.getJSONObject("zips");
            JSONArray ads = seed.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                mAds.add(ads.getJSONObject(i));
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so that IOException stays the constructor's
            // only checked exception.
            throw new IOException("Bad data.json: " + e.getMessage());
        }
        // The root context takes every path; route does the real dispatch.
        mServer.createContext("/", this);
        mServer.start();
    }

    public String url() {
        return mBaseUrl;
    }

    /**
     * The settings the server answers with; a test may change them before the app asks.
     */
    public JSONObject settings() {
        return mSettings;
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            synchronized (this) {
                // The body is read and parsed inside the lock. A body that is not JSON, or one
                // missing a needed object, ends in the 400 answer below.
                route(exchange, exchange.getRequestMethod() + " " + path, query, readBody(exchange));
            }
        } catch (JSONException e) {
            send(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    /**
     * Dispatches on "METHOD path". The order matters: exact paths such as /ads/suggestions and
     * /ads are tested before the /ads/ prefixes, or "suggestions" would be taken as an offer id.
     */
    private void route(HttpExchange exchange, String call, Map<String, String> query, JSONObject body)
            throws IOException, JSONException {
        if (call.equals("GET " + API + "/settings")) {
            send(exchange, 200, mSettings.toString());
        } else if (call.equals("POST " + API + "/registrations")) {
            register(exchange, body.getJSONObject("mobile_user"));
        } else if (call.equals("POST " + API + "/sign_in")) {
            // An unknown login and a wrong password get the same 401 answer.
            Account account = mAccounts.get(key(body.optString("login")));
            if (account == null || !account.password.equals(body.optString("password"))) {
                send(exchange, 401, "Invalid email or password.");
                return;
            }
            // An account that is already signed in keeps its token, so repeated sign-ins share one
            // token until sign_out clears it.
            if (account.token == null) {
                account.token = UUID.randomUUID().toString();
                mTokens.put(account.token, account);
            }
            send(exchange, 200, userJson(account).toString());
        } else if (call.equals("POST " + API + "/passwords")) {
            if (mAccounts.containsKey(key(body.optString("email")))) {
                send(exchange, 200, "{}");
            } else {
                send(exchange, 422, "No account has this email.");
            }
        } else if (call.equals("POST " + API + "/sign_out")) {
            // The token is removed, so a second sign_out with the same token gets 404.
            Account account = mTokens.remove(body.optString("auth_token"));
            if (account == null) {
                send(exchange, 404, "Invalid token.");
                return;
            }
            account.token = null;
            send(exchange, 200, "{}");
        } else if (call.equals("POST " + API + "/registrations/update_payment")) {
            // The token is looked up directly instead of through authorize, because authorize
            // refuses an unpaid account with 402 in a paid app, and paying is how such an account
            // becomes active.
            updatePayment(exchange, mTokens.get(body.optString("auth_token")), body.getJSONObject("mobile_user"));
        } else if (call.startsWith("PUT " + API + "/users/")) {
            // The user id in the path is not read; the account comes from the token alone.
            Account account = authorize(exchange, body.optString("auth_token"));
            if (account != null) {
                updateUser(exchange, account, body.getJSONObject("mobile_user"));
            }
        } else if (call.equals("POST " + API + "/settings/cancel_account")) {
            Account account = authorize(exchange, body.optString("auth_token"));
            if (account != null) {
                // The account leaves both maps, so its email can register again and its token
                // stops working.
                mAccounts.remove(key(account.email));
                mTokens.remove(account.token);
                send(exchange, 200, "{}");
            }
        } else if (call.equals("GET " + API + "/gallery")) {
            if (authorize(exchange, query.get("auth_token")) != null) {
                // Flattens the photos of all offers into one list, in seed order.
                JSONArray photos = new JSONArray();
                for (JSONObject ad : mAds) {
                    JSONArray adPhotos = ad.getJSONArray("ad_photos");
                    for (int i = 0; i < adPhotos.length(); i++) {
                        photos.put(adPhotos.get(i));
                    }
                }
                send(exchange, 200, photos.toString());
            }
        } else if (call.equals("GET " + API + "/ads/suggestions")) {
            // No token is needed here. A missing search becomes "", which every non-empty title or
            // tag contains.
            send(exchange, 200, suggestions(lower(query.get("search"))).toString());
        } else if (call.equals("GET " + API + "/ads")) {
            Account account = authorize(exchange, query.get("auth_token"));
            if (account != null) {
                sendAds(exchange, account, query);
            }
        } else if (call.startsWith("GET " + API + "/ads/")) {
            Account account = authorize(exchange, query.get("auth_token"));
            // The offer id is the rest of the path and is compared as text. When authorize has
            // refused the token, it has already answered, so nothing more is sent.
            JSONObject ad = findAd(call.substring(("GET " + API + "/ads/").length()));
            if (account != null && ad == null) {
                send(exchange, 422, "No such offer.");
            } else if (account != null) {
                // The distance is measured from the account's own zip code, not from a query
                // parameter.
                send(exchange, 200, withDistance(ad, mZips.optJSONArray(String.valueOf(account.zip))).toString());
            }
        } else if (call.startsWith("POST " + API + "/ads/")) {
            // "12/keep" splits into id 12 and action "keep"; a path without an action passes "",
            // which keepOrRedeem refuses.
            String[] idAndAction = call.substring(("POST " + API + "/ads/").length()).split("/");
            Account account = authorize(exchange, body.optString("auth_token"));
            if (account != null) {
                keepOrRedeem(exchange, account, findAd(idAndAction[0]), idAndAction.length > 1 ? idAndAction[1] : "");
            }
        } else if (call.startsWith("GET /images/")) {
            sendImage(exchange, call.substring("GET /images/".length()));
        } else {
            send(exchange, 400, "Unknown call " + call);
        }
    }

    /**
     * Validation errors come first (422 with a message), then a taken email (205). A new account
     * starts inactive but gets a token at once, so registering also signs it in. The answer wraps
     * the fields in "mobile_user" and names the name "username", unlike the flat userJson.
     */
    private void register(HttpExchange exchange, JSONObject user) throws IOException, JSONException {
        String error = checkAccount(user);
        if (error != null) {
            send(exchange, 422, error);
            return;
        }
        if (mAccounts.containsKey(key(user.getString("email")))) {
            send(exchange, 205, null);
            return;
        }
        Account account = new Account();
        account.id = ++mLastAccountId;
        account.email = user.getString("email");
        account.token = UUID.randomUUID().toString();
        storeFields(account, user);
        mAccounts.put(key(account.email), account);
        mTokens.put(account.token, account);
        JSONObject mobileUser = new JSONObject();
        mobileUser.put("auth_token", account.token);
        mobileUser.put("email", account.email);
        mobileUser.put("phone_number", account.phone);
        mobileUser.put("username", account.name);
        mobileUser.put("zip_code", account.zip);
        mobileUser.put("birth_year", account.birthYear);
        mobileUser.put("gender", account.gender);
        send(exchange, 200, new JSONObject().put("mobile_user", mobileUser).toString());
    }

    /**
     * The payment is the Stripe token: without one the account stays as it is.
     */
    private void updatePayment(HttpExchange exchange, Account account, JSONObject user)
            throws IOException, JSONException {
        // A null account means the token was not found in mTokens.
        if (account == null) {
            send(exchange, 404, "Invalid token.");
            return;
        }
        String stripeToken = user.optString("stripe_token");
        // Both an empty token and the text null are refused, and the account stays inactive.
        if (stripeToken.isEmpty() || stripeToken.equals("null")) {
            send(exchange, 422, "A card token is needed for the payment.");
            return;
        }
        account.active = true;
        // A missing monthly donation is stored as 0.
        account.donationMonthly = user.optDouble("donation_monthly", 0);
        account.donationAmount = user.optString("donation_amount");
        send(exchange, 200, userJson(account).toString());
    }

    private void updateUser(HttpExchange exchange, Account account, JSONObject user) throws IOException, JSONException {
        String error = checkAccount(user);
        Account owner = mAccounts.get(key(user.getString("email")));
        // An account may keep its own email; only an email held by another account is refused.
        if (error == null && owner != null && owner != account) {
            error = "Email has already been taken.";
        }
        if (error != null) {
            send(exchange, 422, error);
            return;
        }
        // The old key is removed before the new one is added. For a change only in letter case the
        // key is the same, and the reverse order would delete the entry just stored.
        mAccounts.remove(key(account.email));
        account.email = user.getString("email");
        mAccounts.put(key(account.email), account);
        storeFields(account, user);
        send(exchange, 200, userJson(account).toString());
    }

    private static String checkAccount(JSONObject user) {
        String password = user.optString("password");
        if (!user.optString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "Email is invalid.";
        } else if (password.length() < 6) {
            return "Password is too short (minimum is 6 characters).";
        } else if (!password.equals(user.optString("password_confirmation"))) {
            return "Password confirmation doesn't match Password.";
        }
        return null;
    }

    private static void storeFields(Account account, JSONObject user) {
        // The password is always overwritten, with "" when absent. The other fields keep their old
        // value when the request leaves them out.
        account.password = user.optString("password");
        account.phone = user.optString("phone_number", account.phone);
        account.name = user.optString("username", account.name);
        account.zip = user.optInt("zip_code", account.zip);
        account.birthYear = user.optInt("birth_year", account.birthYear);
        account.gender = user.optString("gender", account.gender);
        account.referrer = user.optString("referrer", account.referrer);
    }

    /**
     * The flat user shape returned by sign_in, update_payment and user updates.
     */
    private static JSONObject userJson(Account account) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("id", account.id);
        user.put("auth_token", account.token);
        user.put("email", account.email);
        user.put("phone_number", account.phone);
        user.put("name", account.name);
        user.put("zip_code", account.zip);
        user.put("birth_year", account.birthYear);
        user.put("gender", account.gender);
        user.put("is_active", account.active);
        user.put("donation_monthly", account.donationMonthly);
        user.put("donation_amount", account.donationAmount);
        return user;
    }

    /**
     * The account of a call that carries a token, or null after answering 404 for an unknown
     * token, or 402 for an account that has not paid in a paid app.
     */
    private Account authorize(HttpExchange exchange, String token) throws IOException {
        Account account = mTokens.get(token);
        // A missing token (null) is not a key in mTokens either, so it gets the same 404.
        if (account == null) {
            send(exchange, 404, "Invalid token.");
        } else if (!account.active && !"Free App".equalsIgnoreCase(
                mSettings.optJSONObject("mobile_setting").optString("app_payment_type"))) {
            send(exchange, 402, "This account has no payment yet.");
            account = null;
        }
        return account;
    }

    /**
     * Distinct offer titles and tags that hold the text.
     */
    private JSONArray suggestions(String search) {
        // A LinkedHashSet drops repeated words and keeps them in the order first found. Matching
        // ignores case, but each word is returned as written.
        Set<String> found = new LinkedHashSet<String>();
        for (JSONObject ad : mAds) {
            List<String> words = new ArrayList<String>();
            words.add(ad.optString("title"));
            for (String tag : ad.optString("tags").split(",")) {
                // An empty tags string splits into one empty word, which the isEmpty check below
                // skips.
                words.add(tag.trim());
            }
            for (String word : words) {
                if (!word.isEmpty() && lower(word).contains(search)) {
                    found.add(word);
                }
            }
        }
        return new JSONArray(found);
    }

    /**
     * Type 102 searches all offers, 103 the kept ones and 104 the redeemed ones; an empty search
     * takes them all. Sort 0 is relevancy, 1 distance from the zip code's centre, 2 title and 3
     * newest first. Pages count from 1; past the last one the page is empty.
     */
    private void sendAds(HttpExchange exchange, Account account, Map<String, String> query)
            throws IOException, JSONException {
        int type = parseInt(query.get("type"));
        final String search = lower(query.get("search"));
        final int sort = parseInt(query.get("sort"));
        // Any type other than 103 or 104, including a missing one (0), searches every offer.
        List<JSONObject> source = type == 103 ? adsOf(account.kept) : type == 104 ? adsOf(account.redeemed) : mAds;
        // An unknown or missing zip code gives no centre, so no distance is added and sort 1 keeps
        // the seed order.
        JSONArray centre = mZips.optJSONArray(query.get("zip_code"));
        List<JSONObject> ads = new ArrayList<JSONObject>();
        for (JSONObject ad : source) {
            if (search.isEmpty() || rank(ad, search) < 3) {
                ads.add(withDistance(ad, centre));
            }
        }
        Collections.sort(ads, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                switch (sort) {
                case 1:
                    // An offer without a distance counts as 0 metres.
                    return Double.compare(left.optDouble("distance", 0), right.optDouble("distance", 0));
                case 2:
                    return left.optString("title").compareToIgnoreCase(right.optString("title"));
                case 3:
                    // created_at is compared as text in reverse, which gives newest first when all
                    // timestamps share one sortable text form.
                    return right.optString("created_at").compareTo(left.optString("created_at"));
                default:
                    // Title matches come before message matches, which come before tag matches.
                    // With no search, everything compares equal and the seed order stays.
                    return search.isEmpty() ? 0 : rank(left, search) - rank(right, search);
                }
            }
        });
        JSONArray page = new JSONArray();
        // A missing page, 0 or a negative page is treated as page 1.
        int from = (Math.max(parseInt(query.get("page")), 1) - 1) * PAGE_SIZE;
        for (int i = from; i < ads.size() && i < from + PAGE_SIZE; i++) {
            page.put(ads.get(i));
        }
        send(exchange, 200, page.toString());
    }

    /**
     * 0 when the title holds the text, 1 the message, 2 the tags, 3 none of them.
     */
    private static int rank(JSONObject ad, String search) {
        // The array's order is the rank, and no match returns 3, its length.
        String[] fields = { "title", "message", "tags" };
        for (int i = 0; i < fields.length; i++) {
            if (lower(ad.optString(fields[i])).contains(search)) {
                return i;
            }
        }
        return fields.length;
    }

    /**
     * A copy of the offer with its distance in metres from the centre, when the centre is known.
     */
    private static JSONObject withDistance(JSONObject ad, JSONArray centre) throws JSONException {
        // The copy is made by reparsing the offer, so adding a distance never changes the seeded
        // offer. The centre is an array of latitude then longitude.
        JSONObject copy = new JSONObject(ad.toString());
        if (centre != null) {
            double lat1 = Math.toRadians(centre.getDouble(0));
            double lat2 = Math.toRadians(ad.getDouble("lat"));
            double dLat = lat2 - lat1;
            double dLng = Math.toRadians(ad.getDouble("long") - centre.getDouble(1));
            // Haversine formula: for two points 0.01 degrees of latitude apart on one meridian,
            // dLat is about 0.0001745 rad and the distance about 1112 m.
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            copy.put("distance", 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h)));
        }
        return copy;
    }

    /**
     * Keep takes any offer, redeem only ad type 1; each answers 205 when it was done before.
     */
    private void keepOrRedeem(HttpExchange exchange, Account account, JSONObject ad, String action)
            throws IOException, JSONException {
        boolean keep = action.equals("keep");
        // An unknown action is refused with the same message as an unknown offer.
        if (ad == null || !(keep || action.equals("redeem"))) {
            send(exchange, 422, "No such offer.");
        } else if (!keep && ad.getInt("ad_type_id") != 1) {
            send(exchange, 422, "This offer cannot be redeemed.");
        } else {
            List<Integer> ids = keep ? account.kept : account.redeemed;
            // Asking twice for the same offer changes nothing and gets 205 with no body.
            if (ids.contains(ad.getInt("id"))) {
                send(exchange, 205, null);
            } else {
                ids.add(ad.getInt("id"));
                send(exchange, 200, "{}");
            }
        }
    }

    private List<JSONObject> adsOf(List<Integer> ids) {
        List<JSONObject> ads = new ArrayList<JSONObject>();
        // Keeps the order in which the ids were added.
        for (int id : ids) {
            ads.add(findAd(String.valueOf(id)));
        }
        return ads;
    }

    private JSONObject findAd(String id) {
        for (JSONObject ad : mAds) {
            // Ids are compared as text, so "07" does not match offer 7.
            if (String.valueOf(ad.optInt("id")).equals(id)) {
                return ad;
            }
        }
        return null;
    }

    private static int parseInt(String value) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so both a missing
            // and a malformed value give 0.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String lower(String text) {
        // Locale.US keeps letter-case rules from depending on the device's language; null becomes
        // "".
        return text == null ? "" : text.toLowerCase(Locale.US);
    }

    private static String key(String email) {
        // Emails are matched case-insensitively everywhere they serve as keys.
        return lower(email);
    }

    private void sendImage(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(mDir, "images"), name);
        // A name with a slash is refused, so lookups stay inside the images folder; anything that
        // is not a plain file gets 404.
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "No image " + name);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Every image is sent as PNG, whatever the file holds.
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * A JSON body goes with a 2xx status; any other status carries a plain-text message, which
     * the app shows as it is. 205 carries nothing.
     */
    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        if (status == 205) {
            // A length of -1 sends no body; this is the one case where text may be null.
            exchange.sendResponseHeaders(205, -1);
            exchange.close();
            return;
        }
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type",
                status / 100 == 2 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        String text = bytes.toString("UTF-8").trim();
        // An empty or blank body becomes an empty object, so optString calls on GET requests give
        // "".
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without '=' or with an empty name are skipped. A repeated name keeps its
                // last value, and only the value is URL-decoded, so "+" turns into a space.
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
