/*
 * Stores signature counters in the SQLite table signcounter, where each row is keyed by aaid, key
 * id and user name. The constructor opens a writable database through DatabaseHelper before any
 * other call can run. insert adds a row, find reads a matching row into a SignRecord, and update
 * rewrites only the counter of matching rows.
 */
package cn.com.dalrevex.fidopattern.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.dalrevex.fidopattern.database.DatabaseHelper;
import cn.com.dalrevex.fidopattern.model.record.SignRecord;

/**
 * 签名counter持久化。使用sqlite数据库
 */
public final class SignCounterDao {

	private SQLiteDatabase database = null;
	private DatabaseHelper helper = null;

	public SignCounterDao(Context context) {
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	// 添加计数
	public final void insert(SignRecord info) {
		database.beginTransaction();
		try {
			// The leading null goes to the first column; the other four values must follow the
			// table's column order.
			database.execSQL("INSERT INTO signcounter VALUES(null, ?, ?, ?, ?)", new Object[] {
					info.getAaid(), info.getKeyId(), info.getUserName(), info.getSignCounter() });
			database.setTransactionSuccessful();
		} finally {
			// In finally, the transaction commits only if setTransactionSuccessful was reached,
			// and otherwise rolls back.
			database.endTransaction();
		}
	}

	// 查询计数
	public final SignRecord find(String aaid, String keyId, String userName) {
		SignRecord signrecord = null;
		Cursor cursor = database.rawQuery("SELECT * FROM signcounter"
				+ " WHERE aaid = ? and keyID = ? and userName = ? ", new String[] { aaid, keyId, userName });
		// Only the first matching row is read, and null is returned when none match.
		if (cursor.moveToNext()) {
			signrecord = new SignRecord();
			signrecord.setAaid(cursor.getString(cursor.getColumnIndex("aaid")));
			signrecord.setKeyId(cursor.getString(cursor.getColumnIndex("keyID")));
			signrecord.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
			signrecord.setSignCounter(cursor.getInt(cursor.getColumnIndex("signCounter")));
		}
		cursor.close();
		return signrecord;
	}

	// 更新计数
	public final void update(SignRecord info) {
		ContentValues values = new ContentValues();
		values.put("signCounter", info.getSignCounter());
		// If no row matches, nothing changes and no row is added, so a record must be inserted
		// first.
		database.update("signcounter", values, " aaid = ? and keyID = ? and userName = ? ", new String[] {
				info.getAaid(), info.getKeyId(), info.getUserName() });
	}

}
