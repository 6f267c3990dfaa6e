/*
 * Runs one HTTP request per execute() call on an AsyncTask. The background step calls request(),
 * which opens mUrl with the subclass's method(), adds mCustomHeaders and the optional body(), and
 * reads the status and body into a SimpleResponse. onPostExecute then hands that response to
 * mListener.finished on the main thread, or calls cancelled() when an IOException left it null.
 * Set the fields before execute(): request() reads them on the background thread and onPostExecute
 * reads mListener later.
 */
package com.sollario.httputils.simple;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request made off the main thread; its answer is handed to mListener on the main thread.
 */
public abstract class SimpleHttp {

    /**
     * finished gets every response that could be read, including 4xx and 5xx ones; cancelled means
     * the request threw an IOException.
     */
    public interface HttpResponseListener {
        void finished(SimpleResponse response);

        void cancelled();
    }

    public String mUrl;
    public HttpResponseListener mListener;
    public HashMap<String, String> mCustomHeaders;

    protected abstract String method();

    /** The body to send and its content type, or null for none. */
    protected String[] body() {
        // Null skips the output stream entirely. Otherwise element 0 is the text, sent as UTF-8,
        // and element 1 is the Content-Type value.
        return null;
    }

    /**
     * Each call builds and starts a new AsyncTask. AsyncTask.execute must be invoked on the main
     * thread.
     */
    public void execute() {
        new AsyncTask<Void, Void, SimpleResponse>() {
            @Override
            protected SimpleResponse doInBackground(Void... params) {
                try {
                    return request();
                } catch (IOException e) {
                    // The cause is only printed, so the listener learns nothing beyond
                    // cancelled().
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(SimpleResponse response) {
                if (mListener == null) {return;}
                if (response != null) {
                    mListener.finished(response);
                } else {
                    mListener.cancelled();
                }
            }
        }.execute();
    }

    private SimpleResponse request() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setRequestMethod(method());
            // These headers are set before the body's Content-Type, so a Content-Type given here
            // is replaced whenever body() returns one.
            if (mCustomHeaders != null) {
                for (Map.Entry<String, String> header : mCustomHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            String[] body = body();
            if (body != null) {
                byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body[1]);
                // The Content-Length is the UTF-8 byte count, not the character count: "é" is 1
                // char but 2 bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            SimpleResponse response = new SimpleResponse();
            response.mStatusCode = connection.getResponseCode();
            // getInputStream throws for status 400 and above, so those bodies come from
            // getErrorStream. That call may give null, which becomes "".
            InputStream in = response.mStatusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response.mContent = in == null ? "" : read(in);
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Decodes only once, after all 4096-byte chunks are copied, so a multi-byte character split
     * between chunks still decodes correctly.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
