/*
 * Receives a message's raw JSON text along with its program id.
 */
package com.zalrevio.libturbojs.callback;

public interface MessageCallback {
    void onMessage(String programId, String data);
}
