/*
 * Keeps location rows (_ID, Lat, Lon, Acc) in a SQLite table and serves them as a ContentProvider.
 * onCreate only builds the open helper, so the database file is created or opened on the first
 * query, insert, update or delete. For query, update and delete, the row choice comes from the URI
 * path alone: a trailing segment limits the call to that _ID, and the bare provider URI reaches
 * every row.
 */
package com.ralvovel.mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The location LocationService keeps: content://com.ralvovel.provider.location/ID names one row
 * (_ID, Lat, Lon, Acc), the provider's own URI all of them.
 */
public class LocationProvider extends ContentProvider {
	static final Uri CONTENT_URI = Uri.parse("content://com.ralvovel.provider.location");
	private static final String TABLE = "location";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "location.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT, Lat REAL, Lon REAL, Acc REAL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * Any path segment turns on the ID filter, and whereArgs supplies the matching argument. For a
	 * URI ending in /7 the clause is "_ID = ?" with argument "7". With no segment both helpers
	 * return null, and SQLite applies no WHERE.
	 */
	private static String where(Uri uri) {
		return uri.getPathSegments().isEmpty() ? null : "_ID = ?";
	}

	private static String[] whereArgs(Uri uri) {
		return uri.getPathSegments().isEmpty() ? null : new String[] {uri.getLastPathSegment()};
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(TABLE, projection, where(uri), whereArgs(uri), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns the new row ID, or -1 on failure, and that value is
		// appended as is. A first insert into an empty table yields the provider URI ending in /1.
		return ContentUris.withAppendedId(CONTENT_URI, mHelper.getWritableDatabase().insert(TABLE, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(TABLE, values, where(uri), whereArgs(uri));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(TABLE, where(uri), whereArgs(uri));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
