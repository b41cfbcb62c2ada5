/*
 * Builds per-runtime action names by appending a dollar sign and the runtime id to a fixed prefix.
 */
package com.zalrevio.libturbojs.service;

public class Constants {
    public static String getConsoleAction(String runtimeId) {
        return "runtime.console.action$" + runtimeId;
    }

    public static String getLoadedScriptPathsChangedAction(String runtimeId) {
        return "runtime.LoadedScriptPathsChanged.action$" + runtimeId;
    }
}
