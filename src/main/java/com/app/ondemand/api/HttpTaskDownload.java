/*
 * Downloads one image per addDownload call on its own thread and decodes it with BitmapFactory.
 * Each call takes the next task id from a shared counter. Its handler is called once on the main
 * looper: with the bitmap, or with a message when the status is not 200, the bytes do not decode,
 * or the connection throws.
 */
package com.app.ondemand.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images on background threads; each download gets a task id, and its handler is called
 * on the main thread with the decoded bitmap or the reason it failed.
 */
public class HttpTaskDownload {

    public interface HttpDownloadTaskHandler {
        void taskFailed(int taskId, String msg);

        void taskCompletedSuccessful(int taskId, Bitmap result);
    }

    private static HttpTaskDownload sInstance;
    /**
     * Ids handed out so far: the first download gets 1, the next 2.
     */
    private int mLastTaskId = 0;

    public static HttpTaskDownload getInstance() {
        if (sInstance == null) {
            sInstance = new HttpTaskDownload();
        }
        return sInstance;
    }

    public void addDownload(final String url, final HttpDownloadTaskHandler handler) {
        // Taken on the calling thread, before the worker starts, and captured so both handler
        // calls report this id.
        final int taskId = ++mLastTaskId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                    // Covers both a non-200 status and a 200 whose bytes did not decode, e.g.
                    // "Cannot load <url> (404)".
                    error = bitmap == null ? "Cannot load " + url + " (" + connection.getResponseCode() + ")" : null;
                    connection.disconnect();
                } catch (IOException e) {
                    error = e.getMessage();
                }
                final Bitmap result = bitmap;
                final String msg = error;
                // The handler always runs on the main thread, whichever branch produced result or
                // msg.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            handler.taskCompletedSuccessful(taskId, result);
                        } else {
                            handler.taskFailed(taskId, msg);
                        }
                    }
                });
            }
        }).start();
    }
}
