/*
 * Maps Cordova actions onto SQLite databases, each identified by the absolute path resolved from
 * argument 0. A database is opened by putting a DBExecutor for its path into executorMap and
 * submitting it to Cordova's thread pool. executeSql, sqlBatch and close build a DBTask and offer
 * it to that executor's queue. Those three need a prior open for the same path; without one they
 * only log, or do nothing, and never call the callback. delete, backup, restore and removeBackup
 * work on files directly on the thread pool and never touch an executor.
 */
package com.zalrevio.plugin;

import android.database.sqlite.SQLiteDatabase;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.DBOpenHelper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.sqlite.DBCallback;
import com.zalrevio.plugin.sqlite.DBExecutor;
import com.zalrevio.plugin.sqlite.DBKit;
import com.zalrevio.plugin.sqlite.DBTask;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class SQLitePlugin extends BaseCordovaPlugin {
    /**
     * Keyed by absolute path; an entry lives from open until the executor's close callback removes
     * it, so a later open can create a fresh executor.
     */
    private final Map<String, DBExecutor> executorMap = new ConcurrentHashMap<>();

    @Override
    protected synchronized boolean onExecute(final String action, JSONArray data, CallbackWrapper callback) {
        DBCallback dbCallback = new DBCallback(callback);
        final String dbFullPath = FileManager.getAbsolutePath(data.optString(0));
        // Every action, including the backup-only ones, is rejected here if argument 0 resolves to
        // an empty path.
        if (StrUtils.isEmpty(dbFullPath)) {
            dbCallback.argsError("path 不能为空");
            return true;
        }

        // Queue-based actions run on the calling thread because they only enqueue. File actions
        // are submitted to the pool, and true is returned before they finish, so their results
        // arrive through dbCallback later.
        switch (action) {
            case "open":
                open(dbCallback, dbFullPath);
                break;
            case "close":
                close(dbCallback, dbFullPath);
                break;
            case "executeSql":
                executeSql(dbCallback, dbFullPath, data);
                break;
            case "sqlBatch":
                sqlBatch(dbCallback, dbFullPath, data);
                break;
            case "delete":
                cordova.getThreadPool().submit(() -> delete(dbCallback, dbFullPath));
                break;
            case "backup": // 备份
                cordova.getThreadPool().submit(() -> backup(dbCallback, dbFullPath, data));
                break;
            case "restore": // 还原
                cordova.getThreadPool().submit(() -> restore(dbCallback, dbFullPath, data));
                break;
            case "removeBackup":
                cordova.getThreadPool().submit(() -> removeBackup(dbCallback, dbFullPath));
                break;
            default:
                dbCallback.error("not support " + action);
                break;
        }
        return true;
    }

    private void open(DBCallback dbCallback, String dbFullPath) {
        // Only the first open per path creates an executor; that executor receives the callback
        // and reports the open result. A repeated open is only logged, and its callback is not
        // answered here.
        if (!executorMap.containsKey(dbFullPath)) {
            DBExecutor executor = new DBExecutor(dbFullPath, dbCallback);
            cordova.getThreadPool().submit(executor);
            executorMap.put(dbFullPath, executor);
        } else {
            Timber.e("%s 已开启，无需重复打开", dbFullPath);
        }
    }

    private void close(DBCallback dbCallback, String dbFullPath) {
        final DBExecutor executor = executorMap.get(dbFullPath);
        if (executor != null) {
            DBTask task = new DBTask();
            task.setCallback(dbCallback);
            task.setShutdown(true);
            // Registered before the shutdown task is offered, so the map entry is removed when the
            // executor finishes closing, not immediately.
            executor.setCloseCallback(executorMap::remove);
            // A refused offer leaves the executor running, and the busy error goes to the caller;
            // the close callback stays registered. With no executor for the path, nothing is
            // reported.
            if (!executor.offerTask(task)) {
                dbCallback.busyError(dbFullPath);
            }
        }
    }

    /**
     * Returns true, after reporting argsError, only when options exist but lack a path; null
     * options mean no logging and a false result. maxRows defaults to 10000 when absent.
     */
    private boolean logConfigInvalid(DBTask task, JSONObject options, DBCallback dbCallback) {
        if (options != null) {
            String logPath = options.optString("path");
            int logMaxRows = options.optInt("maxRows", 10000);
            if (StrUtils.isEmpty(logPath)) {
                dbCallback.argsError("logPath不能为空");
                return true;
            }
            task.setLogPath(FileManager.getAbsolutePath(logPath));
            task.setLogMaxRows(logMaxRows);
        }
        return false;
    }

    private void executeSql(DBCallback dbCallback, String dbFullPath, JSONArray data) {
        DBExecutor executor = executorMap.get(dbFullPath);
        if (executor == null) {
            Timber.e("%s 未开启", dbFullPath);
            return;
        }
        // Arguments are laid out as [path, sql, params, options]; params and options may be null.
        String sql = data.optString(1);
        JSONArray sqlParams = data.optJSONArray(2);
        JSONObject options = data.optJSONObject(3);
        if (StrUtils.isEmpty(sql)) {
            dbCallback.argsError("sql must not be null or empty");
            return;
        }
        DBTask task = new DBTask();
        task.setCallback(dbCallback);
        task.setSql(sql);
        task.setParams(sqlParams);
        // Validation of the log options happens before offering, so an invalid config never
        // reaches the queue.
        if (logConfigInvalid(task, options, dbCallback)) return;
        if (!executor.offerTask(task)) {
            dbCallback.busyError(dbFullPath);
        }
    }

    private void sqlBatch(DBCallback dbCallback, String dbFullPath, JSONArray data) {
        DBExecutor executor = executorMap.get(dbFullPath);
        if (executor == null) {
            Timber.e("%s 未开启", dbFullPath);
            return;
        }
        // Arguments are laid out as [path, statements, options]; an empty array is rejected like a
        // missing one.
        JSONArray statements = data.optJSONArray(1);
        JSONObject options = data.optJSONObject(2);
        if (statements == null || statements.length() == 0) {
            dbCallback.argsError("statements must not be null or empty");
            return;
        }
        DBTask task = new DBTask();
        task.setCallback(dbCallback);
        task.setStatements(statements);
        if (logConfigInvalid(task, options, dbCallback)) return;
        if (!executor.offerTask(task)) {
            dbCallback.busyError(dbFullPath);
        }
    }

    private void delete(DBCallback dbCallback, String dbFullPath) {
        File dbFile = new File(dbFullPath);
        if (!dbFile.exists() || !dbFile.isFile()) {
            dbCallback.argsError(dbFullPath + " 不存在");
            return;
        }
        // The open check asks DBOpenHelper, not executorMap, whether a connection for this path is
        // held.
        if (DBOpenHelper.getInstance().getDatabase(dbFullPath) != null) {
            dbCallback.error("%s 已开启，无法执行删除操作", dbFullPath);
            return;
        }
        // SQLiteDatabase.deleteDatabase also removes the journal, WAL and shared-memory files
        // alongside the main file.
        if (SQLiteDatabase.deleteDatabase(dbFile)) {
            dbCallback.success();
        } else {
            dbCallback.error("%s 删除失败", dbFullPath);
        }
    }

    private void backup(DBCallback dbCallback, String dbFullPath, JSONArray data) {
        File dbFile = new File(dbFullPath);
        if (!dbFile.exists() || !dbFile.isFile()) {
            dbCallback.argsError(dbFullPath + " 不存在");
            return;
        }
        String bakPath = data.optString(1);
        if (StrUtils.isEmpty(bakPath)) {
            dbCallback.argsError("bakPath 不能为空");
            return;
        }
        // The file actually written is the DBKit.md5FileFullPath transform of bakPath. restore and
        // removeBackup apply the same transform, so they locate the same file.
        String bakFullDatabasePath = DBKit.md5FileFullPath(FileManager.getAbsolutePath(bakPath));
        // The integrity check runs before copying, so a damaged database is never written out as a
        // backup.
        if (!DBKit.checkDatabaseValid(dbFullPath)) {
            // 数据已损坏
            dbCallback.error("%s 已损坏", dbFullPath);
            return;
        }
        long start = System.currentTimeMillis();
        final boolean backupSuccess = DBKit.backup(dbFullPath, bakFullDatabasePath);
        long end = System.currentTimeMillis();
        if (backupSuccess) {
            // Elapsed milliseconds are reported, e.g. start 1000 and end 1250 give success(250).
            dbCallback.success((int) (end - start));
            Timber.d("%s backup to %s success", dbFullPath, bakFullDatabasePath);
        } else {
            dbCallback.error("备份失败");
            Timber.d("备份失败");
        }
    }

    private void restore(DBCallback dbCallback, String dbFullPath, JSONArray data) {
        String bakPath = data.optString(1);
        if (StrUtils.isEmpty(bakPath)) {
            dbCallback.argsError("bakPath 不能为空");
            return;
        }
        String bakFullDatabasePath = DBKit.md5FileFullPath(FileManager.getAbsolutePath(bakPath));
        File backupDatabaseFile = new File(bakFullDatabasePath);
        // Existence is checked on the transformed path, while the error message shows bakPath as
        // the caller gave it.
        if (!backupDatabaseFile.exists() || !backupDatabaseFile.isFile()) {
            dbCallback.argsError(bakPath + " 不存在");
            return;
        }
        // The backup is validated before DBKit.restore writes into dbFullPath, so a damaged backup
        // is refused before the database is touched.
        if (!DBKit.checkDatabaseValid(bakFullDatabasePath)) {
            // 数据已损坏
            dbCallback.error("%s 已损坏", bakFullDatabasePath);
            return;
        }

        long start = System.currentTimeMillis();
        final boolean restoreSuccess = DBKit.restore(dbFullPath, bakFullDatabasePath);
        long end = System.currentTimeMillis();
        if (restoreSuccess) {
            dbCallback.success((int) (end - start));
            Timber.d("%s restore to %s success", bakFullDatabasePath, dbFullPath);
        } else {
            dbCallback.error("还原失败");
            Timber.d("还原失败");
        }
    }

    private void removeBackup(DBCallback dbCallback, String bakPostFixFilePath) {
        // Here the backup path is argument 0, already resolved by onExecute, not argument 1 as in
        // backup and restore.
        String bakFullDatabasePath = DBKit.md5FileFullPath(bakPostFixFilePath);
        File dbFile = new File(bakFullDatabasePath);
        if (!dbFile.exists() || !dbFile.isFile()) {
            dbCallback.argsError(bakPostFixFilePath + " 不存在");
            return;
        }
        if (SQLiteDatabase.deleteDatabase(dbFile)) {
            dbCallback.success();
        } else {
            dbCallback.error("%s 删除失败", dbFile);
        }
    }
}
