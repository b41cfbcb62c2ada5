// Stand-in for OkGo 3.x request base: builds an okhttp3.Request and runs it sync or async.
package com.lzy.okgo.request.base;

import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;

public abstract class Request<T, R extends Request> {
    protected String url;
    protected Object tag;
    protected final HttpHeaders headers = new HttpHeaders();
    protected final Map<String, List<String>> urlParams = new LinkedHashMap<>();
    protected final Map<String, List<File>> fileParams = new LinkedHashMap<>();

    public Request(String url) {
        this.url = url;
        String userAgent = HttpHeaders.getUserAgent();
        // Only the global User-Agent is added here. OkGo's Request also applies the common headers
        // and params registered on OkGo, which this stub has no way to set.
        if (!TextUtils.isEmpty(userAgent)) headers.put(HttpHeaders.HEAD_KEY_USER_AGENT, userAgent);
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(HttpHeaders headers) {
        this.headers.putAll(headers);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        if (key != null && value != null) {
            List<String> values = urlParams.get(key);
            if (values == null) urlParams.put(key, values = new ArrayList<>());
            values.add(value);
        }
        return (R) this;
    }

    protected abstract okhttp3.RequestBody generateRequestBody();

    protected abstract String method();

    public okhttp3.Request generateRequest() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().tag(tag);
        okhttp3.RequestBody body = generateRequestBody();
        if (body == null) {
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, List<String>> e : urlParams.entrySet()) {
                for (String v : e.getValue()) urlBuilder.addQueryParameter(e.getKey(), v);
            }
            builder.url(urlBuilder.build());
        } else {
            builder.url(url);
        }
        Headers.Builder hb = new Headers.Builder();
        for (Map.Entry<String, String> e : headers.entrySet()) hb.set(e.getKey(), e.getValue());
        return builder.headers(hb.build()).method(method(), body).build();
    }

    public Call getRawCall() {
        return OkGo.getInstance().getOkHttpClient().newCall(generateRequest());
    }

    /** Blocking call on the current thread. */
    public okhttp3.Response execute() throws IOException {
        return getRawCall().execute();
    }

    /**
     * onStart on the main thread, then the call; convertResponse on the network thread, onSuccess or
     * onError and then onFinish on the main thread. A 404 or 5xx answer counts as an error.
     */
    public void execute(final Callback<T> callback) {
        final android.os.Handler main = OkGo.getInstance().getDelivery();
        main.post(() -> {
            callback.onStart(this);
            final Call call;
            try {
                call = getRawCall();
            } catch (Exception e) {
                callback.onError(Response.<T>error(null, e));
                callback.onFinish();
                return;
            }
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call c, IOException e) {
                    main.post(() -> {
                        callback.onError(Response.<T>error(null, e));
                        callback.onFinish();
                    });
                }

                @Override
                public void onResponse(Call c, okhttp3.Response raw) {
                    Response<T> result;
                    // The error here is a plain IOException that names the code. OkGo reports an
                    // HttpException for a 404 or 5xx answer.
                    if (raw.code() == 404 || raw.code() >= 500) {
                        result = Response.error(raw, new IOException("network error! http response code is " + raw.code()));
                    } else {
                        try {
                            result = Response.success(callback.convertResponse(raw), raw);
                        } catch (Throwable t) {
                            result = Response.error(raw, t);
                        }
                    }
                    final Response<T> r = result;
                    main.post(() -> {
                        if (r.isSuccessful()) callback.onSuccess(r);
                        else callback.onError(r);
                        callback.onFinish();
                    });
                }
            });
        });
    }
}
