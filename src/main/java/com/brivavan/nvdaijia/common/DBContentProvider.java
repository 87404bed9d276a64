/*
 * Exposes the local FrontData table through a ContentProvider so that processes and components
 * read and update it through the ContentResolver. URIs ending in a numeric id are mapped to an
 * "Id=?" condition; any other URI uses the caller's selection. The database helper is built in
 * onCreate, and the database opens on the first query or write. Delete and getType do nothing
 * useful: delete always reports 0 rows.
 */
package com.brivavan.nvdaijia.common;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * 本地数据库的 ContentProvider（content://MyCommon.db_authority/MyCommon.db_table_name[/Id]），
 * 由 DBOpenHelper 建表；登录、聊天页、ServiceMain 与推送共用这一行数据。
 */
public class DBContentProvider extends ContentProvider {

	private static final int ROWS = 1;
	private static final int ROW = 2;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		matcher.addURI(MyCommon.db_authority, MyCommon.db_table_name, ROWS);
		matcher.addURI(MyCommon.db_authority, MyCommon.db_table_name + "/#", ROW);
	}

	private DBOpenHelper dbOpenHelper;

	@Override
	public boolean onCreate() {
		dbOpenHelper = new DBOpenHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// For a ROW URI the caller's selection and selectionArgs are ignored; for example,
		// .../FrontData/1 becomes Id=? with ["1"].
		if (matcher.match(uri) == ROW) {
			return db.query(MyCommon.db_table_name, projection, "Id=?",
					new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, sortOrder);
		}
		return db.query(MyCommon.db_table_name, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert ignores the URI pattern; SQLiteDatabase.insert returns -1 on failure, so a failed
		// insert returns a URI ending in /-1.
		long id = dbOpenHelper.getWritableDatabase().insert(MyCommon.db_table_name, null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (matcher.match(uri) == ROW) {
			return db.update(MyCommon.db_table_name, values, "Id=?",
					new String[]{String.valueOf(ContentUris.parseId(uri))});
		}
		return db.update(MyCommon.db_table_name, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
