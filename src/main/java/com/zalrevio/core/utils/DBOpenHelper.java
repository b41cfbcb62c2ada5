package com.zalrevio.core.utils;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared handles of the web apps' SQLite files, keyed by path: each open() must be matched by a
 * close(); the file is closed when the last user closes it.
 */
public class DBOpenHelper {

    private static final DBOpenHelper INSTANCE = new DBOpenHelper();

    private final Map<String, SQLiteDatabase> databases = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();

    public static DBOpenHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Opens (creating file and directories if needed) or reuses the database at path.
     */
    public synchronized SQLiteDatabase open(String path) {
        SQLiteDatabase database = databases.get(path);
        if (database == null || !database.isOpen()) {
            File parent = new File(path).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            database = SQLiteDatabase.openOrCreateDatabase(path, null);
            databases.put(path, database);
            counts.put(path, 0);
        }
        counts.put(path, counts.get(path) + 1);
        return database;
    }

    public synchronized void close(String path) {
        Integer count = counts.get(path);
        if (count == null) {
            return;
        }
        if (count > 1) {
            counts.put(path, count - 1);
            return;
        }
        counts.remove(path);
        SQLiteDatabase database = databases.remove(path);
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * The open database at path, or null when nobody holds it open.
     */
    public synchronized SQLiteDatabase getDatabase(String path) {
        return databases.get(path);
    }
}
