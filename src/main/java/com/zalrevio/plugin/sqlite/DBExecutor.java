/*
 * Drives one database from its own thread: run opens the file at dbPath, reports through the open
 * callback, then takes tasks from an unbounded queue until a shutdown task arrives. Single-SQL
 * tasks of type SELECT go to a fixed read pool. Other statements and batches go to a single-thread
 * write pool, so writes run one after another while reads may overlap. offerTask refuses every
 * task offered after a shutdown task has been accepted. On shutdown the pools get up to 20 seconds
 * each to finish before the database is closed and the shutdown task's callback is answered.
 */
package com.zalrevio.plugin.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrevio.core.utils.DBOpenHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 数据库执行器。读线程池负责查询，写线程池负责增删改，本线程负责打开和关闭数据库。
 */
public class DBExecutor implements Runnable {

  private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  /**
   * Read pool size is CPU count minus one, clamped to 2..4; for example 8 cores give 4, 4 cores
   * give 3, and 2 cores give 2.
   */
  private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));

  private final ExecutorService readExecutor = Executors.newFixedThreadPool(CORE_POOL_SIZE);
  private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

  // 不限容量队列
  private final BlockingQueue<DBTask> dbTasks = new LinkedBlockingQueue<>();
  /**
   * Written only inside the synchronized offerTask and set once a shutdown task has been accepted.
   */
  private volatile boolean shutdown = false;

  private final String dbPath;
  private final DBCallback openCallback;
  /**
   * Optional; invoked only after a successful close, before the shutdown task's own callback.
   */
  private OnCloseCallback closeCallback;

  public DBExecutor(String dbPath, DBCallback openCallback) {
    this.dbPath = dbPath;
    this.openCallback = openCallback;
  }

  public void setCloseCallback(OnCloseCallback closeCallback) {
    this.closeCallback = closeCallback;
  }

  /**
   * Synchronized so the check and the flag update happen together. The shutdown task itself is
   * still queued and accepted, while every later offer returns false. put on this unbounded queue
   * only blocks once Integer.MAX_VALUE tasks are pending.
   */
  public synchronized boolean offerTask(DBTask dbTask) {
    if (shutdown) {
      return false;
    } else {
      shutdown = dbTask.isShutdown();
    }

    try {
      dbTasks.put(dbTask);
      return true;
    } catch (InterruptedException e) {
      Timber.e(e);
      return false;
    }
  }

  @Override
  public void run() {
    SQLiteDatabase db;
    try {
      // On failure the task loop is never entered and the open callback receives the exception.
      db = DBOpenHelper.getInstance().open(dbPath);
      Timber.d("%s open success", dbPath);
      openCallback.success();
    } catch (Exception e) {
      Timber.e(e, "%s open fail", dbPath);
      openCallback.error(e);
      return;
    }

    DBTask dbTask;
    // take blocks until a task arrives. The only exit is a shutdown task; an exception from
    // dispatching a task is logged and the loop goes on.
    while (true) {
      try {
        dbTask = dbTasks.take();
        if (dbTask.isShutdown()) {
          break;
        }
        executeTask(db, dbTask);
      } catch (Exception e) {
        Timber.e(e, dbPath);
        continue;
      }
    }

    // shutdown lets reads and writes that were already submitted finish, but accepts no new ones.
    readExecutor.shutdown();
    writeExecutor.shutdown();
    try {
      // The non-short-circuit & makes the write pool's wait run even when the read pool timed out.
      // The database is closed only if both pools ended in time.
      boolean closeSuccess = readExecutor.awaitTermination(20, TimeUnit.SECONDS) &
          writeExecutor.awaitTermination(20, TimeUnit.SECONDS);
      if (closeSuccess) {
        DBOpenHelper.getInstance().close(dbPath);
      }
      Timber.d("%s close result: %s", dbPath, closeSuccess);

      // dbTask is the shutdown task here, and its callback receives the close result.
      DBCallback callback = dbTask.getCallback();
      if (callback != null) {
        if (closeSuccess) {
          if (closeCallback != null) {
            closeCallback.onClose(dbPath);
          }
          callback.success();
        } else {
          callback.error("%s close fail", dbPath);
        }
      }
    } catch (InterruptedException e) {
      Timber.e(e, "%s close fail", dbPath);
      if (dbTask.getCallback() != null) {
        dbTask.getCallback().error(e);
      }
    }

    // 即使close失败，也要彻底清理
    SQLiteLogHelper.getInstance().stop(dbPath);
  }

  /**
   * Only dispatches on the executor thread; tasks without a callback are dropped. A non-empty sql
   * takes precedence over statements. BEGIN, COMMIT and ROLLBACK are rejected as single
   * statements.
   */
  private void executeTask(SQLiteDatabase db, DBTask dbTask) {
    DBCallback onExecuteCallback = dbTask.getCallback();
    if (onExecuteCallback == null) {
      Timber.d("onExecuteCallback is null");
      return;
    }

    if (!TextUtils.isEmpty(dbTask.getSql())) {
      DBKit.ExecType type = DBKit.getExecType(dbTask.getSql());
      if (type == DBKit.ExecType.SELECT) {
        executeReadTask(db, dbTask);
      } else if (type == DBKit.ExecType.BEGIN || type == DBKit.ExecType.COMMIT || type == DBKit.ExecType.ROLLBACK) {
        onExecuteCallback.error("not support sql: %s, params: %s", dbTask.getSql(), dbTask.getParams());
      } else {
        executeWriteTask(db, type, dbTask);
      }
    } else if (dbTask.getStatements() != null && dbTask.getStatements().length() > 0) {
      executeBatchTask(db, dbTask);
    } else {
      Timber.d("execute sql is null or empty");
      onExecuteCallback.argsError("execute sql is null or empty");
    }
  }

  private void executeReadTask(SQLiteDatabase db, DBTask dbTask) {
    // The same db instance is used from every read thread. executionTime is wall-clock
    // milliseconds added to the query result.
    readExecutor.execute(() -> {
      String sql = dbTask.getSql();
      JSONArray params = dbTask.getParams();
      DBCallback callback = dbTask.getCallback();
      try {
        long startTime = System.currentTimeMillis();
        JSONObject jsonObject = DBKit.rawQuery(db, sql, params);
        jsonObject.put("executionTime", System.currentTimeMillis() - startTime);
        callback.success(jsonObject);
      } catch (Exception e) {
        Timber.e(e, "%s %s", sql, params);
        callback.error(e);
      }
    });
  }

  private void executeWriteTask(SQLiteDatabase db, DBKit.ExecType type, DBTask dbTask) {
    writeExecutor.execute(() -> {
      String sql = dbTask.getSql();
      JSONArray params = dbTask.getParams();
      DBCallback callback = dbTask.getCallback();
      try {
        long startTime = System.currentTimeMillis();
        JSONObject result;
        // Types other than UPDATE, DELETE and INSERT fall back to rawQuery.
        if (type == DBKit.ExecType.UPDATE || type == DBKit.ExecType.DELETE) {
          result = DBKit.executeUpdateDelete(db, sql, params);
        } else if (type == DBKit.ExecType.INSERT) {
          result = DBKit.executeInsert(db, sql, params);
        } else {
          result = DBKit.rawQuery(db, sql, params);
        }

        // Logged only after the statement succeeded, with the batch flag false.
        if (!TextUtils.isEmpty(dbTask.getLogPath())) {
          SQLiteLogHelper.getInstance().print(dbPath, dbTask.getLogPath(), dbTask.getLogMaxRows(), sql, params, false);
        }

        result.put("executionTime", System.currentTimeMillis() - startTime);
        callback.success(result);
      } catch (Exception e) {
        Timber.e(e, "%s %s", sql, params);
        callback.error(e);
      }
    });
  }

  /**
   * 增删改批量处理
   */
  private void executeBatchTask(SQLiteDatabase db, DBTask dbTask) {
    // All statements run in one non-exclusive transaction. Any exception, such as a missing "sql"
    // key, skips setTransactionSuccessful, so endTransaction in finally rolls back the whole
    // batch.
    writeExecutor.execute(() -> {
      JSONArray statements = dbTask.getStatements();
      DBCallback callback = dbTask.getCallback();
      DBKit.ExecType type;
      String sql = null;
      JSONArray sqlParams = null;

      try {
        long startTime = System.currentTimeMillis();
        db.beginTransactionNonExclusive();
        int count = statements.length();
        for (int i = 0; i < count; ++i) {
          JSONObject statement = statements.getJSONObject(i);
          sql = statement.getString("sql");
          sqlParams = statement.optJSONArray("params");
          type = DBKit.getExecType(sql);
          // Transaction control inside a batch is only logged and skipped; the remaining
          // statements still run.
          if (type == DBKit.ExecType.BEGIN || type == DBKit.ExecType.COMMIT || type == DBKit.ExecType.ROLLBACK) {
            Timber.d("not support %s", sql);
          } else if (type == DBKit.ExecType.UPDATE || type == DBKit.ExecType.DELETE) {
            DBKit.executeUpdateDelete(db, sql, sqlParams);
          } else if (type == DBKit.ExecType.INSERT) {
            DBKit.executeInsert(db, sql, sqlParams);
          } else {
            DBKit.rawQuery(db, sql, sqlParams);
          }
        }
        db.setTransactionSuccessful();
        // Success carries the elapsed milliseconds cast to int.
        callback.success((int) (System.currentTimeMillis() - startTime));

        // Runs only after every statement succeeded. It re-reads each statement and passes true as
        // the batch flag.
        if (!TextUtils.isEmpty(dbTask.getLogPath())) {
          int index = 0;
          int length = statements.length();
          while (index < length) {
            JSONObject statement = statements.getJSONObject(index);
            sql = statement.getString("sql");
            sqlParams = statement.optJSONArray("params");
            SQLiteLogHelper.getInstance().print(dbPath, dbTask.getLogPath(), dbTask.getLogMaxRows(), sql, sqlParams, true);
            index++;
          }
        }
      } catch (Exception e) {
        // sql and sqlParams hold the last statement read, or null if the failure came before the
        // first one was read.
        Timber.e(e, "sql: %s, params: %s", sql, sqlParams);
        callback.error(e, sql, sqlParams);
      } finally {
        try {
          db.endTransaction();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Lets the owner learn that the database at dbPath has been closed successfully.
   */
  public interface OnCloseCallback {
    void onClose(String dbPath);
  }
}
