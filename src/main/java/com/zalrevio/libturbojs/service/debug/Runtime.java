/*
 * Wraps Stetho's Runtime domain for one JavaScript runtime. Stetho's Runtime is built with this
 * object as its REPL factory, so expressions typed into DevTools reach evaluate(String). That
 * method runs the expression through TurboService.executeScript and waits for the result. The
 * remaining DevTools Runtime methods are forwarded to Stetho unchanged. While a peer is enabled,
 * console broadcasts for this runtime are relayed to it as Console.messageAdded events.
 */
package com.zalrevio.libturbojs.service.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.facebook.stetho.inspector.console.RuntimeRepl;
import com.facebook.stetho.inspector.console.RuntimeReplFactory;
import com.facebook.stetho.inspector.jsonrpc.DisconnectReceiver;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcException;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcResult;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsMethod;
import com.facebook.stetho.inspector.protocol.module.Console;
import com.zalrevio.libturbojs.IResultCallback;
import com.zalrevio.libturbojs.bean.Result;
import com.zalrevio.libturbojs.service.Constants;
import com.zalrevio.libturbojs.service.TurboService;

import org.json.JSONException;
import org.json.JSONObject;

public class Runtime extends BroadcastReceiver implements ChromeDevtoolsDomain, RuntimeReplFactory, RuntimeRepl, DisconnectReceiver {

    private final TurboService service;
    private final String runtimeId;
    /**
     * Built with this object as its factory, so its evaluations come back through
     * evaluate(String).
     */
    private final com.facebook.stetho.inspector.protocol.module.Runtime realRuntime;
    private JsonRpcPeer connectedPeer;
    private boolean isRegistered;
    private final Object lock = new Object();
    private Object objResult;

    public Runtime(TurboService service, String runtimeId) {
        this.realRuntime = new com.facebook.stetho.inspector.protocol.module.Runtime(this);
        this.service = service;
        this.runtimeId = runtimeId;
    }

    //########################Implements RuntimeRepl#############################################

    @Override
    public Object evaluate(String expression) throws Throwable {
        // Single-element arrays let the callback, which runs from the executor's posted action,
        // hand its result and a done flag back to this waiting thread.
        final Object[] holder = new Object[1];
        final boolean[] done = new boolean[1];
        service.executeScript(runtimeId, expression, new IResultCallback.Stub() {
            @Override
            public void onResult(Result result) {
                synchronized (lock) {
                    holder[0] = result.get();
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        });
        // Wait up to 5 seconds for the script result
        synchronized (lock) {
            // done is checked under the lock, so a result that arrived before the wait began is
            // not missed. An unknown runtime id never calls back, so evaluate waits the full 5
            // seconds and returns null.
            if (!done[0]) {
                lock.wait(5000);
            }
        }
        Object ret;
        synchronized (lock) {
            ret = holder[0];
        }
        // A thrown script error becomes its stack trace text, and a result whose text is
        // "undefined" becomes null.
        if (ret instanceof Throwable) {
            ret = Log.getStackTraceString((Throwable) ret);
        } else if ("undefined".equals(ret)) {
            ret = null;
        }
        return ret;
    }

    //########################Implements BroadcastReceiver#######################################

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Console output broadcast while no peer is connected is dropped.
        if (intent == null || connectedPeer == null) {
            return;
        }
        Console.MessageAddedRequest request = new Console.MessageAddedRequest() {{
            this.message = new Console.ConsoleMessage() {{
                this.source = Console.MessageSource.JAVASCRIPT;
                this.level = Console.MessageLevel.LOG;
                // Every relayed message is shown at LOG level, with the text taken from
                // EXTRA_TEXT.
                this.text = intent.getStringExtra(Intent.EXTRA_TEXT);
            }};
        }};
        connectedPeer.invokeMethod("Console.messageAdded", request, null);
    }

    //########################Implements ChromeDevtoolsDomain####################################

    @ChromeDevtoolsMethod
    public void enable(JsonRpcPeer peer, JSONObject params) {
        connectedPeer = peer;
        connectedPeer.registerDisconnectReceiver(this);

        if (!isRegistered) {
            // Registration listens only for this runtime's console action.
            service.registerReceiver(this, new IntentFilter(Constants.getConsoleAction(runtimeId)));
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
    public void releaseObject(JsonRpcPeer peer, JSONObject params) throws JSONException {
        realRuntime.releaseObject(peer, params);
    }

    @ChromeDevtoolsMethod
    public void releaseObjectGroup(JsonRpcPeer peer, JSONObject params) {
        realRuntime.releaseObjectGroup(peer, params);
    }

    @ChromeDevtoolsMethod
    public JsonRpcResult callFunctionOn(JsonRpcPeer peer, JSONObject params) throws JsonRpcException {
        return realRuntime.callFunctionOn(peer, params);
    }

    @ChromeDevtoolsMethod
    public JsonRpcResult evaluate(JsonRpcPeer peer, JSONObject params) {
        return realRuntime.evaluate(peer, params);
    }

    @ChromeDevtoolsMethod
    public JsonRpcResult getProperties(JsonRpcPeer peer, JSONObject params) throws JsonRpcException {
        return realRuntime.getProperties(peer, params);
    }

    //########################Implements RuntimeReplFactory######################################

    @Override
    public RuntimeRepl newInstance() {
        // Every REPL request shares this one object, and therefore the same runtime id.
        return this;
    }
}
