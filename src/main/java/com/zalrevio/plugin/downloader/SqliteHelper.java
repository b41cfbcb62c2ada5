/*
 * Applies a JSON batch of row operations to an SQLite database opened by name through
 * DBOpenHelper. readJson parses a result array of items, each naming an operation (delete, update,
 * insert or replace_insert) and a table. It turns each item into a compiled statement with its
 * values bound as strings, and insert-style items go through appendRows. In compatible mode,
 * filterColumns drops JSON keys the table lacks, using a class-wide cache of column names that
 * clearCompatibleCache empties. readJson is synchronized, so batches run one at a time, and the
 * database is closed after each batch.
 */
package com.zalrevio.plugin.downloader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrevio.core.utils.DBOpenHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class SqliteHelper {
    /**
     * Holds lowercased column names per database path and table, under keys such as
     * /path/app.db:users. Entries stay until clearCompatibleCache, so a schema change made after
     * the first lookup is not seen until then.
     */
    private static ConcurrentHashMap<String, List<String>> tableCache = new ConcurrentHashMap<>();

    public static void clearCompatibleCache() {
        tableCache.clear();
    }

    public static synchronized void readJson(String dbName, InputStream srcInputStream, boolean compatible, boolean transact) throws RuntimeException {
        SQLiteDatabase database = DBOpenHelper.getInstance().open(dbName);
        InputStreamReader srcReader = null;
        // In transaction mode, any exception leaves the transaction unmarked, so endTransaction in
        // finally rolls back the whole batch; without it each statement commits on its own.
        if (transact) {
            database.beginTransactionNonExclusive();
        }
        try {
            srcReader = new InputStreamReader(srcInputStream);
            JsonElement root = JsonParser.parseReader(srcReader);
            JsonObject json = root.getAsJsonObject();
            // Expected shape: {"result":[{"operation":"delete","table":"t","condition":"id=1"}]}.
            // A missing or empty result array fails the batch.
            JsonArray result = json.getAsJsonArray("result");
            if (result == null || result.size() == 0) {
                throw new RuntimeException("result为空");
            }
            for (int i = 0; i < result.size(); i++) {
                JsonObject item = result.get(i).getAsJsonObject();
                String operation = item.get("operation").getAsString();
                String table = item.get("table").getAsString();
                // Operations not listed below are skipped silently.
                switch (operation) {
                    case "delete": {
                        StringBuilder builder = new StringBuilder();
                        builder.append("DELETE FROM ").append(table);
                        // condition is raw SQL text appended after WHERE; without it every row of
                        // the table is deleted.
                        String condition = optStringItem(item, "condition");
                        if (!TextUtils.isEmpty(condition)) {
                            builder.append(" WHERE ").append(condition);
                        }
                        Timber.d("sql: %s", builder);
                        SQLiteStatement statement = database.compileStatement(builder.toString());
                        int changes = statement.executeUpdateDelete();
                        statement.close();
                        Timber.d("delete result: %s", changes);
                        break;
                    }
                    case "update": {
                        String onConflict = optStringItem(item, "onconflict");
                        String condition = optStringItem(item, "condition");
                        // Example: set {"name":"a","age":3} with condition id=1 and onconflict
                        // IGNORE builds UPDATE OR IGNORE t SET  'name' = ?, 'age' = ? WHERE id=1
                        // with args a and 3. An empty set leaves no comma, so deleteCharAt(-1)
                        // throws and the batch fails.
                        JsonObject values = item.get("set").getAsJsonObject();
                        StringBuilder builder = new StringBuilder();
                        builder.append("UPDATE");
                        if (!TextUtils.isEmpty(onConflict)) {
                            builder.append(" OR ").append(onConflict);
                        }
                        builder.append(" ").append(table).append(" SET ");
                        List<String> args = new ArrayList<>();
                        Collection<String> columns = filterColumns(database, table, values.keySet(), compatible);
                        for (String key : columns) {
                            String value = optValue(values.get(key));
                            builder.append(" '").append(key).append("' = ?,");
                            args.add(value);
                        }
                        builder.deleteCharAt(builder.lastIndexOf(","));
                        if (!TextUtils.isEmpty(condition)) {
                            builder.append(" WHERE ").append(condition);
                        }
                        Timber.d("sql: %s", builder);
                        SQLiteStatement statement = database.compileStatement(builder.toString());
                        // Bind indexes are one-based; a null value is left unbound, which SQLite
                        // treats as NULL.
                        for (int j = 0; j < args.size(); j++) {
                            String arg = args.get(j);
                            if (arg != null) {
                                statement.bindString(j + 1, arg);
                            }
                        }
                        int changes = statement.executeUpdateDelete();
                        statement.close();
                        Timber.d("update result: %s", changes);
                        break;
                    }
                    case "insert": {
                        String onConflict = optStringItem(item, "onconflict");
                        JsonArray rows = item.get("rows").getAsJsonArray();
                        // Each row gets its own statement because rows may carry different keys;
                        // an onconflict value such as REPLACE gives INSERT OR REPLACE INTO.
                        for (int j = 0; j < rows.size(); j++) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("INSERT");
                            if (!TextUtils.isEmpty(onConflict)) {
                                builder.append(" OR ").append(onConflict);
                            }
                            SQLiteStatement statement = appendRows(compatible, database, builder, table, rows, j);
                            long id = statement.executeInsert();
                            statement.close();
                            Timber.d("insert result: %s", id);
                        }
                        break;
                    }
                    case "replace_insert": {
                        JsonArray rows = item.get("rows").getAsJsonArray();
                        for (int j = 0; j < rows.size(); j++) {
                            // REPLACE INTO is SQLite's synonym for INSERT OR REPLACE; execute is
                            // used here, so no row id is logged.
                            SQLiteStatement statement = appendRows(compatible, database, new StringBuilder("REPLACE"), table, rows, j);
                            statement.execute();
                            statement.close();
                            Timber.d("replace_insert");
                        }
                    }
                }

            }
            if (transact) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            // Every failure, including the empty-result check, surfaces as a RuntimeException
            // wrapping the cause.
            throw new RuntimeException(e);
        } finally {
            if (transact) {
                database.endTransaction();
            }
            // The database and the reader are closed even on failure, after the transaction has
            // ended.
            DBOpenHelper.getInstance().close(dbName);
            TransferRunnable.close(srcReader);
        }
    }

    /**
     * Appends INTO table (columns) VALUES (placeholders) for row j after the verb already in
     * builder. Example: row {"a":1,"b":null} gives INSERT INTO t ( 'a', 'b') VALUES (?,?) with
     * args 1 and null, so b is stored as NULL. Both loops walk the same collection, which keeps
     * names and placeholders aligned; a row with no keys makes deleteCharAt(-1) throw.
     */
    private static SQLiteStatement appendRows(boolean compatible, SQLiteDatabase database, StringBuilder builder, String table, JsonArray rows, int j) {
        List<String> args = new ArrayList<>();
        builder.append(" INTO ").append(table).append(" (");
        JsonObject row = rows.get(j).getAsJsonObject();
        Collection<String> columns = filterColumns(database, table, row.keySet(), compatible);
        for (String key : columns) {
            builder.append(" '").append(key).append("',");
        }
        builder.deleteCharAt(builder.lastIndexOf(","));
        builder.append(") VALUES (");
        for (String key : columns) {
            builder.append("?,");
            String value = optValue(row.get(key));
            args.add(value);
        }
        builder.deleteCharAt(builder.lastIndexOf(","));
        builder.append(")");
        SQLiteStatement statement = database.compileStatement(builder.toString());
        for (int j2 = 0; j2 < args.size(); j2++) {
            String arg = args.get(j2);
            if (arg != null) {
                statement.bindString(j2 + 1, arg);
            }
        }
        Timber.d("sql: %s %s", builder, args.toString());
        return statement;
    }

    /**
     * JSON null becomes null so the parameter stays unbound, and primitives give their text, so 3
     * gives 3 and true gives true. Objects and arrays make getAsString throw, so their JSON text
     * is stored instead.
     */
    private static String optValue(JsonElement value) {
        try {
            if (value.isJsonNull()) {
                return null;
            } else {
                return value.getAsString();
            }
        } catch (Exception e) {
            return value.toString();
        }
    }

    /**
     * A missing key gives null; a non-primitive value gives its JSON text.
     */
    private static String optStringItem(JsonObject object, String key) {
        JsonElement element = object.get(key);
        try {
            return element == null ? null : element.getAsString();
        } catch (Exception e) {
            return element.toString();
        }
    }

    /**
     * Without compatible mode the keys are returned untouched. Otherwise matching ignores case but
     * keeps each key's own spelling: table columns id and Name with keys ID and extra give [ID].
     * If the table reports no columns, as when it does not exist, all keys are returned and
     * nothing is cached. All keys are also returned when none of them match.
     */
    private static Collection<String> filterColumns(SQLiteDatabase database, String table, Collection<String> columns, boolean compatible) {
        if (compatible) {
            List<String> tableColumns = new ArrayList<>();
            String cacheKey = database.getPath() + ":" + table;
            List<String> exist = tableCache.get(cacheKey);
            if (exist == null) {
                exist = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
                    if (cursor == null || !cursor.moveToFirst()) {
                        return columns;
                    }
                    do {
                        String column = cursor.getString(cursor.getColumnIndex("name"));
                        if (!TextUtils.isEmpty(column)) {
                            exist.add(column.toLowerCase());
                        }
                    } while (cursor.moveToNext());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                tableCache.put(cacheKey, exist);
            }
            for (String key : columns) {
                if (exist.contains(key.toLowerCase())) {
                    tableColumns.add(key);
                }
            }
            if (tableColumns.size() > 0) {
                return tableColumns;
            }
        }
        return columns;
    }
}
