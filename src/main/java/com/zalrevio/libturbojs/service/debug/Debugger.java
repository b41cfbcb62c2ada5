/*
 * Implements the Chrome DevTools Debugger domain for one runtime through Stetho. On enable, each
 * asset under "turbo" plus each path loaded into the runtime is announced to the connected peer as
 * a Debugger.scriptParsed event. Announcements repeat whenever the service broadcasts that the
 * runtime's loaded paths changed. The script id is the path itself, and getScriptSource reads the
 * text back from that path. The broadcast receiver is registered on the first enable and
 * unregistered on disconnect or disable.
 */
package com.zalrevio.libturbojs.service.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.facebook.stetho.inspector.jsonrpc.DisconnectReceiver;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcResult;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsMethod;
import com.facebook.stetho.json.ObjectMapper;
import com.facebook.stetho.json.annotation.JsonProperty;
import com.zalrevio.libturbojs.service.Constants;
import com.zalrevio.libturbojs.service.TurboService;
import com.zalrevio.libturbojs.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Debugger extends BroadcastReceiver implements ChromeDevtoolsDomain, DisconnectReceiver {

    private final TurboService service;
    private final String runtimeId;
    private final ObjectMapper dtoMapper = new ObjectMapper();
    /**
     * Keeps repeated enable calls from registering twice and keeps unregistering to once.
     */
    private boolean isRegistered;

    public Debugger(TurboService service, String runtimeId) {
        this.service = service;
        this.runtimeId = runtimeId;
    }

    //########################Script Paths#######################################################

    private JsonRpcPeer connectedPeer;

    /**
     * AssetManager.list returns no names for a file, so leaves are collected and directories are
     * recursed. A "turbo" holding a.js and lib/b.js gives "turbo/a.js" and "turbo/lib/b.js". An
     * empty directory is collected the same way.
     */
    private void readAssetsPaths(String path, List<String> paths) throws IOException {
        String[] names = service.getAssets().list(path);
        if (names == null || names.length <= 0) {
            paths.add(path);
        } else {
            for (String name : names) {
                readAssetsPaths(path + File.separator + name, paths);
            }
        }
    }

    public void notifyScriptParsed() {
        if (connectedPeer == null) {
            return;
        }

        List<String> paths = new ArrayList<>();
        try {
            // An IOException keeps whatever asset paths were gathered so far, and loaded paths are
            // still appended.
            readAssetsPaths("turbo", paths);
        }catch (IOException e) {
            e.printStackTrace();
        }
        List<String> loadedPaths = service.getLoadedScriptPaths().get(runtimeId);
        if (loadedPaths != null) {
            paths.addAll(loadedPaths);
        }

        String sourceUrl = String.format("http://%s[%s]/", Utils.getAppLabel(service), runtimeId);
        String fileDir = service.getFilesDir().getAbsolutePath();

        for (String path : paths) {
            ScriptParsedEvent event = new ScriptParsedEvent();
            event.scriptId = path;
            event.url = sourceUrl + path.replace(fileDir, "");
            connectedPeer.invokeMethod("Debugger.scriptParsed", event, null);
        }
    }

    //########################Implements BroadcastReceiver#######################################

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyScriptParsed();
    }

    //########################Implements ChromeDevtoolsDomain####################################

    @ChromeDevtoolsMethod
    public void enable(JsonRpcPeer peer, JSONObject params) {
        connectedPeer = peer;
        connectedPeer.registerDisconnectReceiver(this);
        // Scripts are announced at once, before the receiver exists, so the peer gets the current
        // list even if no load follows.
        notifyScriptParsed();
        if (!isRegistered) {
            service.registerReceiver(this, new IntentFilter(Constants.getLoadedScriptPathsChangedAction(runtimeId)));
            isRegistered = true;
        }
    }

    @Override
    public void onDisconnect() {
        if (isRegistered) {
            service.unregisterReceiver(this);
            isRegistered = false;
        }
    }

    @ChromeDevtoolsMethod
    public void disable(JsonRpcPeer peer, JSONObject params) {
        connectedPeer.unregisterDisconnectReceiver(this);
        connectedPeer = null;
        onDisconnect();
    }

    @ChromeDevtoolsMethod
    public JsonRpcResult getScriptSource(JsonRpcPeer peer, JSONObject params) {
        GetScriptSourceRequest request = dtoMapper.convertValue(params, GetScriptSourceRequest.class);
        GetScriptSourceResponse response = new GetScriptSourceResponse();
        try {
            // On failure, the stack trace text is returned as the source, so the DevTools pane
            // shows the error instead of a failed request.
            response.scriptSource = Utils.readText(service, request.scriptId);
        } catch (IOException e) {
            response.scriptSource = Log.getStackTraceString(e);
        }
        return response;
    }

    public static class GetScriptSourceRequest implements JsonRpcResult {
        @JsonProperty
        public String scriptId;
    }

    public static class GetScriptSourceResponse implements JsonRpcResult {
        @JsonProperty
        public String scriptSource;
    }

    public static class ScriptParsedEvent {
        @JsonProperty
        public String scriptId;

        @JsonProperty
        public String url;
    }
}
