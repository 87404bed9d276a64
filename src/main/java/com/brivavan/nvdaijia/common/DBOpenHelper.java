/*
 * Opens the app's SQLite database, whose name, version and table name come from MyCommon. On first
 * creation it builds one table of text columns for chat records, keyed by an autoincrement Id.
 */
package com.brivavan.nvdaijia.common;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = MyCommon.db_database_name;

	private static final int DATABASE_VERSION = MyCommon.db_database_version;

	private static final String TABLE_NAME = MyCommon.db_table_name;

	public DBOpenHelper(Context context) {
		// CursorFactory设置为null,使用默认值
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) throws SQLException {

		// Every column besides Id is NOT NULL, so each insert must supply all six values.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "Tag VARCHAR NOT NULL,"
				+ "UserCode VARCHAR NOT NULL,"
				+ "ChatCurrentUserCode VARCHAR NOT NULL,"
				+ "ChatPageIsTop VARCHAR NOT NULL,"
				+ "ChatType VARCHAR NOT NULL,"
				+ "Chat VARCHAR NOT NULL" + ");";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException {
		// Any version change drops the table and builds it again empty, so all stored rows are
		// lost on upgrade.
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
		db.execSQL(sql);
		onCreate(db);
	}
}
