/*
 * Gives scripts an HTTP client: the global __native__request takes a JSON string of options,
 * builds an OkHttp request and runs it asynchronously. Each outcome goes back through the service
 * to the script function requestCallback as a JSON object keyed by the caller's requestId. A
 * success carries the status, headers and body, and a failure carries type fail and a message. All
 * requests share one client, and onDestroy cancels whatever is still queued or running.
 */
package com.zalrevio.libturbojs.service.module;

import android.content.Context;
import android.text.TextUtils;

import com.eclipsesource.v8.V8;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.zalrevio.libturbojs.service.TurboService;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class HttpModule extends BaseModule {
    /**
     * A single client per module with 30-second connect, read and write timeouts; the Stetho
     * interceptor lets the inspector show these requests.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addNetworkInterceptor(new StethoInterceptor())
            .retryOnConnectionFailure(true)
            .build();

    public HttpModule(TurboService service, String runtimeId) {
        super(service, runtimeId);
    }

    @Override
    public void onCreate(Context context, V8 runtime) {
        runtime.registerJavaMethod((receiver, parameters) -> {
            JSONObject options = null;
            try {
                // Malformed JSON, or a request missing requestId or url, is only logged. No
                // callback is sent.
                options = new JSONObject(parameters.getString(0));
                onRequest(options);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                if (null != options) {
                    // Reached when OkHttp rejects the URL, method or body after the options
                    // parsed, so the script still gets a fail callback carrying that message.
                    sendRequestError(options.optString("requestId"), String.valueOf(e.getMessage()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "__native__request");
    }

    private void sendRequestError(String requestId, String message) {
        try {
            JSONObject result = new JSONObject();
            result.put("requestId", requestId);
            result.put("type", "fail");
            // The code is -1 for every failure before a response, which lets scripts tell it
            // apart from HTTP status codes.
            result.put("code", -1);
            result.put("message", message);
            Timber.d("request: %s", result);
            service.executeMethod(runtimeId, "requestCallback", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(Context context, V8 runtime) {
        // Cancelled calls end in onFailure, so scripts may still see a Network Error callback
        // during teardown.
        httpClient.dispatcher().cancelAll();
    }

    private void onRequest(JSONObject options) throws JSONException {
        final String requestId = options.getString("requestId");
        final String url = options.getString("url");
        // The method defaults to get and is upper-cased before use, so any letter case works.
        final String method = options.optString("method", "get");
        final JSONObject header = options.optJSONObject("headers");
        // optString gives an empty string when body is absent, so non-GET requests send an empty
        // body rather than none.
        final String body = options.optString("body");

        Request.Builder builder = new Request.Builder().url(url);
        if (null != header) {
            for (Iterator<String> it = header.keys(); it.hasNext(); ) {
                String name = it.next();
                String value = header.getString(name);
                builder.addHeader(name, value);
            }
        }

        // Form encoding is the default; a non-empty Content-Type header overrides it, so
        // {"Content-Type":"application/json"} gives application/json. The key lookup is
        // case-sensitive, so a content-type key does not override it.
        String contentType = "application/x-www-form-urlencoded";
        MediaType mediaType;
        if (null != header && !TextUtils.isEmpty(header.optString("Content-Type"))) {
            contentType = header.optString("Content-Type");
        }
        if (!"GET".equalsIgnoreCase(method)) {
            // MediaType.parse returns null for a value it cannot parse, and the body is then
            // created without a media type.
            mediaType = MediaType.parse(contentType);
        } else {
            mediaType = null;
        }
        // GET gets a null body and every other method gets one, so a HEAD request makes OkHttp
        // throw IllegalArgumentException, which the caller turns into a fail callback.
        builder.method(method.toUpperCase(), !"GET".equalsIgnoreCase(method)
                ? RequestBody.create(mediaType, body) : null);

        // enqueue returns at once; both callbacks run on OkHttp's dispatcher threads and reach the
        // script only through service.executeMethod.
        httpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The IOException detail is dropped, so the script sees only Network Error for
                // every transport failure.
                sendRequestError(requestId, "Network Error");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject result = new JSONObject();
                    result.put("requestId", requestId);
                    result.put("type", "success");
                    // Any HTTP status counts as success here, so a 404 arrives with type success
                    // and code 404.
                    result.put("code", response.code());
                    result.put("message", response.message());
                    Set<String> names = response.headers().names();
                    if (!names.isEmpty()) {
                        JSONObject headers = new JSONObject();
                        for (String name : names) {
                            // headers().get returns the last value for a name, so a repeated
                            // header such as Set-Cookie keeps one value; the result key is header,
                            // not headers as in the request options.
                            headers.put(name, response.headers().get(name));
                        }
                        result.put("header", headers);
                    }
                    if (null != response.body()) {
                        // The body is read fully into memory. A JSON object body is sent parsed,
                        // and anything else, including a JSON array, is sent as the raw string.
                        String bodyString = response.body().string();
                        try {
                            result.put("body", new JSONObject(bodyString));
                        } catch (JSONException e) {
                            result.put("body", bodyString);
                        }
                    }
                    Timber.d("response: %s", result);
                    service.executeMethod(runtimeId, "requestCallback", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
