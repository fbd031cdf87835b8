/*
 * Runs one HTTP call on an AsyncTask background thread, with optional retries, body, content type
 * and basic auth, and reports the outcome to a callback on the main thread. executeRequest runs in
 * doInBackground and does not call the callback directly. Instead onRequestSuccess or
 * onRequestFailed queue a Runnable, and onPostExecute drains that queue after the background work
 * ends. The setters configure fields that the background thread reads, so they belong before
 * execute.
 */
package com.evdarix.ml451.v2.lib.http;

import android.os.AsyncTask;
import android.util.Base64;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Strings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HTTPRequest extends AsyncTask<Object, Object, Object> {

    private String mURL;
    private Method mMethod;
    private int mAttemptsLeft;
    private HTTPRequestCallback mCallback;

    private String mContentType;
    private String mBody;
    private String mBasicAuth;

    /**
     * Filled on the background thread and drained in onPostExecute, hence the synchronized list.
     */
    private List<Runnable> mPostExecuteRunnables;

    public HTTPRequest(String URL, HTTPRequestCallback callback) {

        super();

        mAttemptsLeft = 1;
        mContentType = null;
        mBody = null;
        mBasicAuth = null;

        mPostExecuteRunnables = Collections.synchronizedList(new ArrayList<Runnable>());

        this.mURL = URL;
        this.mMethod = Method.GET;

        // With a null argument a no-op callback is installed, so the queued runnables can call
        // mCallback without checking.
        if (callback != null) {
            this.mCallback = callback;
        } else {
            this.mCallback = new HTTPRequest.HTTPRequestCallback() {
                @Override
                public void onSuccess(HTTPRequest httpRequest, Map<String, Object> result) { }
                @Override
                public void onError(HTTPRequest httpRequest, Map<String, Object> error) { }
            };
        }

    }

    public HTTPRequestCallback getCallback() {
        return mCallback;
    }

    public void setCallback(HTTPRequestCallback callback) {
        this.mCallback = callback;
    }

    public void setNumberOfAttempts(int numberOfAttempts) {
        // Zero or negative values still give one attempt.
        this.mAttemptsLeft = Math.max(1, numberOfAttempts);
    }

    public void setContentType(String contentType) {
        this.mContentType = contentType;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    /**
     * Matching ignores case and null means GET. An unrecognised name leaves the method that was
     * set before.
     */
    public void setMethod(String method) {
        if (method == null) {
            method = "GET";
        }
        method = method.toUpperCase();
        if (method.equals("POST")) {
            this.mMethod = Method.POST;
        } else if (method.equals("GET")) {
            this.mMethod = Method.GET;
        } else if (method.equals("PUT")) {
            this.mMethod = Method.PUT;
        } else if (method.equals("DELETE")) {
            this.mMethod = Method.DELETE;
        }
    }

    public void setBasicAuthCredentials(String login, String password) {
        // Login "u" and password "p" encode "u:p". NO_WRAP keeps the header value on one line
        // without a trailing newline.
        mBasicAuth = "Basic " + Base64.encodeToString((login + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    private void executeRequest() {

        // Each failure path reports only once mAttemptsLeft reaches zero, so earlier failures are
        // retried silently. With 3 attempts, two 500 responses followed by a 200 queue only
        // onSuccess.
        while (mAttemptsLeft > 0) {
            mAttemptsLeft--;
            try {

                URL url = new URL(mURL);

                HttpURLConnection client = (HttpURLConnection) url.openConnection();

                String method = "POST";
                switch (mMethod) {
                    case GET:
                        method = "GET";
                        break;
                    case POST:
                        method = "POST";
                        break;
                    case PUT:
                        method = "PUT";
                        break;
                    case DELETE:
                        method = "DELETE";
                        break;
                }

                client.setRequestMethod(method);

                client.setUseCaches(false);

                if (mBasicAuth != null) {
                    client.addRequestProperty("Authorization", mBasicAuth);
                }

                if (mContentType != null) {
                    client.setRequestProperty("Content-Type", mContentType);
                }

                // The body is written before connect(), and setDoOutput is required for
                // getOutputStream to be allowed.
                if (mBody != null) {

                    client.setDoOutput(true);

                    OutputStream os = client.getOutputStream();
                    os.write(mBody.getBytes());
                    os.flush();

                }

                client.connect();

                // Only 200 and 201 count as success; any other status, including other 2xx codes,
                // goes to the failure branch.
                if (client.getResponseCode() == HttpURLConnection.HTTP_CREATED || client.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    try {

                        InputStream response = client.getInputStream();

                        String string = Strings.convertStreamToString(response);

                        response.close();

                        onRequestSuccess(string);

                        // Returning here ends the retry loop without spending the remaining
                        // attempts.
                        return; // Success

                    } catch (Exception e) {

                        if (mAttemptsLeft <= 0) {

                            onRequestFailed(e);

                        }

                    }

                } else {

                    if (mAttemptsLeft <= 0) {

                        // The status code is passed as a string, for example "404", together with
                        // the server's reason phrase.
                        onRequestFailed("" + client.getResponseCode(), client.getResponseMessage());

                    }

                }

            } catch (Exception e) {

                if (mAttemptsLeft <= 0) {

                    onRequestFailed(e);

                }

            }
        }

    }

    @Override
    protected Object doInBackground(Object... params) {
        executeRequest();
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {

        // A snapshot is taken and the list is cleared so each queued callback runs once; normally
        // there is at most one, since every outcome returns or ends the loop.
        List<Runnable> runnables = new ArrayList<>(mPostExecuteRunnables);
        mPostExecuteRunnables.clear();

        for (Runnable r : runnables) {
            r.run();
        }

    }

    protected void onRequestFailed(Throwable t) {
        // Exceptions carry the fixed code "unknown" and the exception's localized message, which
        // may be null.
        onRequestFailed(Maps.asMap(
                "code",     "unknown",
                "message",  t.getLocalizedMessage()
        ));
    }

    protected void onRequestFailed(String code, String message) {
        onRequestFailed(Maps.asMap(
                "code",     code,
                "message",  message
        ));
    }

    protected void onRequestFailed(final Map<String, Object> error) {

        mPostExecuteRunnables.add(new Runnable() {
            @Override
            public void run() {

                mCallback.onError(HTTPRequest.this, error);

            }
        });


    }

    protected void onRequestSuccess(final String result) {

        mPostExecuteRunnables.add(new Runnable() {
            @Override
            public void run() {

                mCallback.onSuccess(HTTPRequest.this, Maps.asMap(
                        "data", result
                ));

            }
        });

    }

    public static interface HTTPRequestCallback {

        public void onSuccess(HTTPRequest httpRequest, Map<String, Object> result);

        public void onError(HTTPRequest httpRequest, Map<String, Object> error);
    }

    private static enum Method {

        GET(1),
        POST(2),
        PUT(3),
        DELETE(4);

        private int code;

        Method(int code) {
            this.code = code;
        }

    }

}
