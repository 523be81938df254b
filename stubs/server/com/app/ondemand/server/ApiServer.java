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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {

    private static final String API = "/api/v1/app";

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final File mDir;
    private final JSONObject mSettings;
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, Account> mTokens = new HashMap<String, Account>();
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
        int zip;
        int birthYear;
        String gender = "";
        String referrer = "";
        boolean active = false;
        double donationMonthly;
        String donationAmount = "";
        String token;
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
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        String data = new String(Files.readAllBytes(new File(dir, "data.json").toPath()), "UTF-8");
        try {
            JSONObject seed = new JSONObject(data.replace("{base}", mBaseUrl));
            mSettings = seed.getJSONObject("settings");
        } catch (JSONException e) {
            throw new IOException("Bad data.json: " + e.getMessage());
        }
        mServer.createContext("/", this);
        mServer.start();
    }

    public String url() {
        return mBaseUrl;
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
                route(exchange, exchange.getRequestMethod() + " " + path, query, readBody(exchange));
            }
        } catch (JSONException e) {
            send(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private void route(HttpExchange exchange, String call, Map<String, String> query, JSONObject body)
            throws IOException, JSONException {
        if (call.equals("GET " + API + "/settings")) {
            send(exchange, 200, mSettings.toString());
        } else if (call.equals("POST " + API + "/registrations")) {
            register(exchange, body.getJSONObject("mobile_user"));
        } else if (call.equals("POST " + API + "/sign_in")) {
            Account account = mAccounts.get(key(body.optString("login")));
            if (account == null || !account.password.equals(body.optString("password"))) {
                send(exchange, 401, "Invalid email or password.");
                return;
            }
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
            Account account = mTokens.remove(body.optString("auth_token"));
            if (account == null) {
                send(exchange, 404, "Invalid token.");
                return;
            }
            account.token = null;
            send(exchange, 200, "{}");
        } else if (call.equals("POST " + API + "/registrations/update_payment")) {
            updatePayment(exchange, mTokens.get(body.optString("auth_token")), body.getJSONObject("mobile_user"));
        } else if (call.startsWith("PUT " + API + "/users/")) {
            Account account = authorize(exchange, body.optString("auth_token"));
            if (account != null) {
                updateUser(exchange, account, body.getJSONObject("mobile_user"));
            }
        } else if (call.equals("POST " + API + "/settings/cancel_account")) {
            Account account = authorize(exchange, body.optString("auth_token"));
            if (account != null) {
                mAccounts.remove(key(account.email));
                mTokens.remove(account.token);
                send(exchange, 200, "{}");
            }
        } else if (call.startsWith("GET /images/")) {
            sendImage(exchange, call.substring("GET /images/".length()));
        } else {
            send(exchange, 400, "Unknown call " + call);
        }
    }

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
        if (account == null) {
            send(exchange, 404, "Invalid token.");
            return;
        }
        String stripeToken = user.optString("stripe_token");
        if (stripeToken.isEmpty() || stripeToken.equals("null")) {
            send(exchange, 422, "A card token is needed for the payment.");
            return;
        }
        account.active = true;
        account.donationMonthly = user.optDouble("donation_monthly", 0);
        account.donationAmount = user.optString("donation_amount");
        send(exchange, 200, userJson(account).toString());
    }

    private void updateUser(HttpExchange exchange, Account account, JSONObject user) throws IOException, JSONException {
        String error = checkAccount(user);
        Account owner = mAccounts.get(key(user.getString("email")));
        if (error == null && owner != null && owner != account) {
            error = "Email has already been taken.";
        }
        if (error != null) {
            send(exchange, 422, error);
            return;
        }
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
        account.password = user.optString("password");
        account.phone = user.optString("phone_number", account.phone);
        account.name = user.optString("username", account.name);
        account.zip = user.optInt("zip_code", account.zip);
        account.birthYear = user.optInt("birth_year", account.birthYear);
        account.gender = user.optString("gender", account.gender);
        account.referrer = user.optString("referrer", account.referrer);
    }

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
        if (account == null) {
            send(exchange, 404, "Invalid token.");
        } else if (!account.active && !"Free App".equalsIgnoreCase(
                mSettings.optJSONObject("mobile_setting").optString("app_payment_type"))) {
            send(exchange, 402, "This account has no payment yet.");
            account = null;
        }
        return account;
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.US);
    }

    private void sendImage(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(mDir, "images"), name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "No image " + name);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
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
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
