/*
 * Receives a script to run, tagged with its program id.
 */
package com.zalrevio.libturbojs.callback;

public interface EvaluateJavascriptCallback {
    void onEvaluateJavascript(String programId, String script);
}
