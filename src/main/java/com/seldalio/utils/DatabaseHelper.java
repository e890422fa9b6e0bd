package com.seldalio.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's database: four tables (SeldalioDefs.TABLE_*), each an integer id and one text column
 * (SeldalioDefs.COLUMN_*) holding a serialized object.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "seldalio.db";
	private static final int DATABASE_VERSION = 1;
	private static final String[][] TABLES = {
			{SeldalioDefs.TABLE_JOB_BOOKINGS, SeldalioDefs.COLUMN_JOB_BOOKINGS},
			{SeldalioDefs.TABLE_FAV_ADDRESS, SeldalioDefs.COLUMN_FAV_ADDRESS},
			{SeldalioDefs.TABLE_USER_INFO, SeldalioDefs.COLUMN_USER_INFO},
			{SeldalioDefs.TABLE_DEF_SETTINGS, SeldalioDefs.COLUMN_DEF_SETTINGS}};

	private static DatabaseHelper instance;

	public static DatabaseHelper getInstance() {
		if (instance == null)
			instance = new DatabaseHelper();
		return instance;
	}

	private DatabaseHelper() {
		super(SeldalioSharedApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String[] t : TABLES)
			db.execSQL("CREATE TABLE " + t[0] + " (id INTEGER PRIMARY KEY AUTOINCREMENT, " + t[1] + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the new row's id, or -1 when the insert failed.
	 */
	public int insert(String table, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return (int) getWritableDatabase().insert(table, null, values);
	}

	/**
	 * Writes value into every row of table.
	 */
	public int update(String table, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return getWritableDatabase().update(table, values, null, null);
	}

	/**
	 * Returns the number of rows changed: 0 when no row has that id.
	 */
	public int updateRow(String table, int id, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return getWritableDatabase().update(table, values, "id = ?", new String[]{String.valueOf(id)});
	}

	public void delete(String table, int id) {
		getWritableDatabase().delete(table, "id = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * Row id to text, newest row first.
	 */
	public Map<Integer, String> getValues(String table) {
		Map<Integer, String> values = new LinkedHashMap<Integer, String>();
		Cursor c = getReadableDatabase().query(table, null, null, null, null, null, "id DESC");
		try {
			while (c.moveToNext())
				values.put(c.getInt(0), c.getString(1));
		} finally {
			c.close();
		}
		return values;
	}
}
