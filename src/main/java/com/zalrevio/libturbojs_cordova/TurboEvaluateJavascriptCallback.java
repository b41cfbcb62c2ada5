/*
 * Receives JavaScript from the Cordova layer for the Java side to execute.
 */
package com.zalrevio.libturbojs_cordova;

public interface TurboEvaluateJavascriptCallback {
    /**
     * 将js代码返回java代码，交由java层执行js代码
     */
    void evaluateJavascript(String js);
}
