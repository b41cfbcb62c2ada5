/*
 * Work item for the executor thread; returning true from shutdown() ends the loop instead of
 * executing.
 */
package com.zalrevio.libturbojs.service.executor;

import android.content.Context;

import com.eclipsesource.v8.V8;

public interface Action {
    void execute(Context context, V8 runtime);

    default boolean shutdown() {
        return false;
    }
}
