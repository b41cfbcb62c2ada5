/*
 * Serves the discovery endpoints that a DevTools client fetches before it opens a debugging
 * session. register binds four exact paths to this single handler, and handleRequest picks the
 * reply by path: a version object, a plain-text acknowledgement for activation, or otherwise a
 * one-element page list. The page's URLs point at inspectorPath. Each request gets a 200 unless
 * building the JSON throws, in which case the client gets a 500 with the exception text.
 */
package com.zalrevio.libturbojs.service.debug;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.stetho.server.SocketLike;
import com.facebook.stetho.server.http.ExactPathMatcher;
import com.facebook.stetho.server.http.HandlerRegistry;
import com.facebook.stetho.server.http.HttpHandler;
import com.facebook.stetho.server.http.LightHttpBody;
import com.facebook.stetho.server.http.LightHttpRequest;
import com.facebook.stetho.server.http.LightHttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers Chrome's target discovery (/json, /json/list, /json/version, /json/activate/1) with one
 * page: the Turbo runtime runtimeId, debugged through the websocket at inspectorPath.
 */
public class ChromeDiscoveryHandler implements HttpHandler {
    /**
     * Only one page is listed, so the page id and the activation path share this value.
     */
    private static final String PAGE_ID = "1";

    private final Context context;
    private final String inspectorPath;
    private final String runtimeId;

    public ChromeDiscoveryHandler(Context context, String inspectorPath, String runtimeId) {
        this.context = context;
        this.inspectorPath = inspectorPath;
        this.runtimeId = runtimeId;
    }

    public void register(HandlerRegistry registry) {
        registry.register(new ExactPathMatcher("/json"), this);
        registry.register(new ExactPathMatcher("/json/list"), this);
        registry.register(new ExactPathMatcher("/json/version"), this);
        // With exact matching, only activation of this one id reaches the handler through this
        // registration.
        registry.register(new ExactPathMatcher("/json/activate/" + PAGE_ID), this);
    }

    @Override
    public boolean handleRequest(SocketLike socket, LightHttpRequest request, LightHttpResponse response) {
        // Only the path is compared; any query string is ignored.
        String path = request.uri.getPath();
        String body;
        try {
            if ("/json/version".equals(path)) {
                body = new JSONObject()
                        .put("WebKit-Version", "537.36 (@181352)")
                        .put("User-Agent", "Stetho")
                        .put("Protocol-Version", "1.1")
                        .put("Browser", "TurboJs/" + runtimeId)
                        .toString();
            } else if (path.startsWith("/json/activate/")) {
                // The activation request is acknowledged with text; nothing is switched.
                body = "Target activation ignored";
            } else {
                JSONObject page = new JSONObject()
                        .put("type", "app")
                        .put("title", appLabel() + " (" + runtimeId + ")")
                        .put("id", PAGE_ID)
                        .put("description", "")
                        .put("webSocketDebuggerUrl", "ws://" + inspectorPath)
                        .put("devtoolsFrontendUrl", "devtools://devtools/bundled/inspector.html?ws=" + inspectorPath);
                body = new JSONArray().put(page).toString();
            }
        } catch (JSONException e) {
            // The request still counts as handled, so this 500 carrying the exception text is what
            // the client receives.
            response.code = 500;
            response.reasonPhrase = "Internal Server Error";
            response.body = LightHttpBody.create(String.valueOf(e), "text/plain");
            return true;
        }
        response.code = 200;
        response.reasonPhrase = "OK";
        // Repeats the activation test so that the plain-text reply is not labelled as JSON.
        response.body = LightHttpBody.create(body, path.startsWith("/json/activate/") ? "text/plain" : "application/json");
        return true;
    }

    private CharSequence appLabel() {
        // The label shown in the page title comes from the package manager, not from any field of
        // this class.
        PackageManager pm = context.getPackageManager();
        return pm.getApplicationLabel(context.getApplicationInfo());
    }
}
