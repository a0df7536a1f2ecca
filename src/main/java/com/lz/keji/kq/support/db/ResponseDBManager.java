/*
 * Stores one response string per type in the SQLite table "response", so a cached response can be
 * read back later by its type. Every method reaches the shared database through Utils and opens it
 * on entry and closes it before returning. create must run first so the table and both columns
 * exist. add then inserts or replaces the row for a type, and getResponse reads it back. Both of
 * those methods lock on the stored context and register their own name with Utils while they use
 * the database.
 */
package com.lz.keji.kq.support.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lz.keji.kq.support.utils.LogUtil;
import com.lz.keji.kq.support.utils.Utils;

public class ResponseDBManager {
	/**
	 * Only the update in add uses this name; every other statement spells the table name out in
	 * its SQL.
	 */
	private final String TABLE_NAME = "response";
	private LogUtil myLog = new LogUtil("ResponseDBManager");
	private Context context;
	/**
	 * Volatile so that double-checked locking in getInstance sees a fully built object.
	 */
	private static volatile ResponseDBManager instance;

	public ResponseDBManager(Context context) {
		this.context = context;
	}

	/**
	 * The context of the first caller is kept; contexts passed on later calls are ignored.
	 */
	public static ResponseDBManager getInstance(Context context) {
		if (instance == null) {
			synchronized (ResponseDBManager.class) {
				if (instance == null)
					instance = new ResponseDBManager(context);
			}
		}
		return instance;
	}

	public void create() {
		Utils.openDB();
		Utils.dataBase.execSQL("CREATE TABLE IF NOT EXISTS response(_id INTEGER PRIMARY KEY AUTOINCREMENT, response_data VARCHAR, type VARCHAR)");
		// LIMIT 0 returns no rows, but the cursor still exposes the table's column names, which
		// addColumn checks.
		Cursor c = Utils.dataBase.rawQuery("SELECT * FROM response LIMIT 0", null);
		if (c != null) {
			myLog.i("Add new column ==>> " + addColumn(c, "response_data", "VARCHAR"));

			myLog.i("Add new column ==>> " + addColumn(c, "type", "VARCHAR"));
			c.close();
		}
		Utils.closeDB();
	}

	/**
	 * Returns true whenever the column was missing and an ALTER was tried, even if that ALTER
	 * threw and was only logged.
	 */
	private boolean addColumn(Cursor c, String fieldNeedExist, String fieldType) {
		boolean bRet = false;
		if (c.getColumnIndex(fieldNeedExist) == -1) {
			bRet = true;
			try {
				Utils.dataBase.execSQL("ALTER TABLE response ADD COLUMN " + fieldNeedExist + " " + fieldType);
			} catch (Exception e) {
				myLog.e(e);
			}
		}
		return bRet;
	}

	public void add(String response, String type) {
		synchronized (context) {
			Utils.openDB();
			Utils.addDBName("ResponseDBManager.add");
			// The lookup and the write share one transaction, so they commit together.
			Utils.dataBase.beginTransaction();
			Cursor cursor = null;
			try {
				String sql = "SELECT * FROM response WHERE type=?";
				cursor = Utils.dataBase.rawQuery(sql, new String[] { type });
				// For example, a second add for type "home" updates the existing row; the first
				// one inserts with a NULL _id, so the autoincrement key is assigned.
				if (cursor.getCount() > 0) {
					ContentValues cv = new ContentValues();
					cv.put("response_data", response);
					cv.put("type", type);
					Utils.dataBase.update(TABLE_NAME, cv, "type = ?", new String[] { type });
				} else {
					Utils.dataBase.execSQL("INSERT INTO response VALUES(NULL, ?, ?)", new Object[] { response, type });

				}
				Utils.dataBase.setTransactionSuccessful();
			} finally {
				// If setTransactionSuccessful was not reached, endTransaction rolls the write
				// back.
				Utils.dataBase.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				Utils.removeDBName("ResponseDBManager.add");
				Utils.closeDB();
			}
		}
	}

	public String getResponse(String type) {
		synchronized (context) {
			Cursor c;
			Utils.openDB();
			// This name must match the one given to removeDBName below.
			Utils.addDBName("ResponseDBManager.getHomeResponse");
			c = Utils.dataBase.rawQuery("SELECT * FROM response WHERE type=?", new String[] { type });
			String response_data = null;
			try {
				// The loop keeps the last matching row; if no row has this type, null is returned.
				while (c.moveToNext()) {
					response_data = c.getString(c.getColumnIndex("response_data"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Utils.removeDBName("ResponseDBManager.getHomeResponse");
			Utils.closeDB();
			return response_data;

		}

	}

}
