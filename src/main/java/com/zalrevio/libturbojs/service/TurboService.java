/*
 * Hosts several JavaScript runtimes inside one bound Android service, each keyed by a runtime id
 * and backed by its own TurboExecutor. Clients reach it through the AIDL stub, whose methods
 * forward to synchronized service methods, so all map changes are serialized on the service
 * monitor. Each request becomes an action posted to the runtime's executor and gets a (context,
 * v8) pair. Outcomes are reported later through IResultCallback. Successful loads are recorded per
 * runtime and announced by broadcast. Two channel callbacks let JavaScript calls reach the bound
 * client and let dispatches go back the other way.
 */
package com.zalrevio.libturbojs.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.zalrevio.libturbojs.IChannelExecuteCallback;
import com.zalrevio.libturbojs.IMessageCallback;
import com.zalrevio.libturbojs.IResultCallback;
import com.zalrevio.libturbojs.ITurboService;
import com.zalrevio.libturbojs.bean.Result;
import com.zalrevio.libturbojs.callback.DispatchToChannelCallback;
import com.zalrevio.libturbojs.service.executor.TurboExecutor;
import com.zalrevio.libturbojs.service.module.ConsoleModule;
import com.zalrevio.libturbojs.service.module.CordovaModule;
import com.zalrevio.libturbojs.service.module.DebuggerModule;
import com.zalrevio.libturbojs.service.module.HttpModule;
import com.zalrevio.libturbojs.service.module.TimerModule;
import com.zalrevio.libturbojs.util.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class TurboService extends Service {

    /**
     * The single binder returned to every client that binds, so the channel callbacks stored on it
     * are shared by all bindings.
     */
    private ITurboServiceStub turboServiceStub;



    @Override
    public void onCreate() {
        // Both maps are created here because Android runs onCreate before onBind, so no binder
        // call can reach them while they are null.
        turboServiceStub = new ITurboServiceStub(this);
        turboExecutors = new HashMap<>();
        loadedScriptPaths = new HashMap<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return turboServiceStub;
    }

    @Override
    public void onDestroy() {
        // Every remaining runtime is shut down before the maps are cleared. The process is then
        // killed, which also ends any other component running in the same process.
        for (TurboExecutor turboExecutor : turboExecutors.values()) {
            turboExecutor.shutdown();
        }
        turboExecutors.clear();
        loadedScriptPaths.clear();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //########################Methods For Get Internal Properties################################
    private Map<String, TurboExecutor> turboExecutors;

    /**
     * A null return means an unknown id. executeScript and load return at once in that case, so
     * their resultCallback is never invoked.
     */
    public synchronized TurboExecutor getTurboExecutor(String runtimeId) {
        TurboExecutor turboExecutor = turboExecutors.get(runtimeId);
        if (turboExecutor == null) {
            Timber.e("TurboExecutor[%s] not exists", runtimeId);
        }
        return turboExecutor;
    }

    /**
     * Per runtime, the script paths recorded by successful load calls, in load order, with
     * duplicates kept. The entry is dropped when the runtime shuts down.
     */
    private Map<String, List<String>> loadedScriptPaths;

    /**
     * Returns the live map rather than a copy, so callers see later loads and removals.
     */
    public synchronized Map<String, List<String>> getLoadedScriptPaths() {
        return loadedScriptPaths;
    }

    //########################Methods For Turbo Javascript Run Time##############################

    public synchronized void executeScript(String runtimeId, final String script, final IResultCallback resultCallback) {
        // The result is delivered asynchronously from the posted action, not returned here.
        Timber.d("executeScript(%s, %s)", runtimeId, script);
        TurboExecutor turboExecutor = getTurboExecutor(runtimeId);
        if (turboExecutor == null) {
            return;
        }
        // A thrown exception becomes the result itself. Throwable is Serializable, so it is passed
        // through unchanged; Runtime.evaluate relies on this to show a stack trace. A result of 42
        // arrives as an Integer, and a non-Serializable value arrives as its String.valueOf text.
        turboExecutor.postAction((context, v8) -> {
            Object result;
            try {
                result = v8.executeScript(script);
            } catch (Exception e) {
                result = e;
                e.printStackTrace();
            }
            if (resultCallback != null) {
                try {
                    resultCallback.onResult(Result.of(result instanceof Serializable ? (Serializable) result : String.valueOf(result)));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fire-and-forget: there is no callback, and the script's return value is discarded.
     */
    public synchronized void executeMethod(String runtimeId, String functionName, Object functionArgs) {
        Timber.d("executeMethod(%s, %s, %s)", runtimeId, functionName, functionArgs);
        TurboExecutor turboExecutor = getTurboExecutor(runtimeId);
        if (turboExecutor == null) {
            Timber.e("executeMethod: %s not exists", runtimeId);
            return;
        }
        turboExecutor.postAction((context, v8) -> {
            // functionArgs is pasted in as raw JavaScript source. For example, "onMessage" with
            // "{\"a\":1}" yields this.getGlobal().onMessage({"a":1}).
            String script = String.format("this.getGlobal().%s(%s)", functionName, functionArgs);
            v8.executeScript(script);
        });
    }

    /**
     * A duplicate id is ignored without calling resultCallback. The executor is put in the map
     * before it starts, so lookups made right away already find it.
     */
    public synchronized void startTurboExecutor(String runtimeId, String path, IResultCallback resultCallback, IMessageCallback messageCallback) {
        Timber.d("startTurboExecutor(%s, %s)", runtimeId, path);
        if (turboExecutors.containsKey(runtimeId)) {
            Timber.w("TurboExecutor[%s] is exists", runtimeId);
            return;
        }
        TurboExecutor turboExecutor = new TurboExecutor(this);
        turboExecutors.put(runtimeId, turboExecutor);

        // Every module is added before start(), and each module receives the same runtime id.
        turboExecutor
                .addModule(new ConsoleModule(this, runtimeId))
                .addModule(new TimerModule(this, runtimeId))
                .addModule(new HttpModule(this, runtimeId))
                .addModule(new CordovaModule(this, runtimeId))
                .addModule(new DebuggerModule(this, runtimeId))
        ;

        turboExecutor.start();
        // The first action reads and runs the entry script, then binds the message receiver. A
        // failure while reading or running skips the binding and reports false instead of true.
        turboExecutor.postAction((context, v8) -> {
            try {
                v8.executeScript(Utils.readText(context, path));
                TurboMessenger.bindMessageReceiver(runtimeId, v8, messageCallback);
                if (resultCallback != null) {
                    try {
                        resultCallback.onResult(Result.of(true));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (resultCallback != null) {
                    try {
                        resultCallback.onResult(Result.of(false));
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    public synchronized void shutdownTurboExecutor(String runtimeId) {
        Timber.d("shutdownTurboExecutor(%s)", runtimeId);
        // The executor is removed from the map before it is shut down, so no later lookup can
        // return it. An unknown id still clears any recorded paths.
        TurboExecutor turboExecutor = turboExecutors.remove(runtimeId);
        if (turboExecutor != null) {
            turboExecutor.shutdown();
        }
        loadedScriptPaths.remove(runtimeId);
    }

    /**
     * Each loaded file is passed through the JavaScript infiniteLoopDetector. It is then handed to
     * the JavaScript load function together with programId and uid.
     */
    public synchronized void load(String runtimeId, String path, String uid, String programId, IResultCallback resultCallback) {
        Timber.d("load(%s, %s, %s, %s)", runtimeId, path, uid, programId);
        TurboExecutor turboExecutor = getTurboExecutor(runtimeId);
        if (turboExecutor == null) {
            return;
        }
        turboExecutor.postAction((context, v8) -> {
            try {
                // The file content is wrapped as {"value": ...} so it reaches the detector as a quoted JS string
                String injectedScript = v8.executeStringScript(String.format("infiniteLoopDetector.wrap(%s)", new JSONObject() {{
                    put("value", Utils.readText(context, path));
                }}));
                // With programId "p1" and uid "u1", this becomes load('p1', 'u1', function
                // (worker, console, MAppFile) { <wrapped code> }).
                String script = String.format("load('%s', '%s', function (worker, console, MAppFile) { %s })", programId, uid, injectedScript);
                v8.executeScript(script);
                // Success is reported before the path is recorded, so a client reacting to the
                // callback may not yet see the path in getLoadedScriptPaths.
                if (resultCallback != null) {
                    try {
                        resultCallback.onResult(Result.of(true));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // The action runs outside the synchronized load call, so the monitor is taken
                // again here. The identity check stops a runtime that was shut down, or restarted
                // under the same id, from getting this path recorded.
                synchronized (TurboService.this) {
                    if (turboExecutors.get(runtimeId) == turboExecutor) {
                        List<String> scriptPaths = loadedScriptPaths.get(runtimeId);
                        if (scriptPaths == null) {
                            scriptPaths = new ArrayList<>();
                            loadedScriptPaths.put(runtimeId, scriptPaths);
                        }
                        scriptPaths.add(path);
                    }
                }
                // The broadcast is sent even when the path was not recorded. Debugger listens for
                // this action and re-announces the runtime's scripts.
                sendBroadcast(new Intent(Constants.getLoadedScriptPathsChangedAction(runtimeId)));
            } catch (Exception e) {
                e.printStackTrace();
                if (resultCallback != null) {
                    try {
                        resultCallback.onResult(Result.of(false));
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    //########################Methods For Channel Execute########################################

    public synchronized void onChannelExecute(String action, String args, String callbackId) {
        // If no client has registered a channel callback yet, the call is dropped. The service
        // monitor is held while the remote call runs.
        try {
            if (turboServiceStub != null && turboServiceStub.channelExecuteCallback != null) {
                turboServiceStub.channelExecuteCallback.onExecute(action, args, callbackId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //########################Methods For Dispatch To Channel####################################

    public synchronized void setDispatchToChannelCallback(DispatchToChannelCallback dispatchToChannelCallback) {
        // This in-process callback is stored on the stub, where dispatchToChannel reads it.
        turboServiceStub.dispatchToChannelCallback = dispatchToChannelCallback;
    }

    //########################AIDL Server Stub###################################################

    private static class ITurboServiceStub extends ITurboService.Stub {

        private final TurboService service;
        /**
         * Set by the bound client over binder and used by onChannelExecute.
         */
        private IChannelExecuteCallback channelExecuteCallback;
        /**
         * Set from inside this process through setDispatchToChannelCallback, not through AIDL.
         */
        private DispatchToChannelCallback dispatchToChannelCallback;

        private ITurboServiceStub(TurboService service) {
            this.service = service;
        }

        /**
         * Binder calls arrive on binder threads; the synchronized service methods serialize them.
         */
        @Override
        public void executeScript(String runtimeId, String script, IResultCallback resultCallback) {
            service.executeScript(runtimeId, script, resultCallback);
        }

        @Override
        public void executeMethod(String runtimeId, String functionName, String functionArgs) {
            service.executeMethod(runtimeId, functionName, functionArgs);
        }

        @Override
        public void startTurboExecutor(String runtimeId, String path, IResultCallback resultCallback, IMessageCallback messageCallback) {
            service.startTurboExecutor(runtimeId, path, resultCallback, messageCallback);
        }

        @Override
        public void shutdownTurboExecutor(String runtimeId) {
            service.shutdownTurboExecutor(runtimeId);
        }

        @Override
        public void load(String runtimeId, String path, String uid, String programId, IResultCallback resultCallback) {
            service.load(runtimeId, path, uid, programId, resultCallback);
        }

        @Override
        public void setChannelExecuteCallback(IChannelExecuteCallback iChannelExecuteCallback) {
            channelExecuteCallback = iChannelExecuteCallback;
        }

        @Override
        public void dispatchToChannel(String callbackId, String params, boolean keepCallback) {
            // Copied to a local so that the null check and the call use the same reference, even
            // if the field is replaced in between.
            DispatchToChannelCallback dispatchToChannelCallback = this.dispatchToChannelCallback;
            if (dispatchToChannelCallback != null) {
                dispatchToChannelCallback.dispatchToChannel(callbackId, params, keepCallback);
            }
        }
    }

}
