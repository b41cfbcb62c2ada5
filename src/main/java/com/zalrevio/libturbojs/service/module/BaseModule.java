/*
 * Base for runtime plugins: each holds the owning service and the runtime id, and the executor
 * calls onCreate after V8 starts and onDestroy at teardown.
 */
package com.zalrevio.libturbojs.service.module;

import android.content.Context;

import com.eclipsesource.v8.V8;
import com.zalrevio.libturbojs.service.TurboService;

public abstract class BaseModule {
    protected final TurboService service;
    protected final String runtimeId;

    public BaseModule(TurboService service, String runtimeId) {
        this.service = service;
        this.runtimeId = runtimeId;
    }

    public abstract void onCreate(Context context, V8 runtime);

    public abstract void onDestroy(Context context, V8 runtime);
}
