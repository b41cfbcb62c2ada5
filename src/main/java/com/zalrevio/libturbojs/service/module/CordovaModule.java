/*
 * Connects a V8 runtime to a Cordova bridge. The constructor parses config.xml from the app assets
 * into a TurboCordovaContext, and scripts that context sends toward JavaScript are routed back to
 * this runtime through the service. onCreate installs global loaders for the plugin list and for
 * single plugin files, plus a _cordovaNative object whose four methods forward to the bridge. The
 * forwarders return null, or an empty string for prompts, when the context or bridge is absent.
 * onDestroy destroys the context.
 */
package com.zalrevio.libturbojs.service.module;

import android.content.Context;
import android.util.Xml;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.zalrevio.libturbojs.service.TurboService;
import com.zalrevio.libturbojs.util.Utils;
import com.zalrevio.libturbojs_cordova.TurboCordovaContext;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CordovaBridge;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CordovaModule extends BaseModule {
    /**
     * Stays null if config.xml cannot be read or parsed, which is why every bridge call checks it.
     */
    private TurboCordovaContext cordovaContext;

    public CordovaModule(TurboService service, String runtimeId) {
        super(service, runtimeId);
        try (InputStream is = service.getAssets().open(Utils.TURBO_RES_PATH + "config.xml");) {
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(is, "utf-8");
            // Scripts from the native side are handed to service.executeScript for this runtime id
            // rather than run on the runtime directly.
            cordovaContext = new TurboCordovaContext(service, pullParser, script -> {
                service.executeScript(runtimeId, script, null);
            });
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Context context, V8 runtime) {
        // Reads cordova_plugins.js through Utils.readText and runs it in this runtime on the
        // calling thread; a read failure is logged and nothing runs.
        runtime.registerJavaMethod((receiver, parameters) -> {
            try {
                String script = Utils.readText(context, "cordova_plugins.js");
                runtime.executeScript(script);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "__native__loadPluginList");
        runtime.registerJavaMethod((receiver, parameters) -> {
            try {
                // The first script argument is the path given to Utils.readText, so the calling
                // script chooses which file is loaded and run.
                String script = Utils.readText(context, parameters.getString(0));
                runtime.executeScript(script);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "__native__loadPlugin");
        // Chaining works because registerJavaMethod returns the same V8Object, and that object
        // becomes the global _cordovaNative.
        runtime.add("_cordovaNative", new V8Object(runtime)
                .registerJavaMethod((receiver, parameters) -> {
                    return exec(parameters);
                }, "exec")
                .registerJavaMethod((receiver, parameters) -> {
                    setNativeToJsBridgeMode(parameters);
                }, "setNativeToJsBridgeMode")
                .registerJavaMethod((receiver, parameters) -> {
                    return retrieveJsMessages(parameters);
                }, "retrieveJsMessages")
                .registerJavaMethod((receiver, parameters) -> {
                    return promptOnJsPrompt(parameters);
                }, "promptOnJsPrompt"));
    }

    @Override
    public void onDestroy(Context context, V8 runtime) {
        if (null != cordovaContext) cordovaContext.destroy();
    }

    /**
     * Arguments are positional: bridge secret, service, action, callback id and the argument
     * string, in that order.
     */
    private String exec(V8Array parameters) {
        int bridgeSecret = parameters.getInteger(0);
        String service = parameters.getString(1);
        String action = parameters.getString(2);
        String callbackId = parameters.getString(3);
        String arguments = parameters.getString(4);
        if (null != cordovaContext) {
            CordovaBridge bridge = cordovaContext.getBridge();
            if (null != bridge) {
                try {
                    // Any bridge exception is logged, and the script then receives null, the same
                    // result as a missing bridge.
                    return bridge.jsExec(bridgeSecret, service, action, callbackId, arguments);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Passes the secret and the numeric mode to the bridge; nothing is returned, so a failure
     * shows only in the log.
     */
    private void setNativeToJsBridgeMode(V8Array parameters) {
        int bridgeSecret = parameters.getInteger(0);
        int value = parameters.getInteger(1);
        if (null != cordovaContext) {
            CordovaBridge bridge = cordovaContext.getBridge();
            if (null != bridge) {
                try {
                    bridge.jsSetNativeToJsBridgeMode(bridgeSecret, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes the secret and the fromOnlineEvent flag and returns the bridge's string, or null when
     * the bridge is missing or throws.
     */
    private String retrieveJsMessages(V8Array parameters) {
        int bridgeSecret = parameters.getInteger(0);
        boolean fromOnlineEvent = parameters.getBoolean(1);
        if (null != cordovaContext) {
            CordovaBridge bridge = cordovaContext.getBridge();
            if (null != bridge) {
                try {
                    return bridge.jsRetrieveJsMessages(bridgeSecret, fromOnlineEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private String promptOnJsPrompt(V8Array parameters) {
        String origin = parameters.getString(0);
        String message = parameters.getString(1);
        String defaultValue = parameters.getString(2);
        if (null != cordovaContext) {
            CordovaBridge bridge = cordovaContext.getBridge();
            if (null != bridge) {
                // Unlike the other forwarders, this call is not wrapped in try, so a bridge
                // exception leaves the callback.
                return bridge.promptOnJsPrompt(origin, message, defaultValue);
            }
        }
        // An empty string, not null, is returned when there is no context or bridge.
        return "";
    }
}
