/*
 * Keeps one shared SQLiteDatabase per absolute path and counts its users. The first openDatabase
 * prepares the parent directory, opens the file with write-ahead logging and stores it; later
 * calls return the same object with one more reference. closeDatabase releases one reference and
 * removes the entry once the database is no longer open, so each open needs one matching close.
 * Every method is synchronized on the single instance.
 */
package com.zalrevio.plugin.sqlite;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLiteManager {

    //----------------------------- Instance 相关标志 ---------------------------------------

    private static volatile SQLiteManager sInstance;

    //----------------------------- Fields 字段 ---------------------------------------------

    private final Map<String, SQLiteDatabase> dbPool = new ConcurrentHashMap<>();

    //----------------------------- 构造函数 ------------------------------------------------

    private SQLiteManager() {
    }

    //----------------------------- 初始化相关方法 ------------------------------------------

    public static SQLiteManager getInstance() {
        if (sInstance == null) {
            synchronized (SQLiteManager.class) {
                if (sInstance == null) {
                    sInstance = new SQLiteManager();
                }
            }
        }
        return sInstance;
    }

    //----------------------------- 对象方法 ------------------------------------------------

    public synchronized boolean isDatabaseOpen(String absPath) {
        return dbPool.containsKey(absPath);
    }

    public synchronized SQLiteDatabase openDatabase(String absPath) {
        SQLiteDatabase database = dbPool.get(absPath);
        if (database == null) {
            File file = new File(absPath).getParentFile();
            if (file != null) {
                // A plain file where the parent directory should be is deleted so mkdirs can
                // create the directory; both results are ignored, so a failure shows up when the
                // database is opened.
                if (file.exists() && !file.isDirectory())
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                if (!file.exists())
                    //noinspection ResultOfMethodCallIgnored
                    file.mkdirs();
            }
            database = SQLiteDatabase.openOrCreateDatabase(absPath, null);
            database.enableWriteAheadLogging();
            dbPool.put(absPath, database);
        } else {
            // Pairs with releaseReference in closeDatabase; the first caller's reference comes
            // from opening the database.
            database.acquireReference();
        }
        return database;
    }

    public synchronized boolean closeDatabase(String absPath) {
        SQLiteDatabase database = dbPool.get(absPath);
        if (database != null) {
            database.releaseReference();
            // The entry stays while other references remain; true means only that the path was in
            // the pool.
            if (!database.isOpen()) {
                dbPool.remove(absPath);
            }
            return true;
        }
        return false;
    }
}
