/*
 * Holds per-request options parsed from JSON: extra HTTP headers, STS credentials and a request
 * timeout in seconds. checkStsParams must run before the client asks for credentials; when no
 * credentials were supplied but a federation auth URL was, it fetches them with a blocking GET
 * that carries the extra headers URL-encoded, and copies the response's JSON fields in.
 * getOSSFederationToken then wraps those fields in an SDK token each time the credential provider
 * calls it.
 */
package com.zalrevio.plugin.alioss;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.GetRequest;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.StrUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONObject;

public class OSSOptionsInfo {

    /**
     * Raw STS credentials, set either by JSON parsing or by checkStsParams from the auth server's
     * response.
     */
    public static class FederationToken {
        private String accessKey;
        private String secretKey;
        private String token;
        private String expirationTimeInGMTFormat;
    }

    private Map<String, String> httpHeaderFields;
    private FederationToken stsParams;
    /**
     * Seconds; a positive value makes OSSHelper build an unpooled client, zero uses a pooled
     * client with 60 s timeouts.
     */
    private int requestTimeout;

    /**
     * A null object yields defaults: no headers, no credentials and timeout 0.
     */
    public static OSSOptionsInfo withJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return new OSSOptionsInfo();
        }
        return GsonInit.fromJson(jsonObject, OSSOptionsInfo.class);
    }

    /**
     * When unset, a new empty map is returned each call, so entries put into it are not kept.
     */
    public Map<String, String> getHttpHeaderFields() {
        if (httpHeaderFields == null) {
            return new HashMap<>();
        }
        return httpHeaderFields;
    }

    /**
     * Returns null on success, the Response on an unsuccessful HTTP reply, the transformed
     * exception on failure, or an error message when any credential field is empty. Because
     * stsParams is assigned before the request, a later call after a failed fetch does not fetch
     * again and instead returns that error message.
     */
    public Object checkStsParams(String federationAuthUrl) {
        if (stsParams == null && TextUtils.isEmpty(federationAuthUrl) == false) {
            stsParams = new FederationToken();
            try {
                HttpHeaders okHttpHeaders = new HttpHeaders();
                if (httpHeaderFields != null && httpHeaderFields.size() > 0) {
                    for (Map.Entry<String, String> entry : httpHeaderFields.entrySet()) {
                        // Values are URL-encoded as UTF-8 (a space becomes "+"), keys are sent
                        // unchanged.
                        okHttpHeaders.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "utf-8"));
                    }
                }
                GetRequest getRequest = OkGo.get(federationAuthUrl);
                Response response = getRequest.headers(okHttpHeaders).execute();
                if (response.isSuccessful() && response.body() != null) {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // optString yields an empty string for a missing key, which the emptiness
                    // check below then rejects.
                    stsParams.accessKey = jsonObject.optString("AccessKeyId");
                    stsParams.secretKey = jsonObject.optString("AccessKeySecret");
                    stsParams.token = jsonObject.optString("SecurityToken");
                    stsParams.expirationTimeInGMTFormat = jsonObject.optString("Expiration");
                } else {
                    return response;
                }
            } catch (Exception e) {
                return StrUtils.transformThrowable(e);
            }
        }
        if (stsParams == null ||
                TextUtils.isEmpty(stsParams.accessKey) ||
                TextUtils.isEmpty(stsParams.secretKey) ||
                TextUtils.isEmpty(stsParams.token) ||
                TextUtils.isEmpty(stsParams.expirationTimeInGMTFormat)) {
            return "sts参数错误";
        }
        return null;
    }

    public OSSFederationToken getOSSFederationToken() {
        if (stsParams == null) {
            return null;
        }
        return new OSSFederationToken(stsParams.accessKey, stsParams.secretKey, stsParams.token, stsParams.expirationTimeInGMTFormat);
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }
}
