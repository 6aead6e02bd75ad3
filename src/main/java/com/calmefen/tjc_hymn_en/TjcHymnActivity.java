/*
 * Shows every hymn as "number. name" and narrows the list as the search text changes. filter
 * rebuilds shown and the adapter together, so row positions line up with hymn indices in shown.
 * The click handler maps the tapped position through shown, leaves playlist mode and opens
 * OneHymnActivity at section 1. The filter("") call at the end of onCreate fills the full list
 * before anything is typed.
 */
package com.calmefen.tjc_hymn_en;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The Search tab: the hymns by number and name, narrowed by the text typed above them. */
public class TjcHymnActivity extends Activity {
    TjcHymnApp app;
    // hymn index of each row shown
    List<Integer> shown = new ArrayList<Integer>();
    ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	app = (TjcHymnApp) getApplication();
	setContentView(R.layout.search_activity);

	adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
	ListView list = (ListView) findViewById(R.id.hymn_list);
	list.setAdapter(adapter);
	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		app.is_playlist_mode = false;
		// The position counts rows of the filtered list, not hymns, so it must go through shown;
		// with "53" typed, row 1 is hymn index 152.
		app.cur_hymn = shown.get(position);
		app.cur_section = 1;
		app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
		startActivity(new Intent(TjcHymnActivity.this, OneHymnActivity.class));
	    }
	});

	((EditText) findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
	    public void afterTextChanged(Editable s) {
		// afterTextChanged runs after every edit, including setText from code, so the list follows
		// each change.
		filter(s.toString());
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	});
	// The empty string is contained in every label, so every hymn is listed at start.
	filter("");
    }

    /** Shows the hymns whose number or name holds the text; all of them for an empty text. */
    void filter(String text) {
	// Both sides are lowercased and the text is trimmed, so " GRACE " matches a name containing
	// "Grace".
	String query = text.trim().toLowerCase();
	shown.clear();
	adapter.clear();
	for (int i = 0; i < app.hymn_name.length; i++) {
	    // The number is compared as the 1-based string of i, as a substring: "53" matches 53, 153,
	    // 253 and up through 530 to 535, and i = 152 matches through "153".
	    if (String.valueOf(i + 1).contains(query) || app.hymn_name[i].toLowerCase().contains(query)) {
		shown.add(i);
		adapter.add((i + 1) + ". " + app.hymn_name[i]);
	    }
	}
    }
}
