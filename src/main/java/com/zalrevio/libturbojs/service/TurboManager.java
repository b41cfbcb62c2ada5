/*
 * Keeps one process-wide binding to TurboService and forwards runtime commands to it through the
 * ITurboService binder interface. startService binds once. Until onServiceConnected stores the
 * proxy, startTurboExecutor calls are queued and then replayed in order. The other commands need a
 * connected service; otherwise the error is printed, the command is dropped and its callback is
 * never called. A runtime that starts with a true result has its channel actions and bridge
 * messages routed to the TurboMessenger singleton. Most commands and onServiceConnected
 * synchronize on the instance, so queueing and replay do not interleave.
 */
package com.zalrevio.libturbojs.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.zalrevio.libturbojs.IChannelExecuteCallback;
import com.zalrevio.libturbojs.IMessageCallback;
import com.zalrevio.libturbojs.IResultCallback;
import com.zalrevio.libturbojs.ITurboService;
import com.zalrevio.libturbojs.bean.Result;
import com.zalrevio.libturbojs.callback.ResultCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Turbo管理
 *
 */
public class TurboManager implements ServiceConnection {
    private ITurboService turboService;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile TurboManager sInstance;
    /**
     * True from a bind request until stopService, including while connecting or after a
     * disconnect; it keeps startService from binding twice.
     */
    private boolean isTurboStarted;
    /**
     * Holds startTurboExecutor calls made before the proxy is available. onServiceConnected
     * replays them and stopService drops them. Guarded by the instance monitor.
     */
    private final List<Runnable> waitStartTurboExecutorTasks = new ArrayList<>();

    private TurboManager() {

    }

    public static TurboManager getInstance() {
        if (sInstance == null) {
            synchronized (TurboManager.class) {
                if (sInstance == null) {
                    sInstance = new TurboManager();
                }
            }
        }
        return sInstance;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        turboService = ITurboService.Stub.asInterface(service);
        // Iterates a copy so a task that queues itself again cannot disturb the loop; the clear
        // below also drops any such re-queued task. Replay re-enters startTurboExecutor on the
        // same monitor, which Java's reentrant locks allow.
        for (Runnable runnable : new ArrayList<>(waitStartTurboExecutorTasks)) {
            runnable.run();
        }
        waitStartTurboExecutorTasks.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // isTurboStarted stays true, so startService will not bind again. startTurboExecutor
        // queues and the other commands fail until the next onServiceConnected.
        turboService = null;
    }

    public synchronized void startService(Context applicationContext) {
        if (!isTurboStarted && turboService == null) {
            // Binding through the application context ties the binding to the process rather than
            // to a caller's activity, and matches the context stopService unbinds with.
            Context context = applicationContext.getApplicationContext();
            Intent intent = new Intent(context, TurboService.class);
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            isTurboStarted = true;
        }
    }

    public synchronized void stopService(Context applicationContext) {
        // Unbinds whenever bound, also during connecting or after a disconnect, and drops queued
        // tasks.
        if (isTurboStarted) {
            applicationContext.getApplicationContext().unbindService(this);
            isTurboStarted = false;
            waitStartTurboExecutorTasks.clear();
        }
    }

    private ITurboService requireTurboServiceNonNull() {
        // Both checks are needed: after stopService the old proxy is still set, and after a
        // disconnect the flag is still true.
        if (!isTurboStarted || turboService == null) {
            throw new RuntimeException("turboService not started or turboService is null");
        }
        return turboService;
    }

    public synchronized void startTurboExecutor(final String runtimeId, final String path, final ResultCallback<Boolean> callback) {
        if (!isTurboStarted || turboService == null) {
            // queued until the service is connected
            waitStartTurboExecutorTasks.add(() -> startTurboExecutor(runtimeId, path, callback));
            return;
        }
        try {
            requireTurboServiceNonNull().startTurboExecutor(runtimeId, path, new IResultCallback.Stub() {
                @Override
                public void onResult(Result result) {
                    if (callback != null) {
                        callback.onResult((Boolean) result.get());
                    }
                    // Only a successful start registers the channel callback with the service, and
                    // each successful start registers a fresh one.
                    if ((Boolean) result.get()) {
                        try {
                            requireTurboServiceNonNull().setChannelExecuteCallback(new IChannelExecuteCallback.Stub() {
                                @Override
                                public void onExecute(String action, String data, String callbackId) {
                                    // Reads the field when each action arrives, so answers go back
                                    // through whichever proxy is connected at that moment.
                                    TurboMessenger.getInstance().dispatchChannelCallback(turboService, action, data, callbackId);
                                }
                            });
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new IMessageCallback.Stub() {
                @Override
                public void onMessage(String id, String type, String data) {
                    try {
                        // TurboMessenger parses the message and fans it out; a JSON error, such as
                        // a missing programId, is only printed.
                        TurboMessenger.getInstance().dispatchMessage(id, type, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void shutdownTurboExecutor(String runtimeId) {
        try {
            requireTurboServiceNonNull().shutdownTurboExecutor(runtimeId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 直接执行脚本，不排队执行。
     */
    public synchronized void executeScript(final String runtimeId, final String script, final ResultCallback<Serializable> resultCallback) {
        try {
            requireTurboServiceNonNull().executeScript(runtimeId, script, new IResultCallback.Stub() {
                @Override
                public void onResult(Result result) {
                    if (resultCallback != null) {
                        resultCallback.onResult(result.get());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行指定的方法。
     */
    public synchronized void executeMethod(final String runtimeId, final String methodName, final Object args) {
        try {
            // String.valueOf turns the arguments into text, e.g. a JSONArray [1,2] becomes "[1,2]"
            // and null becomes "null".
            requireTurboServiceNonNull().executeMethod(runtimeId, methodName, String.valueOf(args));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void load(final String runtimeId, final String path, final String uid, final String programId, final ResultCallback<Boolean> callback) {
        try {
            requireTurboServiceNonNull().load(runtimeId, path, uid, programId, new IResultCallback.Stub() {
                @Override
                public void onResult(Result result) {
                    if (callback != null) {
                        callback.onResult((Boolean) result.get());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
