/*
 * Lists the hymns stored under one fixed playlist name and opens the tapped one in playlist mode.
 * onCreate wires the list and its click handler once. onResume empties and refills both hymns and
 * the adapter every time the tab shows, so rows added while the tab was away appear on return. The
 * click handler writes the playlist name, the row position and the hymn into the shared app object
 * before it starts OneHymnActivity. hymns must stay index-aligned with the adapter rows, because
 * the handler looks up the hymn by row position.
 */
package com.calmefen.tjc_hymn_en;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The Playlist tab: the hymns of the new playlist in stored order, read again each time it shows. */
public class PlaylistIndexActivity extends Activity {
    static final String PLAYLIST = "_NEW_PLAYLIST";
    TjcHymnApp app;
    PlaylistDBHelper playlist_db;
    /**
     * One hymn index per adapter row, in the same order, so hymns.get(position) gives the tapped
     * row's hymn.
     */
    List<Integer> hymns = new ArrayList<Integer>();
    ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	app = (TjcHymnApp) getApplication();
	playlist_db = new PlaylistDBHelper(this);
	setContentView(R.layout.playlist_activity);

	adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
	ListView list = (ListView) findViewById(R.id.playlist_list);
	list.setAdapter(adapter);
	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		app.is_playlist_mode = true;
		app.cur_playlist = PLAYLIST;
		app.playlist_cur_position = position;
		// Slot 0 of hymn_content is the refrain, so the section count is length minus 1; a refrain
		// plus three sections gives length 4 and a total of 3, starting at section 1.
		app.cur_hymn = hymns.get(position);
		app.cur_section = 1;
		app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
		startActivity(new Intent(PlaylistIndexActivity.this, OneHymnActivity.class));
	    }
	});
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Both lists are cleared first, so a second resume does not append the rows twice.
	hymns.clear();
	adapter.clear();
	// the same query that OneHymnActivity walks, so positions agree
	SQLiteDatabase db = playlist_db.getReadableDatabase();
	Cursor cursor = db.rawQuery("SELECT _HYMN FROM Playlist WHERE _NAME = ? ;", new String[] { PLAYLIST });
	while (cursor.moveToNext()) {
	    int hymn = cursor.getInt(0);
	    hymns.add(hymn);
	    // Labels number from 1: stored index 2 shows as "3. " followed by its name.
	    adapter.add((hymn + 1) + ". " + app.hymn_name[hymn]);
	}
	cursor.close();
	db.close();
    }
}
