/*
 * Sends encrypted JSON POST requests to one of three backend base URLs and hands the decrypted
 * JSON reply to an ApiCallback. Each request body is wrapped as {"data": encrypted text}, and the
 * "data" field of each successful reply is decrypted and parsed. Asynccall queues the request
 * through Retrofit. The blocking branch of call, and Synccall, start a worker thread running
 * ApiRequestTask, which executes the call and posts the result to the main looper. One lazily
 * built Retrofit client is shared by every path, and the backend origin can be swapped at runtime
 * through a system property.
 */
package com.quadatix.rasascreenreader.network;

import static com.quadatix.rasascreenreader.PublicVals.getString;
import static com.quadatix.rasascreenreader.Utils.ShowMessagePopup;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.InternetUtils;
import com.quadatix.rasascreenreader.untils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Interceptor.Chain;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class ApiManager {
    /**
     * Default base URL, chosen for any type_url other than 1 or 2.
     */
    private static final String BASE_URL_0 = "https://gapi.service.example/api/rasavision/v1/";
    private static final String BASE_URL_Payment_1 = "https://service.example/api/payment/";
    private static final String BASE_URL_UserManager_2 = "https://gapi.service.example/api/rasavision/v1/Subscription/v2/";
    /**
     * Built by the first getRetrofit call with that call's base URL, then reused by every later
     * request whatever type_url it passes.
     */
    private static Retrofit retrofit;
    /**
     * System property naming an origin such as "http://127.0.0.1:8080" (a trailing "/" is allowed)
     * that replaces the scheme and host of the three base URLs, keeping their paths; unset or
     * empty keeps them as they are. getBaseUrl reads it on every call.
     */
    public static final String BACKEND_ORIGIN_PROPERTY = "rasa.backend.origin";


    /**
     * Maps type_url to a base URL: 1 is the payment URL, 2 the subscription URL, and anything else
     * (including 0 or negative values) the default; each result passes through onBackend.
     */
    private static String getBaseUrl(int urlType) {
        switch (urlType) {
            case 1:
                return onBackend(BASE_URL_Payment_1);
            case 2:
                return onBackend(BASE_URL_UserManager_2);
            default:
                return onBackend(BASE_URL_0);
        }
    }

    private static String onBackend(String baseUrl) {
        String origin = System.getProperty(BACKEND_ORIGIN_PROPERTY);
        if (origin == null || origin.isEmpty()) return baseUrl;
        // Dropping one trailing slash keeps the joined URL from getting "//" before the path.
        if (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
        return origin + baseUrl.substring(baseUrl.indexOf('/', baseUrl.indexOf("//") + 2));
    }
    /**
     * With isAsyncCall false the request still runs on a worker thread started by callAndBlocking,
     * so this returns before the reply arrives; only exceptions thrown while starting it are
     * rewrapped here.
     */
    public static void call(int type_url,@NonNull String endpoint,@NonNull JsonObject requestBody, Map<String, String> headers, ApiCallback callback, boolean isAsyncCall)
    {
        if (isAsyncCall)
            Asynccall(type_url,endpoint,requestBody,headers,callback);
        else {
            try {
                callAndBlocking(type_url,endpoint,requestBody,headers,callback);
            } catch (Exception e) {
                throw new RuntimeException(e);

            }
        }
    }

    // API Service (with endpoint placeholder for dynamic URLs)
    public interface ApiService {
        /**
         * Callers pass base URL plus endpoint, so the value is a full URL, which Retrofit resolves
         * as-is rather than relative to its base; encoded = true keeps its slashes from being
         * percent-encoded.
         */
        @POST("{endpoint}")
        retrofit2.Call<JsonObject> call(@Path(value = "endpoint", encoded = true) String endpoint, @HeaderMap Map<String, String> headers, @Body JsonObject body);
    }

    // Retrofit instance
    private static Retrofit getRetrofit(int type_url) {
        if (retrofit == null) {
            // The logging interceptor is added first, so it sees each request before the later
            // application interceptor changes it; body logging is on only when Build.TYPE is
            // exactly "debug".
            okhttp3.OkHttpClient.Builder client = new okhttp3.OkHttpClient.Builder()
                    .addInterceptor(new okhttp3.logging.HttpLoggingInterceptor().setLevel(
                            "debug".equals(Build.TYPE)
                                    ? okhttp3.logging.HttpLoggingInterceptor.Level.BODY
                                    : okhttp3.logging.HttpLoggingInterceptor.Level.NONE))
                    .addInterceptor(requestNoCacheInterceptor())
                    .addNetworkInterceptor(responseNoCacheInterceptor())
                    .connectTimeout(25, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS);
            client.retryOnConnectionFailure(true);

            // Callbacks of queued calls run on the main thread, as Retrofit does on Android.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Only enqueued calls deliver their callbacks through this executor; blocking execute
            // calls are unaffected, which is why ApiRequestTask posts its own results.
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl(type_url))
                    .callbackExecutor(mainHandler::post)
                    .client(client.build())
                    .addConverterFactory(GsonConverterFactory.create(new Gson()))
                    .build();
        }
        return retrofit;
    }

    // Network interceptors that disable caching
    private static Interceptor requestNoCacheInterceptor() {
        return new ApiRequestInterceptor(0);
    }

    /**
     * Replaces any Cache-Control header on the outgoing request so the exchange asks not to be
     * cached.
     */
    static Response requestNoCacheInterceptor(@NonNull Chain chain) throws IOException {
        Request original = chain.request();
        Request request = original.newBuilder()
                .header("Cache-Control", "no-cache, no-store")
                .build();
        return chain.proceed(request);
    }

    private static Interceptor responseNoCacheInterceptor() {
        return new ApiRequestInterceptor(1);
    }

    static Response responseNoCacheInterceptor(@NonNull Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .header("Cache-Control", "no-cache, no-store")
                .removeHeader("Pragma")
                .build();
    }

    public static void Asynccall(int type_url,@NonNull String endpoint,@NonNull JsonObject requestBody, Map<String, String> headers, ApiCallback callback)
    {
        // When offline only a popup is shown and the callback is never called, so callers waiting
        // for onSuccess or onError get neither.
        if (!InternetUtils.isConnected()) {
            ShowMessagePopup(getString(R.string.ApiManager_internet_error), true);
            return;
        }
        // Encrypt the request body
        String encryptedData = SecurityUtils.encryptRequest(requestBody.toString());
        // Create new request with encrypted data
        JsonObject encryptedRequestBody = new JsonObject();
        // The server receives only {"data": <encrypted request JSON>}, and the reply is read in
        // the same shape.
        encryptedRequestBody.addProperty("data", encryptedData);
        Call<JsonObject> call = getRetrofit(type_url).create(ApiService.class).call(getBaseUrl(type_url)+endpoint,headers,encryptedRequestBody);
        
        // Debug request details
        String fullUrl = getBaseUrl(type_url)+ endpoint;

        // call.request() builds the request now, so this logs the URL actually sent next to the
        // concatenated one below.
        Logger.d("API_REQUEST", "URL(call.request().url()): " + call.request().url());
        Logger.d("API_REQUEST", "URL: " + fullUrl);
        Logger.d("API_REQUEST", "Request Body: " + encryptedRequestBody);
        // Shown before the request is queued, so it means sent, not answered.
        fnShowMessagePopup(getString(R.string.ApiManager_request_sent),false);
        // Retrofit delivers onResponse and onFailure on the main thread (the callback executor).
        call.enqueue(new retrofit2.Callback<JsonObject>() {

            @Override
            public void onResponse(@NonNull Call<JsonObject> callE, @NonNull retrofit2.Response<JsonObject> responsE) {
                if (responsE.isSuccessful() && responsE.body() != null) {
                    try {
                        JsonObject encryptedResponse = responsE.body();
                        // A reply without a "data" field makes get return null and the call below
                        // throw, and the catch reports that as a parse error through onError.
                        String encryptedData = encryptedResponse.get("data").getAsString();
                        String decryptedResponse = SecurityUtils.decryptData(encryptedData);
                        // A null or empty decryption result counts as an empty response, not as a
                        // parse error.
                        if (decryptedResponse != null && !decryptedResponse.isEmpty()) {
                            JsonObject jsonResponse = JsonParser.parseString(decryptedResponse).getAsJsonObject();
                            callback.onSuccess(jsonResponse);
                        } else {
                            callback.onError(getString(R.string.ApiManager_empty_response));
                            Logger.d("API_REQUEST Error0: ", getString(R.string.ApiManager_empty_response));
                        }
                    } catch (Exception e) {
                        callback.onError(getString(R.string.ApiManager_parse_error) + e.getMessage());
                        Logger.d("API_REQUEST Error1: ", getString(R.string.ApiManager_parse_error) + e.getMessage());
                    }
                } else {
                    // For example, a 500 reply gives the server error text followed by "500", then
                    // " - " and the decrypted error body.
                    String errorMessage = getString(R.string.ApiManager_server_error) + responsE.code();
                    // Try to parse error body
                    String errorBody;
                    ResponseBody errorResponse = responsE.errorBody();
                    try {
                        // A response body can be read only once, so its text is kept here and
                        // reused for both the message and the log.
                        errorBody = errorResponse == null ? null : errorResponse.string();
                        errorBody = SecurityUtils.decryptData(errorBody);
                    } catch (IOException e) {
                        // An IOException while reading the body is rethrown unchecked on the main
                        // thread and does not reach the callback.
                        throw new RuntimeException(e);
                    }
                    try {
                        // A null body is appended as the text "null".
                        errorMessage += " - " + errorBody;
                    } catch (Exception ignored) {
                    }
                    callback.onError(errorMessage);
                    Logger.d("API_REQUEST Error2: ", errorMessage+" "+errorBody+" "+errorResponse);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> callE, @NonNull Throwable t) {
                Logger.d("API_REQUEST Error3: ", getString(R.string.ApiManager_connection_error) + t.getMessage());
                // t.getMessage() may be null, and then "null" follows the connection error text.
                callback.onError(getString(R.string.ApiManager_connection_error) + t.getMessage());
            }
        });
    }
    public static void Asynccall(int type_url,@NonNull String endpoint,@NonNull JsonObject requestBody, ApiCallback callback)
    {
        // Same request with an empty header map instead of caller headers.
        Asynccall( type_url, endpoint, requestBody,java.util.Collections.emptyMap(),callback);
    }
    // Runs the blocking call from a new thread, ignoring any exception
    public static void Synccall(int type_url,@NonNull String endpoint,@NonNull JsonObject requestBody, Map<String, String> headers, ApiCallback callback)
    {
        // This thread only starts a second thread in callAndBlocking, so it ends quickly and the
        // result still arrives through the callback on the main looper.
        new Thread(() -> {
            try {
                callAndBlocking(type_url,endpoint,requestBody,headers,callback);
            } catch (Exception ignored) {
            }
        }).start();
    }
    // Body of Synccall's thread: the blocking call with any exception dropped
    static void callBlockingSilently(int type_url, String endpoint, JsonObject requestBody, Map<String, String> headers, ApiCallback callback) {
        // Same steps as Synccall's thread body, run on the calling thread; it returns once the
        // worker thread is started or the offline popup is shown.
        try {
            callAndBlocking(type_url, endpoint, requestBody, headers, callback);
        } catch (Exception ignored) {
        }
    }
    // Runs one request of the worker thread on the calling thread
    static void performBlockingRequest(int type_url, String endpoint, JsonObject requestBody, Map<String, String> headers, ApiCallback callback) {
        // Skips the connectivity check and runs the whole request on the calling thread, which
        // must not be the main thread because execute blocks there; results are still posted to
        // the main looper.
        new ApiRequestTask(requestBody, type_url, endpoint, headers, callback).run();
    }
    static private void callAndBlocking(int type_url,@NonNull String endpoint,@NonNull JsonObject requestBody, Map<String, String> headers, ApiCallback callback) {

        // Check internet connection first
        if (!InternetUtils.isConnected()) {
            ShowMessagePopup(getString(R.string.ApiManager_internet_error), true);return;
        }
        // Returns as soon as the thread starts; the result comes later when ApiRequestTask posts
        // it to the main looper.
        new Thread(new ApiRequestTask(requestBody,type_url,endpoint,headers,callback)).start();

    }
    /**
     * Runs one blocking request; each outcome (success, empty reply, HTTP error or exception) ends
     * in one callback posted to the main looper.
     */
    static private class ApiRequestTask implements Runnable {
        /**
         * Held as Object, and only its toString() is used, which for a JsonObject is its JSON
         * text.
         */
        private final @NonNull Object requestBody;
        private final int type_url;
        private final @NonNull String endpoint;
        private final Map<String, String> headers;
        private final ApiCallback callback;
        ApiRequestTask(@NonNull Object requestBody,int type_url,@NonNull String endpoint, Map<String, String> headers, ApiCallback callback){
            this.requestBody=requestBody;
            this.type_url=type_url;
            this.endpoint=endpoint;
            this.headers=headers;
            this.callback=callback;

        }
        @Override
        public void run() {
            try {
                // Encrypt the request body
                String encryptedData = SecurityUtils.encryptRequest(requestBody.toString());
                // Create new request with encrypted data
                JsonObject encryptedRequestBody = new JsonObject();
                encryptedRequestBody.addProperty("data", encryptedData);
                
                // Runs on the worker thread, so getRetrofit may create the shared client here.
                Call<JsonObject> call = getRetrofit(type_url).create(ApiService.class).call(getBaseUrl(type_url)+endpoint,headers,encryptedRequestBody);
                fnShowMessagePopup(getString(R.string.ApiManager_request_sent),false);
                // Blocks this worker thread until the reply arrives or a timeout hits (25 s to
                // connect, 30 s to read).
                retrofit2.Response<JsonObject> responsE = call.execute();

                if (responsE.isSuccessful() && responsE.body() != null) {
                    JsonObject encryptedResponse = responsE.body();
                    String encryptedResponseData = encryptedResponse.get("data").getAsString();
                    String decryptedResponse = SecurityUtils.decryptData(encryptedResponseData);
                    if (decryptedResponse != null && !decryptedResponse.isEmpty()) {
                        JsonObject jsonResponse = JsonParser.parseString(decryptedResponse).getAsJsonObject();
                        // Posting to the main looper lets listeners touch the UI; a new Handler is
                        // created for each post.
                        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(jsonResponse));
                    }else {
                        new Handler(Looper.getMainLooper()).post(() -> callback.onError(getString(R.string.ApiManager_empty_response)));
                    }
                } else {
                    // Try to parse error body
                    String errorBody=getString(R.string.ApiManager_server_error) + responsE.code();
                    String decryptedErrorBody;
                    try {
                        // Unlike Asynccall, a missing error body passes null straight to
                        // decryptData.
                        decryptedErrorBody = SecurityUtils.decryptData(responsE.errorBody() == null ? null : responsE.errorBody().string());
                    } catch (IOException e) {
                        // This wrapped IOException is caught by the outer catch below, so it ends
                        // as a connection-error callback.
                        throw new RuntimeException(e);
                    }

                    // No separator is added: a 404 reply gives the server error text, "404", then
                    // the decrypted body directly, or "null" if decryption returned null.
                    String finalErrorBody = errorBody + decryptedErrorBody;
                    new Handler(Looper.getMainLooper()).post(() ->callback.onError(finalErrorBody));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a JSON parse failure or a missing "data" field, is
                // reported as a connection error with its message appended.
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(getString(R.string.ApiManager_connection_error) + e.getMessage()));
            }
        }
    }
    /**
     * Shows the popup only when the per-request popup setting from PublicVals is on.
     */
    private static void fnShowMessagePopup(String message,boolean isError){if (PublicVals.getShowPopupForRequest())ShowMessagePopup(message,isError);}
}
