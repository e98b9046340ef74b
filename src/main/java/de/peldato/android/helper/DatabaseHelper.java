/*
 * Opens the app's SQLite database "uploads" at version 2, with tables for queued uploads,
 * galleries and shown messages of the day. Rows are written through static insert overloads that
 * take an already open database. A fresh install gets all three tables plus a seeded gallery; an
 * upgrade from version 1 adds only the motd table.
 */
package de.peldato.android.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.peldato.android.R;
import de.peldato.android.data.Gallery;
import de.peldato.android.data.Upload;

public class DatabaseHelper extends SQLiteOpenHelper {
	private final static String DATABASE_NAME = "uploads";
	private final static int DATABASE_VERSION = 2;
	/**
	 * Kept so onCreate can fetch the localized none label for the seeded gallery.
	 */
	private final Context mContext;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE upload(_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, length LONG, width LONG, height LONG)");
		db.execSQL("CREATE TABLE gallery(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, id TEXT)");
		// Same motd schema as in onUpgrade, so fresh and upgraded databases match.
		db.execSQL("CREATE TABLE motd(_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, timestamp LONG, url LONG)");
		Gallery defaultGallery = new Gallery();
		// -1 is the id UploadFragment treats as no saved gallery.
		defaultGallery.id = -1;
		defaultGallery.name = mContext.getString(R.string.none);
		insert(db, defaultGallery);
	}

	public static void insert(SQLiteDatabase db, Upload upload) {
		// Skips any upload whose uri already has a row, so the same file is queued only once.
		Cursor cursor = db.query("upload", null, "uri=?", new String[] { upload.uri }, null, null, null);
		if (cursor.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put("uri", upload.uri);
			values.put("length", upload.length);
			values.put("width", upload.width);
			values.put("height", upload.height);
			db.insert("upload", null, values);
		}
		cursor.close();
	}

	public static void insert(SQLiteDatabase db, Gallery gallery) {
		ContentValues values = new ContentValues();
		values.put("name", gallery.name);
		values.put("id", gallery.id);
		db.insert("gallery", null, values);
	}

	public static void insert(SQLiteDatabase db, Helper.MotdMessage motd) {
		ContentValues values = new ContentValues();
		values.put("message", motd.message);
		values.put("url", motd.url);
		values.put("timestamp", motd.timestamp);
		db.insert("motd", null, values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1 && newVersion == 2) {
			db.execSQL("CREATE TABLE motd(_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, timestamp LONG, url LONG)");
		}
	}

}
