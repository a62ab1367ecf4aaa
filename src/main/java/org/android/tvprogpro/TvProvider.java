/*
 * Content provider over a local SQLite database with two tables, channels and schedules, where
 * each schedule row points at a channel through channel_id. URIs match only the bare table paths.
 * Query and insert accept both tables, delete accepts only channels, and unknown paths throw
 * IllegalArgumentException. Query cursors carry a notification URI that inserts and deletes
 * notify, so observers such as the main screen's loader are told to reload.
 */
package org.android.tvprogpro;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class TvProvider extends ContentProvider {

	private static final String DATABASE_NAME = "tv_base.db";
	private static final int DATABASE_VERSION = 1;
	private static final String CHANNELS_TABLE_NAME = "channels";
	private static final String SCHEDULES_TABLE_NAME = "schedules";
	/**
	 * Identity projection maps. SQLiteQueryBuilder rejects any requested column not listed here,
	 * so a new column must be added here as well as to the schema.
	 */
	private static HashMap<String, String> sChannelsProjectionMap;
	private static HashMap<String, String> sSchedulesProjectionMap;

	private static final int CHANNELS = 1;
	private static final int SCHEDULES = 2;

	/**
	 * Maps the two table paths under the authority to CHANNELS and SCHEDULES; anything else,
	 * including a path with a row id, is NO_MATCH.
	 */
	private static final UriMatcher sUriMatcher;
	
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(TvTables.AUTHORITY, CHANNELS_TABLE_NAME, CHANNELS);
		sUriMatcher.addURI(TvTables.AUTHORITY, SCHEDULES_TABLE_NAME,
				SCHEDULES);
		sChannelsProjectionMap = new HashMap<String, String>();
		sChannelsProjectionMap.put(TvTables.ChannelTable._ID, TvTables.ChannelTable._ID);
		sChannelsProjectionMap.put(TvTables.ChannelTable.NAME, TvTables.ChannelTable.NAME);
		sChannelsProjectionMap.put(TvTables.ChannelTable.IMAGE,
				TvTables.ChannelTable.IMAGE);

		sSchedulesProjectionMap = new HashMap<String, String>();
		sSchedulesProjectionMap.put(TvTables.ScheduleTable._ID, TvTables.ScheduleTable._ID);
		sSchedulesProjectionMap.put(TvTables.ScheduleTable.NAME, TvTables.ScheduleTable.NAME);
		sSchedulesProjectionMap.put(TvTables.ScheduleTable.TIME, TvTables.ScheduleTable.TIME);
		sSchedulesProjectionMap.put(TvTables.ScheduleTable.CHANNEL_ID, TvTables.ScheduleTable.CHANNEL_ID);

	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Times are stored as INTEGER seconds. The foreign key cascades a channel's deletion
			// to its schedule rows, but only while the connection has foreign_keys turned on.
			db.execSQL("CREATE TABLE " + CHANNELS_TABLE_NAME + " ("
					+ TvTables.ChannelTable._ID + " INTEGER PRIMARY KEY," + TvTables.ChannelTable.NAME + " TEXT,"
					+ TvTables.ChannelTable.IMAGE + " TEXT" + ");");
			db.execSQL("CREATE TABLE " + SCHEDULES_TABLE_NAME + " (" + TvTables.ScheduleTable._ID
					+ " INTEGER PRIMARY KEY," + TvTables.ScheduleTable.NAME + " TEXT,"
					+ TvTables.ScheduleTable.TIME + " INTEGER," + TvTables.ScheduleTable.CHANNEL_ID
					+ " INTEGER,FOREIGN KEY("+TvTables.ScheduleTable.CHANNEL_ID+") REFERENCES "
					+CHANNELS_TABLE_NAME+"("+TvTables.ChannelTable._ID+") ON DELETE CASCADE" + ");");
			
		}

		@Override
		public void onOpen(SQLiteDatabase db) {

			super.onOpen(db);
			db.setLockingEnabled(true);
			// synchronous=OFF lets SQLite skip waiting for disk writes, trading durability on
			// power loss for speed. Foreign keys are set off on every open, so no cascade happens
			// unless delete turns them on.
			db.execSQL("PRAGMA synchronous=OFF;");
			db.execSQL("PRAGMA foreign_keys=OFF;");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db;
		int count;
		switch (sUriMatcher.match(uri)) {
		case CHANNELS:
			db = mOpenHelper.getWritableDatabase();
			// Turning foreign keys on before deleting channels makes SQLite remove their schedule
			// rows by cascade.
			db.execSQL("PRAGMA foreign_keys=ON;");
			count = db.delete(CHANNELS_TABLE_NAME, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		String s;
		switch (sUriMatcher.match(uri)) {
		case CHANNELS:
			s = TvTables.ChannelTable.CHANNELS_CONTENT_TYPE;
			break;
		case SCHEDULES:
			s = TvTables.ScheduleTable.SCHEDULES_CONTENT_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName, tableColHack;
		switch (sUriMatcher.match(uri)) {
		case CHANNELS:
			tableName = CHANNELS_TABLE_NAME;
			// The null-column hack gives SQLite a column to set to NULL when values is empty, so
			// the insert stays valid.
			tableColHack = TvTables.ChannelTable.NAME;
			break;
		case SCHEDULES:
			tableName = SCHEDULES_TABLE_NAME;
			tableColHack = TvTables.ScheduleTable.NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(tableName, tableColHack, values);
		// db.insert returns -1 on failure, which ends in SQLException. On success the notified URI
		// is the table URI with the new row id appended.
		if (rowId > 0) {
			Uri refuri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(refuri, null);
			return refuri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// The helper opens or creates the database lazily, on the first getReadableDatabase or
		// getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String orderBy;

		// Rows always come back in the table's default order, channels by id and schedules by
		// time; the sortOrder argument is not used.
		switch (sUriMatcher.match(uri)) {
		case CHANNELS:
			qb.setTables(CHANNELS_TABLE_NAME);
			qb.setProjectionMap(sChannelsProjectionMap);
			orderBy = TvTables.ChannelTable.DEFAULT_SORT_ORDER;
			break;

		case SCHEDULES:
			qb.setTables(SCHEDULES_TABLE_NAME);
			qb.setProjectionMap(sSchedulesProjectionMap);
			orderBy = TvTables.ScheduleTable.DEFAULT_SORT_ORDER;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Run the query
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// Registering the table URI lets the cursor receive the notifyChange calls made by insert
		// and delete.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return 0;
	}
}
