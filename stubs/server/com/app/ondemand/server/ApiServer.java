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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {

    private static final String API = "/api/v1/app";

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final File mDir;
    private final JSONObject mSettings;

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
        } else if (call.startsWith("GET /images/")) {
            sendImage(exchange, call.substring("GET /images/".length()));
        } else {
            send(exchange, 400, "Unknown call " + call);
        }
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
