/*
 * Sends one request on a new thread with HttpURLConnection and reports back on the main looper.
 * execute starts the thread. run opens the connection, writes the JSON body when there is one,
 * reads the status and the whole answer, then posts a single call to the handler. The fields are
 * set once in the constructor and only read afterwards.
 */
package com.app.ondemand.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request, sent on a background thread. The handler is called on the main thread, so it
 * may touch views: taskCompletedSuccessful for a 2xx status other than 205, taskFailed for any
 * other status with the response body, or with status 0 and the reason when no answer came.
 */
public class HttpTask implements Runnable {

    public interface HttpTaskHandler {
        void taskCompletedSuccessful(int statusCode, String body);

        void taskFailed(int statusCode, String error);
    }

    private static final int TIMEOUT_MS = 15000;

    private final String mMethod;
    private final String mUrl;
    private final String mBody;
    private final HttpTaskHandler mHandler;

    /**
     * body is sent as JSON; null sends no body.
     */
    public HttpTask(String method, String url, String body, HttpTaskHandler handler) {
        mMethod = method;
        mUrl = url;
        mBody = body;
        mHandler = handler;
    }

    public void execute() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        // Stays 0 when the connection fails before a status arrives; the handler then gets
        // taskFailed(0, message).
        int status = 0;
        String result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod(mMethod);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (mBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(mBody.getBytes("UTF-8"));
                out.close();
            }
            status = connection.getResponseCode();
            // From 400 up the answer text is in the error stream, below that in the input stream.
            // A 404 with body {"error":"x"} reaches taskFailed(404, that body).
            result = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
        } catch (IOException e) {
            // The exception's message takes the place of the body. If reading fails after the
            // status was read, that status is kept.
            result = e.getMessage();
        }
        final int statusCode = status;
        final String body = result;
        // Posting to the main looper lets the handler touch views; it runs only after this thread
        // has read the whole answer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // For example 200 and 201 succeed, while 205, 304, 404 and 0 go to taskFailed.
                if (statusCode / 100 == 2 && statusCode != 205) {
                    mHandler.taskCompletedSuccessful(statusCode, body);
                } else {
                    mHandler.taskFailed(statusCode, body);
                }
            }
        });
    }

    private static String readAll(InputStream in) throws IOException {
        // getErrorStream can give null when there is no body; that becomes the empty string.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        // Decoding only after all bytes are gathered keeps a multi-byte character that spans two
        // buffers whole.
        return out.toString("UTF-8");
    }
}
