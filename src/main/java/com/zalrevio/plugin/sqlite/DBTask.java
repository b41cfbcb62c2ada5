/*
 * Mutable holder for one database request: either a single SQL string with params or an array of
 * statements, log path and row limit settings, a DBCallback and a shutdown flag. It only stores
 * values, with no checks, and its fields default to null, false and 0.
 */
package com.zalrevio.plugin.sqlite;

import org.json.JSONArray;

public class DBTask {
    /**
     * Starts false and changes only through setShutdown.
     */
    private boolean shutdown = false;
    private String sql;
    private JSONArray params;
    private JSONArray statements;
    private String logPath;
    /**
     * Defaults to 0 unless set.
     */
    private int logMaxRows;
    private DBCallback callback;

    public boolean isShutdown() {
        return shutdown;
    }

    public void setShutdown(boolean shutdown) {
        this.shutdown = shutdown;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public JSONArray getParams() {
        return params;
    }

    public void setParams(JSONArray params) {
        this.params = params;
    }

    public JSONArray getStatements() {
        return statements;
    }

    public void setStatements(JSONArray statements) {
        this.statements = statements;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public int getLogMaxRows() {
        return logMaxRows;
    }

    public void setLogMaxRows(int logMaxRows) {
        this.logMaxRows = logMaxRows;
    }

    public DBCallback getCallback() {
        return callback;
    }

    public void setCallback(DBCallback callback) {
        this.callback = callback;
    }
}
