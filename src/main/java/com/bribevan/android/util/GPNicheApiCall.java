package com.bribevan.android.util;

import android.os.AsyncTask;

import com.bribevan.android.MyApplication;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GPNicheApiCall {

    /**
     * This static counter is shared by all instances and only numbers calls in the logs. It is not
     * synchronized.
     */
    private static int _seqid = 0;
    private int callId = 0;
    /**
     * These timeout flags are reset on each call; a timed-out request sets hasSocketTimeout, as
     * connect and read timeouts both throw SocketTimeoutException.
     */
    private boolean hasConnectTimeout, hasSocketTimeout;
    private String api, auth;
    private HashMap<String, String> params;
    private ApiResponseHandler responseHandler;
    private ApiPrependHandler prependHandler;
    private int connectionTimeout, socketTimeout;
    private final OkHttpClient client = new OkHttpClient();

    public GPNicheApiCall() {
        init(null, null);
    }

    public GPNicheApiCall(String api) {
        init(api, null);
    }

    public GPNicheApiCall(String api, String auth) {
        init(api, auth);
    }

    private void init(String api, String auth) {
        callId = ++_seqid;
        setApi(api);
        setAuth(auth);
        params = new HashMap<String, String>();
        responseHandler = null;
        prependHandler = null;

        // Set initial connect and socket timeout to 10 seconds
        connectionTimeout = 10000;
        socketTimeout = 10000;
    }

    /** Did API call result in connection timeout?
     *
     * @return true if API call timed-out on connect
     */
    public boolean hasConnectTimeout() {
        return hasConnectTimeout;
    }

    /** Did API call result in socket timeout?
     *
     * @return true if API call timed-out on socket connection
     */
    public boolean hasSocketTimeout() {
        return hasSocketTimeout;
    }

    /** Did API call result in connection or socket timeout?
     *
     * @return true if API call timed-out
     */
    public boolean hasTimedOut() {
        return hasConnectTimeout() || hasSocketTimeout();
    }

    /**
     * @param api API
     * @return this
     */
    public GPNicheApiCall setApi(String api) {
        this.api = api;
        return this;
    }

    /**
     * @param auth Authorization Code
     * @return this
     */
    public GPNicheApiCall setAuth(String auth) {
        this.auth = auth;
        return this;
    }

    /**
     * @param apiResponseHandler Callback method for API call
     * @return this
     */
    public GPNicheApiCall setResponseHandler(ApiResponseHandler apiResponseHandler) {
        responseHandler = apiResponseHandler;
        return this;
    }

    /**
     * @param apiPrependHandler Callback method BEFORE API call
     * @return this
     */
    public GPNicheApiCall setPrependHandler(ApiPrependHandler apiPrependHandler) {
        prependHandler = apiPrependHandler;
        return this;
    }

    /**
     * @param params   Map of Key/Value POST params ("a" and "auth" are removed from it)
     * @return         This
     */
    public GPNicheApiCall setParams(HashMap<String, String> params) {
        // The caller's map is changed in place: "auth" and "a" are removed from it before merging,
        // so they cannot override the api and auth fields.
        if (params.containsKey("auth")) {
            params.remove("auth");
        }
        if (params.containsKey("a")) {
            params.remove("a");
        }
        this.params.putAll(params);
        return this;
    }

    /**
     * @param key      POST param key
     * @param value    POST param value
     * @return         This
     */
    public GPNicheApiCall setParam(String key, String value) {
        // This check ignores case, unlike setParams, which matches only the lower-case keys.
        if (key.toLowerCase().equals("auth") || key.toLowerCase().equals("a")) {
            // Do not allow setting "A" or "AUTH" params here
        } else {
            params.put(key, value);
        }
        return this;
    }

    /**
     * @param connectionTimeout Connection timeout in milliseconds
     * @return this
     */
    public GPNicheApiCall setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    /**
     * @param socketTimeout Socket connection timeout in milliseconds
     * @return this
     */
    public GPNicheApiCall setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
        return this;
    }

    public void call() {
        call(true);
    }

    /** Call the API referenced by GPNicheApiCall object attributes
     *
     * @param async Should the API call be made synchronously or asynchronously?
     * @return      JSONObject of API response for synchronous calls, null for asynchronous calls
     */
    public JSONObject call(boolean async) {

        // Execute prepend handler before async call has started
        if (prependHandler != null) {
            // This runs on the caller's thread before any network work begins, for both sync and
            // async calls.
            prependHandler.onBeforeCall();
        }

        JSONObject result = null;

        hasConnectTimeout = false;
        hasSocketTimeout = false;

        // Make API call asynchronously or synchronously?
        if (async) {
            new RemoteApiCall().execute();
        } else {
            // A synchronous call blocks the calling thread. On Android the main thread refuses
            // network calls, so this must be used off the main thread.
            result = makeApiCall();
        }

        return result;
    }

    private JSONObject makeApiCall() {

        // Encode parameters for POST
        FormEncodingBuilder form = new FormEncodingBuilder();
        // The api name is always sent as "a", even when it is null.
        form.add("a", api);
        if (auth != null && !auth.equals("")) {
            form.add("auth", auth);
        }
        for (String key : params.keySet()) {
            form.add(key, params.get(key));
        }

        // The "lang" parameter is sent only when the device language is not English.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        if (!language.equals("en")) {
            form.add("lang", language);
        }

        // API Url
        String apiUrl = "https://www.datingapp.example/public/";
        if (MyApplication.isDevMode()) {
            apiUrl = "https://dev.datingapp.example/public/";
        }
        apiUrl = System.getProperty("api.url", apiUrl);

        Utils.logInfo("API ("+callId+") - " + api + " : START");
            Request request = new Request.Builder()
                    .url(apiUrl)
                    .header("User-Agent", "app_android")
                    .post(form.build())
                    .build();

            // Set connect and socket timeouts
            client.setConnectTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
            client.setReadTimeout(socketTimeout, TimeUnit.MILLISECONDS);
            Utils.logDebug("API ("+callId+"): " + request.urlString());

            JSONObject responseJSON = null;
            try {

                Response response = client.newCall(request).execute();

                String responseString = response.body().string();
                Utils.logDebug("API ("+callId+"): " + responseString);

                responseJSON = new JSONObject(responseString);

            } catch (IOException | JSONException e) {
                hasSocketTimeout = e instanceof SocketTimeoutException;
            }

        return responseJSON;
    }

    private class RemoteApiCall extends AsyncTask<Void, Void, JSONObject> {
        protected JSONObject doInBackground(Void...args) {
            return makeApiCall();
        }
        protected void onPostExecute(final JSONObject result) {
            if (responseHandler != null) {
                if (result != null) {
                    // A call counts as successful only when "status" is 1. A missing status counts
                    // as failure, and the JSON is still passed to the handler.
                    if (result.optInt("status", 0) == 1) {
                        responseHandler.onResponse(true, result);
                    } else {
                        responseHandler.onResponse(false, result);
                    }
                } else {
                    responseHandler.onResponse(false, null);
                }
            }
        }
    }

    /**
     * ASYNC Response Handler
     */
    public static abstract class ApiResponseHandler  {
        public abstract void onResponse(boolean success, JSONObject response);
    }

    /**
     * ASYNC Before Response Handler
     */
    public static abstract class ApiPrependHandler  {
        public abstract void onBeforeCall();
    }
}
