/*
 * Runs one V8 runtime on its own thread and feeds it work through a blocking queue, so all script
 * work happens on that thread. Modules registered through addModule get onCreate once the runtime
 * exists. Actions are then taken in order until one whose shutdown() returns true. After that,
 * modules get onDestroy and the runtime is released.
 */
package com.zalrevio.libturbojs.service.executor;

import android.content.Context;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.utils.MemoryManager;
import com.zalrevio.libturbojs.service.module.BaseModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TurboExecutor extends Thread {
    private final Context context;
    private final List<BaseModule> modules;
    private final BlockingQueue<Action> actionQueue;

    public TurboExecutor(Context context) {
        this.context = context;
        this.modules = new ArrayList<>();
        this.actionQueue = new LinkedBlockingQueue<>();
    }

    public TurboExecutor addModule(BaseModule module) {
        if (null != module) modules.add(module);
        return this;
    }

    public void postAction(Action action) {
        try {
            actionQueue.put(action);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {
        // Pending actions are dropped first, so the sentinel is the next action taken; anything
        // posted after it is never run.
        actionQueue.clear();
        postAction(new Action() {
            @Override
            public boolean shutdown() {
                return true;
            }

            @Override
            public void execute(Context context, V8 runtime) {
            }
        });
    }

    @Override
    public void run() {
        V8 runtime = null;
        MemoryManager memoryManager = null;
        try {
            runtime = V8.createV8Runtime();
            memoryManager = new MemoryManager(runtime);

            // Binds the name global to the script's top-level object before any module installs
            // its functions.
            runtime.executeScript("const global = this;");
            //所有的Modules
            for (BaseModule module : modules) {
                try {
                    // A failing module is logged and skipped, so the other modules and the action
                    // loop still start.
                    module.onCreate(context, runtime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            while (true) {
                Action action = actionQueue.take();
                // The sentinel is checked before execute, so its empty execute is never called.
                if (action.shutdown()) break;
                try {
                    // An exception from one action is logged and the loop keeps taking further
                    // actions.
                    action.execute(context, runtime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This also runs when runtime creation failed, so modules can receive onDestroy with a
            // null runtime.
            for (BaseModule module : modules) {
                try {
                    module.onDestroy(context, runtime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The memory manager is released before the runtime it tracks; release(false) skips
            // reporting of unreleased handles.
            if (null != memoryManager) memoryManager.release();
            if (null != runtime) runtime.release(false);
        }
    }
}
