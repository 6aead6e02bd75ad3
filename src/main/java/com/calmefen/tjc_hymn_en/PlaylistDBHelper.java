/*
 * Keeps playlists in one SQLite table, created on the first open at schema version 1, where each
 * row pairs a playlist name with a hymn index. add inserts one row, and readers select the rows by
 * name.
 */
package com.calmefen.tjc_hymn_en;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The playlists: one row per entry, the playlist's name and the hymn's index. */
public class PlaylistDBHelper extends SQLiteOpenHelper {

    public PlaylistDBHelper(Context context) {
	super(context, "playlist.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
	// Nothing here is unique except _id, so one playlist spans many rows and the same hymn can be
	// added to it more than once.
	db.execSQL("CREATE TABLE Playlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, _NAME TEXT, _HYMN INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void add(String name, int hymn) {
	ContentValues values = new ContentValues();
	values.put("_NAME", name);
	values.put("_HYMN", hymn);
	getWritableDatabase().insert("Playlist", null, values);
    }
}
