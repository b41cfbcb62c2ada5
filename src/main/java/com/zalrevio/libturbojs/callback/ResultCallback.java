/*
 * Delivers one asynchronous result of type T to the caller.
 */
package com.zalrevio.libturbojs.callback;

public interface ResultCallback<T> {
    void onResult(T result);
}
