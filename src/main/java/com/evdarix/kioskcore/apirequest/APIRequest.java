/*
 * Sends one JSON-RPC 2.0 call over HTTP from an AsyncTask and hands the outcome to an
 * APIRequestCallback. The caller sets service, method and params, plus optional auth, device id
 * and point of sale, then executes the task. doInBackground runs executeRequest, which builds the
 * envelope, fills any unset value from KioskCoreContext.defaultContext(), sends it and parses the
 * reply. The success and failure paths do not call the callback directly: they queue runnables in
 * mPostExecuteRunnables, and onPostExecute runs them once the background work has returned, on the
 * thread AsyncTask uses for that step.
 */
package com.evdarix.kioskcore.apirequest;

import android.os.AsyncTask;
import android.util.Log;

import net.arnx.jsonic.JSON;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.utils.KioskCoreUtils;
import com.evdarix.kioskcore.utils.Maps;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIRequest extends AsyncTask<Object, Object, Object> {

    /**
     * Static, so every constructor call overwrites it for all instances with the context's current
     * base URL; executeRequest prepends it to mService when the request runs.
     */
    private static String mPlatformBaseURL;
    private String mService = "";
    private String mMethod = "";
    private Map<String, Object> mParams;
    private String mPointOfSale = "";
    private String mDeviceId = "";
    private APIRequestAuthInfo mAuth;
    private APIRequestCallback mCallback;
    private Action mAction;
    /**
     * Synchronized because runnables are added on the background thread and drained later in
     * onPostExecute.
     */
    private List<Runnable> mPostExecuteRunnables = Collections.synchronizedList(new ArrayList<Runnable>());

    /**
     * A null callback is replaced by a no-op implementation, so the queued runnables always have
     * an object to call unless setCallback is later given null.
     */
    public APIRequest(APIRequestCallback cb) {
        mPlatformBaseURL = KioskCoreContext.defaultContext().getPlatformBaseURL();
        mAuth = new APIRequestAuthInfo();
        // A null device id makes executeRequest fall back to the context's device ID at send time.
        setDeviceId(null);
        mAction = Action.POST;
        if (cb != null) {
            mCallback = cb;
        } else {
            mCallback = new APIRequestCallback() {

                @Override
                public void onRequestSuccess(APIRequest request, Map<String, Object> result) {
                }

                @Override
                public void onRequestFailed(APIRequest request, Map<String, Object> error) {
                }
            };
        }
    }


    public APIRequest() {
        this(null);
    }

    public APIRequestCallback getCallback() {
        return mCallback;
    }

    public void setCallback(APIRequestCallback callback) {
        mCallback = callback;
    }

    /**
     * Builds the JSON-RPC envelope, writes it as the request body, reads the reply and queues an
     * outcome: the reply's "error" or "result", a status failure, or a caught exception.
     */
    @SuppressWarnings("unchecked")
    private void executeRequest() {
        HttpURLConnection client = null;
        try {
            // The service is appended without any separator, so base "X/" and service "rpc" give
            // "X/rpc"; the slash must come from one of the two values.
            URL u = new URL(mPlatformBaseURL + mService);
            Log.d("MLKC", "url =" + u.getPath());
            client = (HttpURLConnection) u.openConnection();
            String action = "POST";
            switch (mAction) {
                case GET:
                    action = "GET";
                    break;
                case POST:
                    action = "POST";
                    break;
                case PUT:
                    action = "PUT";
                    break;
                case DELETE:
                    action = "DELETE";
                    break;
                default:
                    break;
            }
            client.setRequestMethod(action);
            client.setUseCaches(false);
            client.setRequestProperty("Content-Type",
                    "application/json;charset=UTF-8");
            client.setRequestProperty("Accept", "application/json");

            // Envelope with a fixed "jsonrpc" of "2.0", a fixed id of "1", the method from
            // mMethod, and the params map built below.
            Map<String, Object> jsonrpc = new HashMap<String, Object>();

            jsonrpc.put("jsonrpc", "2.0");
            jsonrpc.put("id", "1");
            jsonrpc.put("method", mMethod);

            Map<String, Object> auth = new HashMap<String, Object>();

            // Each auth value comes from mAuth only when mAuth is set and the value is non-empty;
            // otherwise the context default is used, so the empty strings APIRequestAuthInfo
            // starts with count as unset.
            auth.put("business", (mAuth != null && mAuth.getBusiness() != null && mAuth
                    .getBusiness().length() > 0) ? mAuth.getBusiness()
                    : KioskCoreContext.defaultContext().getBusiness());
            auth.put("basic_auth", (mAuth != null && mAuth.getBasicAuth() != null && mAuth
                    .getBasicAuth().length() > 0) ? mAuth.getBasicAuth()
                    : KioskCoreContext.defaultContext().getBasicAuth());

            Map<String, Object> requestParams = new HashMap<String, Object>();


            requestParams.put("auth", auth);
            // device_id and point_of_sale follow the same rule: a null or empty value falls back
            // to the context.
            requestParams
                    .put("device_id",
                            (mDeviceId != null && mDeviceId.length() > 0) ? mDeviceId
                                    : KioskCoreContext.defaultContext()
                                    .getDeviceID());

            requestParams
                    .put("point_of_sale",
                            (mPointOfSale != null && mPointOfSale.length() > 0) ? mPointOfSale
                                    : KioskCoreContext.defaultContext()
                                    .getPointOfSale());


            // Caller params are merged last, so a key such as "device_id" in mParams replaces the
            // value put above.
            if (mParams != null) {
                requestParams.putAll(mParams);
            }

            jsonrpc.put("params", requestParams);

            String jsonrpcString = JSON.encode(jsonrpc);
            // Credentials are left out of the logged request
            Map<String, Object> loggedParams = new HashMap<String, Object>(requestParams);
            loggedParams.remove("auth");
            Log.i("MLKC", "APIRequest " + mService + "/" + mMethod + ": "
                    + JSON.encode(loggedParams));

            // Output must be enabled before getOutputStream is called, or HttpURLConnection
            // refuses to write the body.
            client.setDoOutput(true);

            OutputStream os = client.getOutputStream();
            try {
                os.write(jsonrpcString.getBytes());
                os.flush();
            } finally {
                os.close();
            }
            client.connect();

            // Only 200 and 201 are read as replies; any other status queues a failure whose code
            // is the status as a string, for example "500".
            if (client.getResponseCode() == 201 || client.getResponseCode() == 200) {

                try {
                    InputStream response = client.getInputStream();
                    String jsonReply;
                    try {
                        jsonReply = KioskCoreUtils
                                .convertStreamToString(response);
                    } finally {
                        response.close();
                    }

                    // A reply that is not a JSON object, or a "result" or "error" that is not an
                    // object, makes a cast throw; the inner catch turns that into a failure with
                    // code 11000.
                    Map<String, Object> jresult = (Map<String, Object>) JSON
                            .decode(jsonReply);
                    Map<String, Object> finalResult = (Map<String, Object>) jresult
                            .get("result");

                    Log.d("MLKC", "jresult = " + jresult);

                    // "error" is checked first, so a reply holding both keys is reported as a
                    // failure; "" + turns a numeric code into text, so -32601 becomes "-32601".
                    if (jresult.containsKey("error")) {
                        Map<String, Object> error = (Map<String, Object>) jresult
                                .get("error");
                        onRequestFailed("" + error.get("code"),
                                (String) error.get("message"));
                    } else if (jresult.containsKey("result")) {
                        // finalResult is null when "result" is present with a null value.
                        onRequestSuccess(finalResult);
                    } else {
                        onRequestFailed("unknown", "APIRequest unknown error");
                    }
                } catch (Exception ex) {
                    onRequestFailed(ex);
                }
            } else {
                onRequestFailed("" + client.getResponseCode(), "Connection Error");
            }
        } catch (Exception ex) {
            onRequestFailed(ex);
        } finally {
            // Disconnects on every path, including failures, to release the connection.
            if (client != null) {
                client.disconnect();
            }
        }
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        executeRequest();
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Iterates over a copy and clears the shared list first, so the loop is not disturbed if a
        // callback queues more runnables.
        List<Runnable> runnables = new ArrayList<Runnable>(mPostExecuteRunnables);
        mPostExecuteRunnables.clear();
        for (Runnable r : runnables) {
            r.run();
        }
    }

    /**
     * Exceptions map to code 11000 as an Integer, while the other failure paths give the code as a
     * String; callbacks reading "code" must handle both types.
     */
    protected void onRequestFailed(Throwable e) {
        onRequestFailed(Maps.asMap("code", 11000, "message", e.getLocalizedMessage()));
    }

    protected void onRequestFailed(String code, String message) {
        onRequestFailed(Maps.asMap("code", code, "message", message));
    }

    /**
     * Captures this so the runnable passes the originating request to the callback; mCallback is
     * read when the runnable runs, not when it is queued.
     */
    protected void onRequestFailed(final Map<String, Object> error) {
        final APIRequest request = this;
        mPostExecuteRunnables.add(new Runnable() {
            @Override
            public void run() {
                mCallback.onRequestFailed(request, error);
            }
        });
    }

    protected void onRequestSuccess(final Map<String, Object> result) {
        final APIRequest request = this;
        mPostExecuteRunnables.add(new Runnable() {
            @Override
            public void run() {
                mCallback.onRequestSuccess(request, result);
            }
        });
    }

    /**
     * @return the mParams
     */
    public Map<String, Object> getParams() {
        return mParams;
    }

    /**
     * @param mParams the mParams to set
     */
    public void setParams(Map<String, Object> mParams) {
        this.mParams = mParams;
    }

    /**
     * @return the mService
     */
    public String getService() {
        return mService;
    }

    /**
     * @param mService the mService to set
     */
    public void setService(String mService) {
        this.mService = mService;
    }

    /**
     * @return the method
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * @param mMethod the method to set
     */
    public void setMethod(String mMethod) {
        this.mMethod = mMethod;
    }

    /**
     * @return the pointOfSale
     */
    public String getPointOfSale() {
        return mPointOfSale;
    }

    /**
     * @param mPointOfSale the pointOfSale to set
     */
    public void setPointOfSale(String mPointOfSale) {
        this.mPointOfSale = mPointOfSale;
    }

    /**
     * @return the deviceId
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * @param mDeviceId the deviceId to set
     */
    public void setDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public void setAuth(APIRequestAuthInfo mAuth) {
        this.mAuth = mAuth;
    }

    public APIRequestAuthInfo getAuth() {
        return mAuth;
    }

    private enum Action {
        GET(1), POST(2), PUT(3), DELETE(4);

        private int code;

        Action(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }


    public interface APIRequestCallback {
        public void onRequestSuccess(APIRequest request,
                                     Map<String, Object> result);

        public void onRequestFailed(APIRequest request,
                                    Map<String, Object> error);
    }

}
