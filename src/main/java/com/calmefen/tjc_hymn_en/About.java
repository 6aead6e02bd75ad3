/*
 * Shows the about screen and wires three buttons to external intents: one opens a mail composer
 * addressed to the support address, and the other two open web pages in a browser.
 */
package com.calmefen.tjc_hymn_en;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class About extends Activity {
    TjcHymnApp app;

    @Override
    public void onCreate(Bundle savedInstanceState) {

	app = (TjcHymnApp) getApplication();

	super.onCreate(savedInstanceState);

	setContentView(R.layout.about);

	Button button_support_email = (Button) findViewById(R.id.button_support_email);
	button_support_email.setOnClickListener(new Button.OnClickListener() {

	    @Override
	    public void onClick(View arg0) {

		Uri uri = Uri.parse("mailto:support@hymnal.example");
		// ACTION_SENDTO with a mailto URI is answered by mail apps, which open a new message to
		// that address.
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		startActivity(it);
	    }

	});

	Button button_tjc_website = (Button) findViewById(R.id.button_tjc_website);
	button_tjc_website.setOnClickListener(new Button.OnClickListener() {

	    @Override
	    public void onClick(View arg0) {
		// Each tap starts a new ACTION_VIEW intent, so the system picks a browser while this
		// activity stays on the back stack.
		Intent ie = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.hymnal.example"));
		startActivity(ie);
	    }

	});

	Button button_app_website = (Button) findViewById(R.id.button_app_website);
	button_app_website.setOnClickListener(new Button.OnClickListener() {

	    @Override
	    public void onClick(View arg0) {
		Intent ie = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.hymnal.example"));
		startActivity(ie);
	    }

	});
    }
}
