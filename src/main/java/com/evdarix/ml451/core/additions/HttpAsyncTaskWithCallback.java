/*
 * Keeps its method, params, URL and callback in fields set by the constructor, so the arguments
 * passed to execute are ignored. doInBackground builds the query, sends the request and reads the
 * whole body, and returns either the text or an Error instead of throwing. Each chunk it reads may
 * publish a percentage, which onProgressUpdate passes on. onPostExecute then picks the callback
 * method by the type of the result.
 */
package com.evdarix.ml451.core.additions;

import android.os.AsyncTask;

import com.evdarix.ml451.core.widget.engine.functions.utilities.HTTPDynamicFunction.operationCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Runs one HTTP request on a background thread and hands the outcome to the callback on the main
 * thread: the body as text, or an Error. POST and PUT send the params as a form; other methods add
 * them to the URL's query.
 */
public class HttpAsyncTaskWithCallback extends AsyncTask<Object, Integer, Object> {

    /**
     * Called on the main thread for progress, success and failure alike.
     */
    private operationCallback mCallback;
    private String mMethod;
    private Map<String, Object> mParams;
    private URL mURL;

    public HttpAsyncTaskWithCallback(operationCallback callback, String method, Map<String, Object> params, URL url) {
        this.mCallback = callback;
        this.mMethod = method;
        this.mParams = params;
        this.mURL = url;
    }

    @Override
    protected Object doInBackground(Object... params) {
        HttpURLConnection connection = null;
        try {
            // "a=1&b=x%20y", values as text
            StringBuilder query = new StringBuilder();
            // A null map throws here and comes back as an Error from the catch below; a null value
            // is sent as the text "null".
            for (Map.Entry<String, Object> param : this.mParams.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            // The comparison is case-sensitive: "post" is not sent as a form, and setRequestMethod
            // then rejects it, so the task ends with an Error.
            boolean form = this.mMethod.equals("POST") || this.mMethod.equals("PUT");

            URL url = this.mURL;
            if (!form && query.length() > 0) {
                url = new URL(url.toString() + (url.getQuery() == null ? "?" : "&") + query);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(this.mMethod);
            if (form) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream output = connection.getOutputStream();
                output.write(query.toString().getBytes("UTF-8"));
                output.close();
            }

            int status = connection.getResponseCode();
            // Any status outside 2xx, such as 404, ends as an Error with the status and its
            // message, and the body is not read.
            if (status < 200 || status > 299) {
                return new Error("HTTP " + status + " " + connection.getResponseMessage());
            }

            // Progress in percent, when the server gives the length.
            int length = connection.getContentLength();
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                body.write(data, 0, count);
                if (length > 0) {
                    // The long cast keeps size times 100 from overflowing int on large bodies;
                    // 1024 bytes of a 2048-byte body gives 50.
                    publishProgress((int) ((long) body.size() * 100 / length));
                }
            }
            input.close();
            connection.disconnect();
            return body.toString("UTF-8");
        } catch (Exception e) {
            // A failure of any kind, such as a malformed URL, an encoding error or an I/O error,
            // comes back as a result rather than a thrown exception.
            return new Error(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        this.mCallback.onOperationProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Error) {
            this.mCallback.onOperationFailed((Error) result);
        } else {
            // Any result that is not an Error is the body string from doInBackground.
            this.mCallback.onOperationSuccess((String) result);
        }
    }
}
