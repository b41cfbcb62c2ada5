package com.zalrevio.plugin.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.zalrevio.core.utils.DBOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class DBKit {

    private static final Pattern UNICODE_PATTERN = Pattern.compile("\\\\u[a-f0-9A-F]{1,4}");
    /**
     * Group 1 is the first word after any leading whitespace or semicolons, so "  ;select * from
     * t" yields "select".
     */
    private static final Pattern EXEC_TYPE_PATTERN = Pattern.compile("^[\\s;]*([^\\s;]+)", Pattern.CASE_INSENSITIVE);
    /**
     * The empty suffix stands for the main database file itself, and each other entry names a file
     * kept beside it.
     */
    private static final String[] DB_SUFFIXES = {"", "-journal", "-shm", "-wal"};

    public static String transformUnicodeToNormal(String unicodeStr) {
        StringBuilder builder = new StringBuilder();
        Matcher matcher = UNICODE_PATTERN.matcher(unicodeStr);
        int start = 0;
        while (matcher.find()) {
            String str = matcher.group();
            StringBuilder realStr = new StringBuilder();
            int firstStart = matcher.start();
            String[] uniCodes = str.split("\\\\u");
            for (int i = 1; i < uniCodes.length; i++) {
                realStr.append((char) Integer.parseInt(uniCodes[i], 16));
            }
            builder.append(unicodeStr, start, firstStart);
            builder.append(realStr);
            start = firstStart + str.length();
        }
        // Appends the tail after the last match; input with no escapes comes back unchanged.
        return builder.append(unicodeStr, start, unicodeStr.length()).toString();
    }

    /**
     * Returns the constant named by the upper-cased first word, and OTHER for an unknown word such
     * as "create". The exception is thrown only when no word is found, for example for an empty
     * string or one made only of spaces and semicolons.
     */
    public static ExecType getExecType(String sql) {
        Matcher matcher = EXEC_TYPE_PATTERN.matcher(sql);
        if (matcher.find()) {
            try {
                String g = matcher.group(1);
                if (!TextUtils.isEmpty(g)) {
                    // A fixed locale keeps case mapping the same on every device, so "insert" does
                    // not pick up a Turkish dotted capital I.
                    return ExecType.valueOf(g.toUpperCase(Locale.ENGLISH));
                }
            } catch (IllegalArgumentException ignore) {
                return ExecType.OTHER;
            }
        }
        throw new RuntimeException("sql错误: " + sql);
    }

    /**
     * JSON index i binds to SQL parameter i + 1. Float and Double are tested before the wider
     * Number check so they bind as doubles; other numbers bind as longs, JSON null binds as SQL
     * NULL, and anything else, booleans included, binds as its decoded text.
     */
    private static void bindArgsToStatement(SQLiteStatement stmt, JSONArray args) throws Exception {
        int length = args.length();
        for (int i = 0; i < length; i++) {
            if (args.get(i) instanceof Float || args.get(i) instanceof Double) {
                stmt.bindDouble(i + 1, args.getDouble(i));
            } else if (args.get(i) instanceof Number) {
                stmt.bindLong(i + 1, args.getLong(i));
            } else if (args.isNull(i)) {
                stmt.bindNull(i + 1);
            } else {
                stmt.bindString(i + 1, transformUnicodeToNormal(args.getString(i)));
            }
        }
    }

    /**
     * The statement is closed by try-with-resources before the result is built. A count of -1 is
     * reported as 0 rows.
     */
    public static JSONObject executeUpdateDelete(SQLiteDatabase db, String sql, JSONArray args) throws Exception {
        int count;
        try (SQLiteStatement stmt = db.compileStatement(sql)) {
            if (args != null) {
                bindArgsToStatement(stmt, args);
            }
            count = stmt.executeUpdateDelete();
        }
        JSONObject data = new JSONObject();
        if (count != -1) {
            //affected为真实受影响行数
            data.put("rowsAffected", count);
        } else {
            data.put("rowsAffected", 0);
        }
        return data;
    }

    /**
     * executeInsert gives the new row id or -1, so on -1 the result has rowsAffected 0 and no
     * insertId. rowsAffected is set to 1 here, not counted.
     */
    public static JSONObject executeInsert(SQLiteDatabase db, String sql, JSONArray args) throws Exception {
        long insertId;
        try (SQLiteStatement stmt = db.compileStatement(sql)) {
            if (args != null) {
                bindArgsToStatement(stmt, args);
            }
            insertId = stmt.executeInsert();
        }
        JSONObject data = new JSONObject();
        if (insertId != -1) {
            //insertId为最后插入行id
            data.put("insertId", insertId);
            data.put("rowsAffected", 1);
        } else {
            data.put("rowsAffected", 0);
        }
        return data;
    }

    /**
     * Arguments go in as text only: JSON null becomes an empty string and a number becomes its
     * string form. An empty result set returns an object with no "rows" key at all.
     */
    public static JSONObject rawQuery(SQLiteDatabase db, String sql, JSONArray args) throws Exception {
        String[] selectionArgs;
        if (args == null) {
            selectionArgs = new String[0];
        } else {
            selectionArgs = new String[args.length()];
            int length = args.length();
            for (int i = 0; i < length; i++) {
                selectionArgs[i] = args.isNull(i) ? "" : args.getString(i);
            }
        }

        JSONObject data = new JSONObject();
        try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
            if (cursor != null && cursor.moveToFirst()) {
                JSONArray rows = new JSONArray();
                do {
                    JSONObject row = new JSONObject();
                    // Read again for each row, though every row of one cursor has the same
                    // columns.
                    int columnCount = cursor.getColumnCount();
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = cursor.getColumnName(i);
                        int type = cursor.getType(i);
                        switch (type) {
                            case Cursor.FIELD_TYPE_STRING:
                                row.put(columnName, transformUnicodeToNormal(cursor.getString(i)));
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                long aLong = cursor.getLong(i);
                                row.put(columnName, aLong);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                double aDouble = cursor.getDouble(i);
                                row.put(columnName, aDouble);
                                break;
                            // The column is logged and left out, so the row object has no key for
                            // it.
                            case Cursor.FIELD_TYPE_BLOB:
                                Timber.e("blob not support");
                                break;
                            case Cursor.FIELD_TYPE_NULL:
                                // JSONObject.NULL keeps the key with a JSON null; putting a Java
                                // null would remove the key instead.
                                row.put(columnName, JSONObject.NULL);
                                break;
                        }
                    }
                    rows.put(row);
                } while (cursor.moveToNext());
                data.put("rows", rows);
            }
        }
        return data;
    }

    /**
     * Returns true only when sqlite_master lists at least one object, so a new empty database
     * gives false, as does any error, which is logged. The finally block closes through the helper
     * on every path, pairing with the open.
     */
    public static boolean checkDatabaseValid(String absPath) {
        SQLiteDatabase dba = DBOpenHelper.getInstance().open(absPath);
        try (final Cursor cursor = dba.rawQuery("SELECT count(*) as COUNT FROM sqlite_master", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return 0 < cursor.getInt(cursor.getColumnIndex("COUNT"));
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            DBOpenHelper.getInstance().close(absPath);
        }
        return false;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or "" if MD5 is unavailable.
     */
    public static String md5(String string) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(string.getBytes());
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                int i = b & 0xFF;
                // Pads small bytes so 0x0a becomes "0a" rather than "a", keeping two characters
                // per byte.
                if (i < 0x10) sb.append("0");
                sb.append(Integer.toHexString(i));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Hashes only the last path segment, so "/data/db/app.db" becomes "/data/db/" followed by
     * md5("app.db"). A path with no separator, or with one only at index 0, is returned unchanged.
     */
    public static String md5FileFullPath(String fullPath) {
        int lastIndexOf = fullPath.lastIndexOf(File.separator);
        if (lastIndexOf > 0) {
            return fullPath.substring(0, lastIndexOf + 1) + md5(fullPath.substring(lastIndexOf + 1));
        }
        return fullPath;
    }

    /**
     * Returns false when dst has no parent, when the parent is a plain file, when the directory
     * cannot be made, or on an IOException; otherwise copies the whole of src with one transferTo
     * call.
     */
    public static boolean copy(File src, File dst) {
        File dir = dst.getParentFile();
        if (dir == null) {
            return false;
        }
        if (dir.exists() && !dir.isDirectory()) {
            return false;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (FileChannel inChannel = new FileInputStream(src).getChannel();
             FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * For each suffix the old target is deleted first, even when that source file is missing, so
     * the backup never mixes in files from an earlier run. The first failed copy returns false,
     * leaving the suffixes already copied in place.
     */
    public static boolean backup(String databaseFilePath, String backupDBPath) {
        for (String DB_SUFFIX : DB_SUFFIXES) {
            File src = new File(databaseFilePath + DB_SUFFIX);
            File dst = new File(backupDBPath + DB_SUFFIX);
            if (dst.exists() && dst.delete()) {
                Timber.d("%s delete", dst);
            }
            if (src.exists() && !copy(src, dst)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same steps as backup with source and target swapped, so the live database files are deleted
     * before the backup copies replace them.
     */
    public static boolean restore(String databaseFilePath, String backupDBPath) {
        for (String DB_SUFFIX : DB_SUFFIXES) {
            File src = new File(backupDBPath + DB_SUFFIX);
            File dst = new File(databaseFilePath + DB_SUFFIX);
            if (dst.exists() && dst.delete()) {
                Timber.d("%s delete", dst);
            }
            if (src.exists() && !copy(src, dst)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Constant names match leading SQL keywords; OTHER covers every other first word.
     */
    public enum ExecType {
        UPDATE,
        INSERT,
        DELETE,
        SELECT,
        BEGIN,
        COMMIT,
        ROLLBACK,
        OTHER
    }

}
